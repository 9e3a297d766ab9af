/*
 * Runnable with two unrelated jobs, chosen by which constructor built it. Id 0 hands a
 * MainActivity, a Context and a flag to a MainActivity static method. Id 1 sets or clears the
 * com.google.android.gms notification delegate on the NotificationManager. It also records in
 * preferences that this was done and completes the captured task.
 */
package hu.belvator.rustproba;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Binder;
import android.util.Log;

import com.google.android.gms.tasks.TaskCompletionSource;

import kotlin.ExceptionsKt;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda27 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    /**
     * Holds either the MainActivity or the TaskCompletionSource, depending on the constructor;
     * run() casts it back according to the id.
     */
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Context f$1;
    public final /* synthetic */ boolean f$2;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda27(MainActivity mainActivity, Context context, boolean z) {
        this.$r8$classId = 0;
        this.f$0 = mainActivity;
        this.f$1 = context;
        this.f$2 = z;
    }

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda27(Context context, boolean z, TaskCompletionSource taskCompletionSource) {
        this.$r8$classId = 1;
        this.f$1 = context;
        this.f$2 = z;
        this.f$0 = taskCompletionSource;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                MainActivity.$r8$lambda$hOh01xfq9wvDBJrqJ2iIh2RXXRg((MainActivity) this.f$0, this.f$1, this.f$2);
                return;
            default: {
                Context context = this.f$1;
                TaskCompletionSource taskCompletionSource = (TaskCompletionSource) this.f$0;
                try {
                    // When the calling uid differs from the app's own uid, it logs and returns
                    // without touching preferences or the delegate; the finally block still
                    // completes the task.
                    if (Binder.getCallingUid() != context.getApplicationInfo().uid) {
                        Log.e("FirebaseMessaging",
                                "error configuring notification delegate for package "
                                + context.getPackageName());
                        return;
                    }
                    SharedPreferences.Editor editor = ExceptionsKt.getPreference(context).edit();
                    editor.putBoolean("proxy_notification_initialized", true);
                    editor.apply();
                    NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                    // With the flag set the delegate is assigned; without it, the delegate is
                    // cleared only when it currently equals that package, so a delegate set to any
                    // other package is left alone.
                    if (this.f$2) {
                        notificationManager.setNotificationDelegate("com.google.android.gms");
                    } else if ("com.google.android.gms".equals(notificationManager.getNotificationDelegate())) {
                        notificationManager.setNotificationDelegate(null);
                    }
                } finally {
                    // The task is completed on every path, including failures.
                    taskCompletionSource.trySetResult(null);
                }
                return;
            }
        }
    }
}
