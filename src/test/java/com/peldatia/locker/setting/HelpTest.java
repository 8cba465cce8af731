/*
 * Tests of the Help screen in Preferences against StubServer, which is started before and stopped
 * after each test. Rows are found by their tag inside the settings container, and a row's "new"
 * mark is its right compound drawable. waitFor polls, running the main looper between sleeps,
 * until background requests have answered, and then asserts the condition. The notice test pages
 * the list and opens a notice, the second follows each row's link or mail, and the third checks
 * the messages for an empty list and a failed request.
 */
package com.peldatia.locker.setting;

import static com.peldatia.locker.SettingPath.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldatia.locker.AgreementBrowserActivity;
import com.peldatia.locker.LockScreenActivity;
import com.peldatia.locker.R;
import com.peldatia.locker.setting.notice.NoticeContentActivity;
import com.peldatia.locker.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Callable;

/** Help (Preferences, Help) against the stand-in notice server in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    /**
     * Saved when the test is constructed, so that a test changing the default locale can be
     * undone.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void startServer() throws Exception {
        StubServer.start();
    }

    @After
    public void stopServer() {
        StubServer.stop();
        // One test switches to the French locale; without this the change would carry into later
        // tests.
        Locale.setDefault(locale);
    }

    /** Polls the main looper until the background requests have answered. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        // At most 200 rounds of 25 ms, about 5 seconds.
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // Checked once more so that a timeout fails the test.
        assertTrue(done.call());
    }

    static TextView rowText(Activity activity, String key, int id) {
        return (TextView) activity.findViewById(R.id.setting_fragment_container).findViewWithTag(key).findViewById(id);
    }

    /** The "new" mark beside a row's text. */
    static Object mark(Activity activity, String key, int id) {
        // Compound drawables come left, top, right, bottom; index 2 is the right one.
        return rowText(activity, key, id).getCompoundDrawables()[2];
    }

    /** Opens Help and waits for the version check, which runs after the notice check. */
    static LockScreenActivity openHelp() throws Exception {
        LockScreenActivity activity = openPreferences();
        row(activity, "setting_help");
        // The version mark is awaited because it appears last; once it does, the notice mark is
        // settled too.
        waitFor(() -> mark(activity, "setting_appversion", android.R.id.summary) != null);
        return activity;
    }

    static Intent opened(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void noticesPageOpenAndClearTheBadge() throws Exception {
        LockScreenActivity activity = openHelp();
        assertNotNull("server has newer notices", mark(activity, "setting_notice", android.R.id.title));

        row(activity, "setting_notice");
        ListView list = (ListView) activity.findViewById(R.id.notice_list_view);
        // The first page holds 10 notices; selecting the last loads the next page, 2 more, for 12.
        waitFor(() -> list.getCount() == 10);
        list.setSelection(9);
        waitFor(() -> list.getCount() == 12);

        // Clicks the twelfth notice; the activity it starts is not run by Robolectric, so the test
        // builds it from the recorded intent.
        list.performItemClick(null, 11, 11);
        NoticeContentActivity content = Robolectric.buildActivity(NoticeContentActivity.class, opened(activity)).setup().get();
        ShadowWebView page = shadowOf((WebView) content.findViewById(R.id.setting_notice_content_body));
        waitFor(() -> page.getLastLoadData() != null);
        // The WebView's data arrives URL-encoded, so it is decoded before comparing.
        assertEquals("<p>Welcome to the lock screen.</p>", URLDecoder.decode(page.getLastLoadData().data, "utf-8"));
        assertEquals("Welcome to the lock screen",
                ((TextView) content.findViewById(R.id.setting_notice_content_header_title)).getText().toString());

        // The list was read: back on Help the server has nothing newer.
        back(activity, 1);
        waitFor(() -> mark(activity, "setting_appversion", android.R.id.summary) != null);
        // Reading the list clears the notice mark.
        assertNull(mark(activity, "setting_notice", android.R.id.title));
    }

    /** The version row (marked: the server has 1.1), links, mails and the privacy page. */
    @Test
    public void versionLinksAndMails() throws Exception {
        LockScreenActivity activity = openHelp();
        // Two spaces separate the app name from the version.
        assertEquals(activity.getString(R.string.app_name) + "  1.0",
                rowText(activity, "setting_appversion", android.R.id.summary).getText().toString());
        row(activity, "setting_appversion");
        assertEquals("market://details?id=com.peldatia.locker", opened(activity).getDataString());
        row(activity, "setting_help_faq");
        assertEquals(activity.getString(R.string.help_faq_url), opened(activity).getDataString());
        row(activity, "setting_help_blog");
        assertEquals(activity.getString(R.string.help_blog_url), opened(activity).getDataString());

        row(activity, "setting_help_contact_support_report");
        Intent mail = opened(activity);
        assertEquals(activity.getString(R.string.help_support_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // Not the default launcher, no secure type, normal mode.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(" : NNL\n"));
        row(activity, "setting_help_contact_us");
        assertEquals("mailto:" + activity.getString(R.string.help_contact_email), opened(activity).getDataString());

        row(activity, "setting_privacy");
        Intent privacy = opened(activity);
        assertEquals(AgreementBrowserActivity.class.getName(), privacy.getComponent().getClassName());
        // Type 2 selects the privacy page.
        assertEquals(2, privacy.getIntExtra("type", 0));
        Activity page = Robolectric.buildActivity(AgreementBrowserActivity.class, privacy).setup().get();
        // The page's WebView is the first child of the content view.
        String url = shadowOf((WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl();
        assertEquals(activity.getString(R.string.agreement_privacy_url), url);
        // The privacy URL itself must answer 200.
        assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
    }

    /** An empty first page and a failed request, of the list or of a notice, leave their message showing. */
    @Test
    public void emptyListAndNetworkErrorShowTheirMessage() throws Exception {
        // In the French locale the stub server's first page is empty.
        Locale.setDefault(Locale.FRANCE);
        LockScreenActivity activity = openHelp();
        row(activity, "setting_notice");
        waitFor(() -> ((ListView) activity.findViewById(R.id.notice_list_view)).getCount() == 0
                && shows(activity.getString(R.string.notice_result_empty)));
        // With the server stopped, reopening the list fails.
        StubServer.stop();
        back(activity, 1);
        row(activity, "setting_notice");
        waitFor(() -> shows(activity.getString(R.string.network_error)));
        // The list's error dialog is kept so that the notice's error can be told apart as a newer
        // dialog.
        Dialog listError = ShadowDialog.getLatestDialog();
        Robolectric.buildActivity(NoticeContentActivity.class, new Intent().putExtra(NoticeContentActivity.EXTRA_NOTICE_ID, 1L)).setup();
        waitFor(() -> ShadowDialog.getLatestDialog() != listError && shows(activity.getString(R.string.network_error)));
    }

    /** The latest dialog is showing and shows the message. */
    private static boolean shows(String message) {
        // Only the most recent dialog is checked, and only while it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ArrayList<View> found = new ArrayList<View>();
        if (dialog != null && dialog.isShowing()) {
            dialog.getWindow().getDecorView().findViewsWithText(found, message, View.FIND_VIEWS_WITH_TEXT);
        }
        return !found.isEmpty();
    }
}
