/*
 * Drives the ShareManager singleton on a page opened for each test. showPanel opens its action
 * sheet and gathers the clickable labels. appConfig writes channel configs into the live gmu
 * config folder, and these decide which channels appear. installApp makes a target package
 * resolvable through Robolectric's package manager. Outcomes flow back through one IShareCallBack
 * that appends success or failed to results, while started activities and toasts are read from
 * Robolectric shadows. The config folder is wiped before and after each test so that channels
 * never leak between tests.
 */
package com.wellebex.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellebex.LightTestBase;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.widget.HybridPageActivity;
import com.wellebex.share.dialog.ActionSheetDialog;
import com.wellebex.share.manager.ShareManager;
import com.wellebex.share.widget.CopyShareWidget;
import com.wellebex.share.widget.IShareCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ShareTest extends LightTestBase {
    private HybridPageActivity page;
    /**
     * Callback outcomes in call order. JUnit builds a new test instance per test, so each test
     * starts with an empty list.
     */
    private final List<String> results = new ArrayList<>();
    private final IShareCallBack callBack = new IShareCallBack() {
        @Override
        public void shareSuccess() {
            results.add("success");
        }

        @Override
        public void shareFailed() {
            results.add("failed");
        }
    };

    @Before
    public void openSharingPage() {
        // Removes any channel configs, so the panel starts with only its built-in entries.
        GmuUtils.deleteFile(new File(AppConfig.QII_LOCAL_GMU_PATH));
        page = openPage("https://app.example/article.html");
        // The singleton outlives tests, so the callback is set again each time to reach this
        // test's results list.
        ShareManager.getInstance().setiShareCallBack(callBack);
    }

    @After
    public void removeAppConfigs() {
        GmuUtils.deleteFile(new File(AppConfig.QII_LOCAL_GMU_PATH));
    }

    /** One of the app's own gmu configs, in the live config folder. */
    private static void appConfig(String gmu, String json) throws Exception {
        File file = new File(AppConfig.QII_LOCAL_GMU_PATH, gmu + ".json");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void installApp(Context context, String packageName) throws Exception {
        ComponentName component = new ComponentName(packageName, packageName + ".ShareActivity");
        // Registers the activity with a default-category ACTION_SEND text/plain filter, so a send
        // intent aimed at that package resolves.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "text/plain");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private List<TextView> showPanel() {
        ShareManager.getInstance().showShareDialog();
        // ShadowDialog returns the most recently shown dialog, which is the panel just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ActionSheetDialog);
        assertTrue(dialog.isShowing());
        List<TextView> entries = new ArrayList<>();
        ViewGroup content = (ViewGroup) dialog.findViewById(android.R.id.content);
        collect(content, entries);
        return entries;
    }

    private static void collect(View view, List<TextView> entries) {
        // Walks depth-first in child order, so list indexes follow the on-screen order of entries.
        // A clickable TextView is taken as an entry without looking inside it.
        if (view instanceof TextView && view.hasOnClickListeners()) {
            entries.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), entries);
            }
        }
    }

    private static String names(List<TextView> entries) {
        List<String> names = new ArrayList<>();
        for (TextView entry : entries) {
            names.add(entry.getText().toString());
        }
        return names.toString();
    }

    private Intent chosen() {
        // getNextStartedActivity removes the intent from the queue, so each call reads the next
        // started activity. System share wraps the real intent in a chooser whose EXTRA_INTENT
        // holds it.
        Intent chooser = shadowOf(page.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void panelShowsTheConfiguredChannelsAndATapShares() throws Exception {
        ShareManager manager = ShareManager.getInstance();
        manager.setShareParams(page, "Title", "https://app.example/a", "Text", null);
        // With no channel configs, only the two built-in labels show.
        assertEquals("[复制, 更多]", names(showPanel()));

        // The socialwechat config adds two entries ahead of the built-ins. The socialqq one asks
        // for an installed-app check and no app is installed, so it adds none.
        appConfig("socialwechat", "{\"config\":{\"wechat_appKey\":\"wx1\"}}");
        appConfig("socialqq", "{\"config\":{\"qq_appId\":\"q1\",\"judgeAppIsInstalled\":true}}");
        manager.setShareParams(page, "Title", "https://app.example/a", "Text", null);
        List<TextView> entries = showPanel();
        assertEquals("[微信, 朋友圈, 复制, 更多]", names(entries));

        // Index 2 is the first built-in entry, which copies the URL to the clipboard and reports
        // success. Idling the main looper lets the dismiss run before the dialog is checked.
        entries.get(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ClipboardManager clipboard = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://app.example/a", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("[success]", results.toString());

        // The last entry opens the system chooser with title, text and URL joined by newlines.
        showPanel().get(3).performClick();
        assertEquals("Title\nText\nhttps://app.example/a", chosen().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void customChannelGoesBeforeMore() {
        ShareManager manager = ShareManager.getInstance();
        manager.setShareParams(page, "Title", "https://app.example/a", "Text", null);
        // The added widget is placed after the built-in copy entry and before the last one.
        manager.addShareWidget(new CopyShareWidget("链接", 0));
        assertEquals("[复制, 链接, 更多]", names(showPanel()));
    }

    @Test
    public void systemShareSendsTextOrALocalFile() throws Exception {
        ShareManager manager = ShareManager.getInstance();
        // Share params are blank, so the text comes only from the share call's own arguments.
        manager.setShareParams(page, null, null, null, null);
        manager.share(ShareManager.SHARE_VIA_TYPE_SYSTEM, page, "Title", "https://app.example/a", "Text", null, null);
        assertEquals("Title\nText\nhttps://app.example/a", chosen().getStringExtra(Intent.EXTRA_TEXT));

        File file = new File(page.getFilesDir(), "report.txt");
        new FileOutputStream(file).close();
        // A file share turns the local path into a content URI under the app's fileprovider
        // authority.
        manager.share(ShareManager.SHARE_VIA_TYPE_SYSTEM, page, null, file.getAbsolutePath(), null, null, ShareManager.SHARE_TYPE_FILE);
        Uri stream = chosen().getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals(page.getPackageName() + ".fileprovider", stream.getAuthority());
        assertTrue(stream.getPath(), stream.getPath().endsWith("/report.txt"));
    }

    @Test
    public void socialChannelHandsTheContentToItsApp() throws Exception {
        appConfig("socialwechat", "{\"config\":{\"wechat_appKey\":\"wx1\"}}");
        appConfig("socialqq", "{\"config\":{\"qq_appId\":\"q1\"}}");
        ShareManager manager = ShareManager.getInstance();
        manager.setShareParams(page, null, null, null, null);

        // With configs present but no app installed, the share fails with a toast and a failed
        // report.
        manager.share(ShareManager.SHARE_VIA_TYPE_WEIXIN, page, "Title", "https://app.example/a", "Text", null, null);
        assertEquals("[failed]", results.toString());
        assertEquals("应用未安装!", ShadowToast.getTextOfLatestToast());

        installApp(page, "com.tencent.mm");
        installApp(page, "com.tencent.mobileqq");
        // Once the app is installed, the send intent is aimed at its package and carries the same
        // newline-joined text.
        manager.share(ShareManager.SHARE_VIA_TYPE_WEIXIN, page, "Title", "https://app.example/a", "Text", null, null);
        Intent sent = shadowOf(page.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm", sent.getPackage());
        assertEquals("Title\nText\nhttps://app.example/a", sent.getStringExtra(Intent.EXTRA_TEXT));

        manager.share(ShareManager.SHARE_VIA_TYPE_QQ, page, "Title", "https://app.example/a", "Text", null, null);
        assertEquals("com.tencent.mobileqq", shadowOf(page.getApplication()).getNextStartedActivity().getPackage());
        assertEquals("[failed, success, success]", results.toString());
    }

    @Test
    public void shareWorksBeforeAnyPanelIsSetUp() throws Exception {
        // Clearing the private singleton field makes getInstance build a new manager that never
        // had share params or a panel.
        Field instance = ShareManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        appConfig("socialweibo", "{\"config\":{\"weibo_appKey\":\"wb1\",\"judgeAppIsInstalled\":true}}");
        ShareManager.getInstance().setiShareCallBack(callBack);

        ShareManager.getInstance().share(ShareManager.SHARE_VIA_TYPE_WEIBO, page, "Title", null, null, null, null);
        assertEquals("应用未安装!", ShadowToast.getTextOfLatestToast());
        assertEquals("[failed]", results.toString());
    }

    @Test
    public void badSharesAreToldInAToast() throws Exception {
        ShareManager manager = ShareManager.getInstance();
        appConfig("socialweibo", "{\"config\":{\"weibo_appKey\":\"wb1\",\"judgeAppIsInstalled\":true}}");
        manager.setShareParams(page, null, null, null, null);

        // An empty channel and a null context both give the internal-error toast, yet only one
        // failed report is expected from the two calls.
        manager.share("", page, "Title", null, null, null, null);
        assertEquals("内部错误，分享失败", ShadowToast.getTextOfLatestToast());
        manager.share(ShareManager.SHARE_VIA_TYPE_SYSTEM, null, "Title", null, null, null, null);
        assertEquals("内部错误，分享失败", ShadowToast.getTextOfLatestToast());
        assertEquals("[failed]", results.toString());

        manager.setiShareCallBack(callBack);
        // An unknown channel name gets its own toast.
        manager.share("telegram", page, "Title", null, null, null, null);
        assertEquals("错误的分享渠道名", ShadowToast.getTextOfLatestToast());

        manager.setiShareCallBack(callBack);
        manager.share(ShareManager.SHARE_VIA_TYPE_WEIBO, page, "Title", null, null, null, null);
        assertEquals("应用未安装!", ShadowToast.getTextOfLatestToast());
        assertEquals("[failed, failed, failed]", results.toString());

        // A remote URL given as a file share is refused with a toast, and no activity is started.
        manager.share(ShareManager.SHARE_VIA_TYPE_SYSTEM, page, null, "https://cdn.example/a.pdf", null, null, ShareManager.SHARE_TYPE_FILE);
        assertEquals("打开系统分享有误，原因:暂不支持远程地址的文件", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(page.getApplication()).getNextStartedActivity());
    }
}
