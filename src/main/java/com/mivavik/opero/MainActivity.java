/*
 * Hosts the Capacitor web app and tunes the bridge's WebView: passkey-style web authentication is
 * enabled where supported, downloads go to an outside browser, and back presses walk the page
 * history before sending the task to the background.
 */
package com.mivavik.opero;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, which builds the bridge that loads
        // them.
        registerPlugin(MobileCallPlugin.class);
        super.onCreate(savedInstanceState);
        final WebView webView = getBridge() == null ? null : getBridge().getWebView();
        if (webView != null) {
            // The setting is only applied on WebView versions reporting this feature, and a
            // refusal is logged rather than crashing startup.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_AUTHENTICATION)) {
                try {
                    WebSettingsCompat.setWebAuthenticationSupport(
                        webView.getSettings(),
                        WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_APP
                    );
                } catch (UnsupportedOperationException error) {
                    Log.w("OperoAttendance", "WebView cannot enable secure passkeys");
                }
            }
            // Every download URL is handed to openDownloadInBrowser instead of being saved by the
            // WebView.
            webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) ->
                openDownloadInBrowser(url)
            );
        }
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView webView = getBridge() == null ? null : getBridge().getWebView();
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                    return;
                }
                // Moving the task back keeps the activity and its page alive instead of finishing
                // it.
                moveTaskToBack(true);
            }
        });
    }

    /**
     * Only http or https URLs, after trimming, are opened; null, blank or other schemes show the
     * error toast instead.
     */
    private void openDownloadInBrowser(String downloadUrl) {
        if (downloadUrl == null || downloadUrl.trim().isEmpty()) {
            showDownloadError();
            return;
        }
        Uri download = Uri.parse(downloadUrl.trim());
        String scheme = download.getScheme();
        if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) {
            showDownloadError();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, download);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException exception) {
            showDownloadError();
        }
    }

    private void showDownloadError() {
        Toast.makeText(this, "تعذر فتح التنزيل في متصفح الهاتف.", Toast.LENGTH_LONG).show();
    }
}
