package one.selma.app;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

/**
 * Capacitor host activity. It registers the native plugins, swaps in an offline-fallback
 * WebViewClient, pins WebView text zoom and registers the self-managed PhoneAccount used for
 * incoming calls.
 */
public class MainActivity extends BridgeActivity {

    private static final String TAG = "SelmaMainActivity";
    private static final int REQ_PHONE_PERMS = 1001;

    // Phone-account handle для self-managed Telecom
    public static final String PHONE_ACCOUNT_ID = "selma-phone-account";
    public static final String PHONE_ACCOUNT_LABEL = "Selma";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register plugins BEFORE super.onCreate() — the bridge is set up
        // inside super.onCreate().
        registerPlugin(AudioRoutePlugin.class);
        registerPlugin(SelmaNativeInputPlugin.class);
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        super.onCreate(savedInstanceState);

        // After super.onCreate the bridge is initialised — we now have getBridge()
        installOfflineFallbackClient();
        // WebView text zoom: ignore Android system font scaling — Settings/About и страницы звонков
        // должны выглядеть одинаково. 100% фиксированно.
        fixWebViewTextZoom();

        // Регистрируем phone-account для self-managed Telecom (Android 8+).
        ensurePhonePermissionsThenRegister();

        // Foreground service that keeps the app ready for incoming calls.
        ContextCompat.startForegroundService(this, new Intent(this, SipForegroundService.class));
    }

    /**
     * Установить WebView text zoom = 100 %. По умолчанию Android применяет системный font scale
     * (Settings → Display → Font size) к WebView-у тоже, что даёт разные размеры текста на разных
     * телефонах одной и той же страницы.
     */
    private void fixWebViewTextZoom() {
        try {
            WebView wv = getBridge().getWebView();
            // No WebView means nothing to adjust, and startup continues with the system font scale
            // in effect.
            if (wv == null) return;
            wv.getSettings().setTextZoom(100);
            Log.d(TAG, "WebView textZoom=100 (system font scale disabled)");
        } catch (Throwable t) {
            Log.e(TAG, "Failed to set WebView textZoom", t);
        }
    }

    /**
     * WebViewClient, который при ошибке загрузки main frame показывает локальный
     * offline.html из assets вместо стандартной страницы ошибки.
     *
     *  - extends BridgeWebViewClient, чтобы сохранить поведение Capacitor
     *  - в onReceivedError реагируем только на isForMainFrame — ошибки subresource игнорируем
     */
    private void installOfflineFallbackClient() {
        try {
            WebView wv = getBridge().getWebView();
            if (wv == null) {
                Log.w(TAG, "WebView is null — offline fallback not installed");
                return;
            }
            // setWebViewClient replaces the client Capacitor installed. Extending
            // BridgeWebViewClient keeps the bridge's own handling, and the fallback is added on
            // top.
            wv.setWebViewClient(new BridgeWebViewClient(getBridge()) {
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    // The super call runs first so Capacitor's handling still happens before the
                    // page is swapped.
                    super.onReceivedError(view, request, error);
                    // A failed image or script must not replace an already loaded page, so only
                    // main-frame failures switch to offline.html.
                    if (request == null || !request.isForMainFrame()) return;
                    // These defaults are used only in the log line, when reading the error throws.
                    int code = 0;
                    CharSequence desc = "";
                    try {
                        code = error.getErrorCode();
                        desc = error.getDescription();
                    } catch (Throwable ignored) {}
                    Log.w(TAG, "Main frame error " + code + " (" + desc + ") → loading offline.html");
                    view.loadUrl("file:///android_asset/public/offline.html");
                }
            });
            Log.d(TAG, "Offline fallback WebViewClient installed");
        } catch (Throwable e) {
            Log.e(TAG, "Failed to install offline fallback client", e);
        }
    }

    /**
     * Для self-managed ConnectionService запрашиваем runtime-permission READ_PHONE_NUMBERS
     * (Android 8+). После grant — регистрируем PhoneAccount в TelecomManager.
     */
    private void ensurePhonePermissionsThenRegister() {
        // Self-managed PhoneAccounts exist from API 26, so older devices register nothing and keep
        // the legacy notification path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return; // pre-Oreo: не нужно

        boolean needReadPhone = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && checkSelfPermission(Manifest.permission.READ_PHONE_NUMBERS)
                   != PackageManager.PERMISSION_GRANTED;

        if (needReadPhone) {
            requestPermissions(new String[]{ Manifest.permission.READ_PHONE_NUMBERS },
                    REQ_PHONE_PERMS);
        } else {
            // Permissions уже есть — регистрируем сразу
            registerSelmaPhoneAccount(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Registration runs whether the permission was granted or denied. A SecurityException is
        // caught inside and only logged.
        if (requestCode == REQ_PHONE_PERMS) {
            // grantResults can be empty when the request is interrupted, so index 0 is read only
            // when present.
            Log.d(TAG, "READ_PHONE_NUMBERS grant: "
                  + (grantResults.length > 0 ? grantResults[0] : "no result"));
            registerSelmaPhoneAccount(this);
        }
    }

    /**
     * Регистрирует наш PhoneAccount в TelecomManager. Если он уже зарегистрирован —
     * просто возвращает его handle.
     */
    public static android.telecom.PhoneAccountHandle registerSelmaPhoneAccount(Context ctx) {
        try {
            android.telecom.TelecomManager tm =
                    (android.telecom.TelecomManager) ctx.getSystemService(TELECOM_SERVICE);
            if (tm == null) return null;
            // The account identity is the ConnectionService component plus PHONE_ACCOUNT_ID.
            // Changing either means a new account, and the lookup below will not find one
            // registered under the old values.
            android.telecom.PhoneAccountHandle handle =
                    new android.telecom.PhoneAccountHandle(
                            new ComponentName(ctx, SelmaConnectionService.class),
                            PHONE_ACCOUNT_ID);

            // An existing account is returned as is, so label, description or capability changes
            // below never reach an account that is already registered.
            android.telecom.PhoneAccount existing = tm.getPhoneAccount(handle);
            if (existing != null) {
                Log.d(TAG, "PhoneAccount уже зарегистрирован: " + handle);
                return handle;
            }

            android.telecom.PhoneAccount account = android.telecom.PhoneAccount.builder(
                        handle, PHONE_ACCOUNT_LABEL)
                    .setCapabilities(android.telecom.PhoneAccount.CAPABILITY_SELF_MANAGED)
                    .setShortDescription("Selma AI calls")
                    .build();
            tm.registerPhoneAccount(account);
            Log.d(TAG, "PhoneAccount зарегистрирован: " + handle);
            return handle;
        } catch (SecurityException se) {
            Log.w(TAG, "MANAGE_OWN_CALLS / READ_PHONE_NUMBERS missing: " + se.getMessage());
            return null;
        } catch (Exception e) {
            Log.w(TAG, "registerSelmaPhoneAccount failed: " + e.getMessage());
            return null;
        }
    }
}
