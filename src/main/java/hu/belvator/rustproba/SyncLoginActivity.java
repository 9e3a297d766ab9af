/*
 * Hosts a WebView for the Nextcloud login page named by the "url" extra, with JavaScript, DOM
 * storage and third-party cookies enabled. It stays open until a SyncNative.ACTION_CLOSE_LOGIN
 * broadcast arrives; the receiver registered in onCreate turns that broadcast into finish, and
 * onDestroy unregisters it.
 */
package hu.belvator.rustproba;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A mappaszinkron Nextcloud-bejelentkezésének WebView-ja; a kapott URL-t tölti be, és
 * szórásos üzenetre bezárul.
 */
@SuppressLint("SetJavaScriptEnabled")
public class SyncLoginActivity extends Activity {

    private BroadcastReceiver closer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);
        // A plain WebViewClient keeps navigation inside this WebView rather than passing links to
        // a browser.
        web.setWebViewClient(new WebViewClient());
        setContentView(web);
        setTitle("Nextcloud-hozzáférés (mappaszinkron)");
        closer = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        IntentFilter filter = new IntentFilter(SyncNative.ACTION_CLOSE_LOGIN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 and later the receiver is registered as not exported, so broadcasts
            // from other apps do not reach it.
            registerReceiver(closer, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(closer, filter);
        }

        String url = getIntent().getStringExtra("url");
        if (url != null && (url.startsWith("https://")
                || url.startsWith("http://10.0.2.2:")
                || url.startsWith("http://127.0.0.1:"))) {
            web.loadUrl(url);
        } else {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        try {
            // unregisterReceiver throws if the receiver is not registered; that exception is
            // ignored so destruction completes.
            unregisterReceiver(closer);
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }
}
