/*
 * Debug-only broadcast entry for driving the push path by hand; in non-debuggable builds it
 * returns at once. The extras choose one mode, checked in order. crash runs a native panic, a Java
 * exception or a freeze test, and token goes to PushService.handleToken. Otherwise json, or the
 * Base64 b64 extra when json is absent, is flattened into a string map and passed to
 * PushService.handle on a background thread kept open by goAsync.
 */
package hu.belvator.rustproba;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class PushDebugReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Checks the runtime debuggable flag, so release builds ignore every extra.
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            return;
        }
        String crash = intent.getStringExtra("crash");
        if (crash != null) {
            // Each crash mode ends the call after its test; an unknown value does nothing.
            switch (crash) {
                case "panic" -> PushNative.nativePanicTest();
                case "java" -> throw new IllegalStateException("próba-összeomlás (DEBUG_PUSH crash=java)");
                // Blocks the receiver's main thread for 6 s, less than the foreground receiver
                // timeout.
                case "freeze" -> {
                    try {
                        Thread.sleep(6000);
                    } catch (InterruptedException ignored) {
                    }
                }
                case "anr" -> {
                    // a receiver időkorlátjánál hosszabb blokkolás (ANR-teszt)
                    try {
                        // 75 s is longer than the 60 s background receiver limit as well.
                        Thread.sleep(75_000);
                    } catch (InterruptedException ignored) {
                    }
                    return;
                }
                case "uifreeze" -> {
                    // natív fagyasztás-teszt
                    PushNative.nativeFreezeTest(6000);
                    return;
                }
                default -> {}
            }
            return;
        }
        if (intent.getStringExtra("token") != null) {
            PushService.handleToken(context, intent.getStringExtra("token"));
            return;
        }
        String json = intent.getStringExtra("json");
        if (json == null && intent.getStringExtra("b64") != null) {
            try {
                // Decoded bytes are read as UTF-8; Base64.decode throws IllegalArgumentException
                // on input that is not Base64.
                json = new String(Base64.decode(intent.getStringExtra("b64"), Base64.DEFAULT), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                // Not Base64: logged like malformed JSON.
                Log.e("terrana-rs", "debug push: " + e);
                return;
            }
        }
        if (json == null) {
            return;
        }
        try {
            // optString flattens each value, so numbers, booleans and nested objects arrive as
            // their string form, matching the String map that PushService.handle takes.
            JSONObject object = new JSONObject(json);
            HashMap<String, String> data = new HashMap<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                data.put(key, object.optString(key));
            }
            // goAsync is called only after parsing succeeds, so a malformed payload never leaves a
            // pending result open; handleInBackground finishes it in its finally block.
            final PendingResult pending = goAsync();
            final android.content.Context app = context.getApplicationContext();
            new Thread(() -> handleInBackground(app, data, pending)).start();
        } catch (Exception e) {
            Log.e("terrana-rs", "debug push: " + e);
        }
    }

    private static void handleInBackground(android.content.Context app, Map<String, String> data, PendingResult pending) {
        try {
            PushService.handle(app, data);
        } finally {
            pending.finish();
        }
    }
}
