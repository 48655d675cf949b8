// Stand-in for the Light container's page manager (com.wellebex.gmubase, not served): the page on top.
package com.wellebex.gmubase.manager;

import android.support.v4.app.FragmentActivity;

public class PageManager {
    private FragmentActivity mCurrentActivity;
    private Object mCurrentPage;

    /** The container calls this when a page comes to the top; null for none. */
    public void setCurrentPage(FragmentActivity activity, Object page) {
        mCurrentActivity = activity;
        mCurrentPage = page;
    }

    public FragmentActivity getCurrentActivity() {
        return mCurrentActivity;
    }

    public Object getCurrentPage() {
        return mCurrentPage;
    }
}
