/*
 * Checks app startup and the app-level pieces around it. Tests that need the running app build an
 * AppHost, which boots MainActivity under the two shadows named in @Config and exposes the WebView
 * and bridge. The others drive the foreground service, resources or the WebView client directly.
 * Assertions read back Robolectric's records of started services and activities, requested
 * permissions, registered phone accounts, loaded URLs and evaluated scripts.
 */
package one.selma.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.ShadowServiceWorkerController.class, AppHost.ShadowPageWebView.class})
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launchStartsBridgePluginsAndKeepAliveService() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher intent for the package must resolve to MainActivity.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        AppHost host = new AppHost();
        assertNotNull(host.activity.getBridge().getPlugin("SelmaNativeInput"));
        assertNotNull(host.activity.getBridge().getPlugin("AudioRoute"));
        assertNotNull(host.activity.getBridge().getPlugin("PushNotifications"));
        assertEquals(100, host.webView.getSettings().getTextZoom());
        // A release build never opens its pages to remote debugging.
        assertFalse(AppHost.ShadowPageWebView.DEBUGGING.contains(true));
        // The WebViewClient must be a class nested in MainActivity, whose error handling is
        // checked in the offline-page test.
        assertSame(MainActivity.class, shadowOf(host.webView).getWebViewClient().getClass().getEnclosingClass());
        // The first service started since launch must be the keep-alive SipForegroundService.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SipForegroundService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void compiledResourcesCarryCommittedIds() {
        // Each R field must resolve to the named resource of this package; an R class that doesn't
        // match the compiled resources would map the id to another name or fail.
        assertEquals("one.selma.app:raw/ringtone", app.getResources().getResourceName(R.raw.ringtone));
        assertEquals("one.selma.app:layout/activity_incoming_call",
                app.getResources().getResourceName(R.layout.activity_incoming_call));
        assertEquals("one.selma.app:style/AppTheme.NoActionBar",
                app.getResources().getResourceName(R.style.AppTheme_NoActionBar));
    }

    @Test
    public void keepAliveServiceRunsInForegroundAndOpensApp() {
        // startCommand(0, 1) passes no flags and start id 1, so onStartCommand runs and the
        // service can enter the foreground.
        ServiceController<SipForegroundService> service =
                Robolectric.buildService(SipForegroundService.class).create().startCommand(0, 1);
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("sip_service", n.getChannelId());
        assertEquals("Ready for incoming calls", shadowOf(n).getContentText());
        // The intent saved inside the PendingIntent shows that tapping the notification opens
        // MainActivity.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The incoming_calls channel must exist once the service has started, even with no call
        // ringing.
        assertNotNull(nm.getNotificationChannel("incoming_calls"));
    }

    @Test
    public void mainFrameErrorLoadsOfflinePageAndSubresourceErrorDoesNot() {
        AppHost host = new AppHost();
        WebViewClient client = shadowOf(host.webView).getWebViewClient();
        // The start URL is kept so the subresource case can be shown to leave it untouched.
        String loaded = shadowOf(host.webView).getLastLoadedUrl();
        // A subresource failure must not replace the page.
        client.onReceivedError(host.webView, request(false), error());
        assertEquals(loaded, shadowOf(host.webView).getLastLoadedUrl());
        // A main-frame failure must load the bundled offline page from the assets.
        client.onReceivedError(host.webView, request(true), error());
        assertEquals("file:///android_asset/public/offline.html", shadowOf(host.webView).getLastLoadedUrl());
    }

    @Test
    public void launchWithPermissionRegistersSelfManagedAccountOnce() {
        // With READ_PHONE_NUMBERS already granted, launch registers the account without asking.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS);
        new AppHost();
        TelecomManager tm = app.getSystemService(TelecomManager.class);
        // Registering again after launch returns the handle; the count of 1 below shows that no
        // second account was added.
        PhoneAccountHandle handle = MainActivity.registerSelmaPhoneAccount(app);
        PhoneAccount account = tm.getPhoneAccount(handle);
        assertEquals("Selma", account.getLabel().toString());
        assertEquals(MainActivity.PHONE_ACCOUNT_ID, handle.getId());
        assertEquals(SelmaConnectionService.class.getName(), handle.getComponentName().getClassName());
        assertTrue(account.hasCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED));
        assertEquals(1, shadowOf(tm).getAllPhoneAccountsCount());
    }

    @Test
    public void launchWithoutPermissionAsksAndRegistersEvenWhenDenied() {
        AppHost host = new AppHost();
        TelecomManager tm = app.getSystemService(TelecomManager.class);
        // Without the permission, launch asks first and registers nothing until the answer comes.
        assertEquals(0, shadowOf(tm).getAllPhoneAccountsCount());
        assertEquals(Manifest.permission.READ_PHONE_NUMBERS,
                shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
        // Feeds a denial back as the system would; the account must be registered anyway.
        host.activity.onRequestPermissionsResult(1001,
                new String[]{Manifest.permission.READ_PHONE_NUMBERS},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(1, shadowOf(tm).getAllPhoneAccountsCount());
    }

    @Test
    public void audioRouteSwitchesSpeakerFromPage() {
        AppHost host = new AppHost();
        AudioManager am = app.getSystemService(AudioManager.class);
        // The answer script carries the plugin's resolved object, so the state reported to the
        // page is checked alongside the real AudioManager state.
        String on = host.call("AudioRoute", "setSpeaker", "{\"on\":true}");
        // The received script is the assertion message, so a failure shows what the page got.
        assertTrue(on, on.contains("\"speaker\":true"));
        assertTrue(am.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        String off = host.call("AudioRoute", "setSpeaker", "{\"on\":false}");
        assertTrue(off, off.contains("\"speaker\":false"));
        assertTrue(!am.isSpeakerphoneOn());
    }

    // A request where only isForMainFrame varies; the URL, method and headers are fixed.
    private static WebResourceRequest request(boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse("https://localhost/"); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    // A host-lookup error, as when the device has no network.
    private static WebResourceError error() {
        return new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }
}
