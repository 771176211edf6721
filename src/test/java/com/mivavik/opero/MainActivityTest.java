package com.mivavik.opero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.class)
public class MainActivityTest {
    @Test
    public void startsTheBridgeWithTheCallPlugin() throws Exception {
        MainActivity activity = AppHost.launch();
        assertEquals("https://localhost", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        // An "idle" stage from getTrackingStatus shows that the call plugin is registered and
        // reachable from the page.
        assertEquals("idle", AppHost.call(activity, "getTrackingStatus", "{}").getJSObject("data").getString("stage"));
    }

    @Test
    public void opensLinksWithTheAppScheme() {
        Context context = RuntimeEnvironment.getApplication();
        // Builds a link such as <scheme>://customer/42 from the string resource, so the check
        // follows whatever scheme the resource holds.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.custom_url_scheme) + "://customer/42"));
        assertEquals(MainActivity.class.getName(), context.getPackageManager().resolveActivity(link, 0).activityInfo.name);
    }

    @Implements(WebViewFeature.class)
    public static class PasskeyWebView {
        @Implementation
        protected static boolean isFeatureSupported(String feature) {
            // Claims support for WEB_AUTHENTICATION alone, so any other feature query gets false.
            return WebViewFeature.WEB_AUTHENTICATION.equals(feature);
        }
    }

    @Implements(WebSettingsCompat.class)
    public static class PasskeySettings {
        /**
         * Stays null until the setter runs, which lets the test tell a refused call from one that
         * was accepted.
         */
        static Integer support;
        static boolean refuses;

        @Implementation
        protected static void setWebAuthenticationSupport(WebSettings settings, int support) {
            if (refuses) {
                throw new UnsupportedOperationException();
            }
            PasskeySettings.support = support;
        }
    }

    @Test
    @Config(shadows = {PasskeyWebView.class, PasskeySettings.class}, instrumentedPackages = "androidx.webkit")
    public void enablesPasskeysWhereTheWebViewHasThem() {
        AppHost.launch();
        // On the first launch, the setter accepted and recorded the app-level support value.
        assertEquals(WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_APP, (int) PasskeySettings.support);
        // Clears the record and makes the setter throw for the second launch.
        PasskeySettings.support = null;
        PasskeySettings.refuses = true;
        // Startup still finishes with a bridge even though enabling passkeys threw.
        assertNotNull(AppHost.launch().getBridge());
        assertNull(PasskeySettings.support);
        // The failure is logged under the OperoAttendance tag.
        assertFalse(ShadowLog.getLogsForTag("OperoAttendance").isEmpty());
    }

    @Test
    public void opensDownloadsInTheBrowser() {
        MainActivity activity = AppHost.launch();
        DownloadListener download = shadowOf(activity.getBridge().getWebView()).getDownloadListener();
        download.onDownloadStart("https://example.com/report.pdf", "", "", "application/pdf", 10);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/report.pdf", browser.getDataString());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, browser.getFlags());
        assertEquals(0, ShadowToast.shownToastCount());

        // A blank URL and an ftp URL are turned away without any activity being started.
        download.onDownloadStart(" ", "", "", "", 0);
        download.onDownloadStart("ftp://example.com/report.pdf", "", "", "", 0);
        // From here on, startActivity fails when nothing resolves the intent, so the http download
        // cannot open and is toasted.
        shadowOf(activity.getApplication()).checkActivities(true);
        download.onDownloadStart("http://example.com/report.pdf", "", "", "", 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // There is one toast for each of the three failed downloads and none for the first.
        assertEquals(3, ShadowToast.shownToastCount());
    }

    @Test
    public void backGoesBackInTheWebViewThenLeavesTheAppRunning() {
        MainActivity activity = AppHost.launch();
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        webView.setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // With history, back goes back once in the WebView and keeps the task in front.
        assertEquals(1, webView.getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        webView.setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // Without history, the count stays at 1, the task moves to the back, and the activity is
        // not finished.
        assertEquals(1, webView.getGoBackInvocations());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }
}
