/*
 * Boots MainActivity under Robolectric with what a WebView provider would supply, and plays the
 * web page's side of the Capacitor bridge. Two shadows stand in for the provider: a service-worker
 * controller that does nothing, and a WebView that records, in static lists, every evaluated
 * script and every remote-debugging switch. call() posts a bridge message to the "androidBridge"
 * JavaScript interface, drains every looper, and returns the scripts evaluated since a mark. The
 * constructor clears the static lists, so each test builds its own AppHost before reading them.
 */
package one.selma.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity as Android does, with what a device's WebView provider supplies, and talks
 * to the bridge as the web page does: a JSON message to "androidBridge", answers and events read
 * from the JavaScript that the bridge evaluates in the page.
 */
final class AppHost {

    /** No WebView provider runs here, so its service-worker controller does nothing. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // An anonymous controller whose methods do nothing, so startup code that touches
            // service workers runs without a provider.
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** Keeps every script that the bridge evaluates in the page, in order, and each debugging switch. */
    @Implements(WebView.class)
    public static class ShadowPageWebView extends ShadowWebView {
        /**
         * Static because Robolectric creates one shadow per WebView; the lists outlive any one
         * instance and are only reset by the AppHost constructor.
         */
        static final List<String> SCRIPTS = new ArrayList<>();
        static final List<Boolean> DEBUGGING = new ArrayList<>();

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            DEBUGGING.add(enabled);
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            SCRIPTS.add(script);
            // Still delegates to ShadowWebView, so its own bookkeeping and the callback behave as
            // they would without this shadow.
            super.evaluateJavascript(script, callback);
        }
    }

    final MainActivity activity;
    final WebView webView;
    /**
     * Incremented before each message, so the first call in a new host carries id "1", the second
     * "2", and so on; SelmaNativeInputPluginTest relies on that order.
     */
    private int callbackId;

    AppHost() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "140.0.0.0";
        // Set before the activity is built, so a WebView package is already reported when
        // MainActivity creates its WebView.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // Earlier tests in the same sandbox leave scripts and switches in these static lists, so
        // they are emptied here.
        ShadowPageWebView.SCRIPTS.clear();
        ShadowPageWebView.DEBUGGING.clear();
        // setup() drives the activity through create, start, postCreate, resume and visible, so
        // the bridge and its WebView exist when this returns.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
    }

    /**
     * Calls a plugin method the way the page does and returns what the page receives until the
     * call is answered, events included.
     */
    String call(String pluginId, String method, String optionsJson) {
        // The mark is taken before posting, so only scripts caused by this call, and events fired
        // in the meantime, are returned.
        int from = mark();
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        // pluginId and method are pasted in as written and must contain no quotes; optionsJson
        // must itself be JSON text, for example {"on":true}.
        handler.postMessage("{\"callbackId\":\"" + (++callbackId) + "\",\"pluginId\":\"" + pluginId
                + "\",\"methodName\":\"" + method + "\",\"options\":" + optionsJson + "}");
        return received(from);
    }

    int mark() {
        return ShadowPageWebView.SCRIPTS.size();
    }

    /** What the page has received since mark() gave from. */
    String received(int from) {
        // The bridge runs plugin calls on its own thread, and answers the page on the main one.
        for (int i = 0; i < 3; i++) {
            // Three passes over every looper cover a handoff from the plugin thread to the main
            // thread, plus what that step posts in turn.
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        }
        List<String> scripts = ShadowPageWebView.SCRIPTS;
        // Joined with newlines so callers can search the text with contains(); an empty string
        // means the page received nothing.
        return String.join("\n", scripts.subList(from, scripts.size()));
    }
}
