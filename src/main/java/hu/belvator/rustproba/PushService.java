package hu.belvator.rustproba;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A beérkező pushok kapuja: az üzenetet a natív mag dolgozza fel, az általa visszaadott
 * műveleteket a PushActions hajtja végre.
 */
public class PushService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage rm) {
        Context ctx = getApplicationContext();

        // a getData() kiszűri a google./gcm.-kulcsokat és a from, message_type, collapse_key mezőket
        Map<String, String> data = new HashMap<>(rm.getData());
        handle(ctx, data);
    }

    @Override
    public void onNewToken(String token) {
        handleToken(getApplicationContext(), token);
    }

    public static void handle(Context ctx, Map<String, String> data) {
        // If the native core cannot start, the message is dropped.
        if (!PushNative.ensure(ctx)) return;
        try {
            // The native core returns a JSON array of command objects.
            String plan = PushNative.nativeDeliver(new JSONObject(data).toString());
            JSONArray cmds = new JSONArray(plan);
            // Commands run in order. One try covers the whole loop, so a failing command skips the
            // rest.
            for (int i = 0; i < cmds.length(); i++)
                PushActions.run(ctx, cmds.getJSONObject(i));
        } catch (Throwable t) {
            PushNative.log("e", "push", "üzenet feldolgozása: " + t);
        }
    }

    /** Az új FCM-token érkezése (onNewToken visszahívás). */
    public static void handleToken(Context ctx, String token) {
        Context app = ctx.getApplicationContext();
        // Runs on its own thread because ensure() may load and initialize the native core.
        new Thread(() -> {
            if (!PushNative.ensure(app)) return;
            try { PushNative.nativeToken(token, PushHealth.json(app, false).toString()); }
            catch (Throwable t) { android.util.Log.w("belvator-rs", "új token: " + t); }
        }, "push-token").start();
    }
}
