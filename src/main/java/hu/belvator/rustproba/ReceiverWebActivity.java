/*
 * Shows the receiver's built-in settings page in a WebView, with the process bound to one specific
 * wifi network. open() builds an http URL from the host and passes a network handle. onCreate
 * finds the Network with that handle, binds the process to it and loads the page; if no network
 * matches, it shows a toast and finishes. The action-bar up button, the legacy back key and the
 * Android 13+ back callback all go through back(). onDestroy destroys the WebView and undoes the
 * binding.
 */
package hu.belvator.rustproba;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

// A vevő beépített beállítólapjának megnyitása.
public class ReceiverWebActivity extends Activity {
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_NET = "net";

    private WebView web;
    // Igaz, ha a folyamatot a vevő wifi-hálózatához kötöttük.
    private boolean bound;

    // A vissza-logika egy helyen: a felső navigáció és a visszagomb ugyanezt hívja.
    private void back() {
        // Steps back through the page history first and closes the activity only when there is
        // nothing to go back to.
        if (web != null && web.canGoBack()) web.goBack();
        else finish();
    }

    public static void open(Context ctx, String host, long wifiHandle) {
        Intent i = new Intent(ctx, ReceiverWebActivity.class)
                .putExtra(EXTRA_URL, "http://" + host + "/")
                .putExtra(EXTRA_NET, wifiHandle);
        // A non-Activity context has no task to start into, so NEW_TASK is added in that case.
        if (!(ctx instanceof android.app.Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(i);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        String url = getIntent().getStringExtra(EXTRA_URL);
        // -1 stands for a missing handle; the want >= 0 check then skips the search, leaving wifi
        // null and ending in the toast.
        long want = getIntent().getLongExtra(EXTRA_NET, -1);
        if (url == null) { finish(); return; }
        // A kapott hálózat-azonosítóhoz tartozó wifi kikeresése; a folyamat ehhez kötődik,
        // így a WebView forgalma is a vevő wifijén megy.
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        Network wifi = null;
        // Compares each network's handle with the requested one; if several match, the last one
        // wins.
        if (want >= 0 && cm != null)
            for (Network n : cm.getAllNetworks())
                if (n.getNetworkHandle() == want) wifi = n;
        if (wifi == null) {
            Toast.makeText(this, "Nincs wifi-kapcsolat – előbb csatlakozz a vevő wifi-hálózatához",
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Records whether binding succeeded. On false the page still loads, but onDestroy will not
        // unbind.
        bound = cm.bindProcessToNetwork(wifi);
        setTitle("Vevő beállításai");
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setSubtitle("APN · NTRIP · modem · rádió");
        }

        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        // Mindig friss tartalom a vevőtől, gyorsítótár nélkül.
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Clears cached content, including disk files, so together with LOAD_NO_CACHE every load
        // goes to the receiver.
        web.clearCache(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        web.setWebViewClient(new WebViewClient());
        web.loadUrl(url);
        setContentView(web);
        // Android 13 and later deliver back gestures through this dispatcher, so the same back()
        // logic is registered there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getOnBackInvokedDispatcher()
                .registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
    }

    @Override
    public void onBackPressed() { back(); }

    @Override
    public boolean onNavigateUp() {
        back();
        return true;
    }

    @Override
    public void onDestroy() {
        if (web != null) {
            web.destroy();
            web = null;
        }
        // Passing null removes the process-wide binding, so later traffic uses the default network
        // again.
        if (bound) {
            getSystemService(ConnectivityManager.class).bindProcessToNetwork(null);
        }
        super.onDestroy();
    }
}
