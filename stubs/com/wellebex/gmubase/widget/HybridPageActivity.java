// Stand-in for the Light container's web page (com.wellebex.gmubase, not served): a WebView that loads the intent's
// address and becomes the container's current page when it comes to the top.
package com.wellebex.gmubase.widget;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import com.wellebex.gmubase.manager.HybridCore;

public class HybridPageActivity extends FragmentActivity implements IHybridPage {
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = new WebView(this);
        setContentView(mWebView);
        if (getIntent().getData() != null) {
            mWebView.loadUrl(getIntent().getDataString());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        HybridCore.getInstance().getPageManager().setCurrentPage(this, this);
    }

    @Override
    public String getPageId() {
        return getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(this));
    }

    public WebView getWebView() {
        return mWebView;
    }
}
