/*
 * Plays the phone's part in Robolectric tests by supplying a do-nothing ServiceWorkerController, a
 * registered WebView package for launch, and the page's side of the Capacitor bridge. call posts a
 * JSON message to the "androidBridge" interface and then relies on answer, which idles every
 * looper until a reply script reaches the WebView. answer can also be used alone to collect
 * replies that arrive later, such as after a permission prompt.
 */
package com.mivavik.opero;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** The phone's part in the tests: an installed WebView, its service worker controller, the launcher. */
@Implements(ServiceWorkerController.class)
public class AppHost {
    /**
     * Each call returns a new stub with null settings that ignores any client it is given.
     */
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }

    static MainActivity launch() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.86";
        // Set before the activity is built, so startup finds a current WebView package.
        ShadowWebView.setCurrentWebViewPackage(webView);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /** Posts a call to OperoMobileCall as the web layer does and returns the answer. */
    static JSObject call(MainActivity activity, String method, String options) throws Exception {
        ((MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge"))
            .postMessage("{\"type\":\"message\",\"callbackId\":\"1\",\"pluginId\":\"OperoMobileCall\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}");
        return answer(activity);
    }

    /** Runs the app's threads until an answer reaches the page; null when none comes. */
    static JSObject answer(MainActivity activity) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        // Resets the last evaluated script, so a stale reply is not read a second time.
        webView.evaluateJavascript("", null);
        // Several rounds are run because work on one looper can post to another.
        for (int i = 0; i < 10; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script.startsWith("window.Capacitor.fromNative(")) {
                // 28 is the length of the "window.Capacitor.fromNative(" prefix, and the dropped
                // last character is its closing parenthesis.
                return new JSObject(script.substring(28, script.length() - 1));
            }
        }
        // Reached when no reply comes after ten rounds, as when a permission prompt is still open.
        return null;
    }
}
