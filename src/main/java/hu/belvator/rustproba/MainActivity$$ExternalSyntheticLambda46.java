/*
 * Runnable with two uses, picked by constructor. Id 0 passes a MainActivity, an ArrayList, a Uri
 * and an int to a MainActivity static method. Id 1 runs one upload attempt for a transport
 * context. It first runs a critical section on the event store. With a connected network it then
 * logs and updates state through the uploader; otherwise it runs a different critical section. A
 * SynchronizationException reschedules the work with the attempt number raised by one, and the
 * callback runs on every exit path.
 */
package hu.belvator.rustproba;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import androidx.core.view.inputmethod.InputConnectionCompat$$ExternalSyntheticLambda0;

import com.google.android.datatransport.runtime.AutoValue_TransportContext;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoScheduler;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader$$ExternalSyntheticLambda2;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationException;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

import java.util.ArrayList;
import java.util.Objects;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda46 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$1;
    /**
     * Carries the int of either constructor: a value for the MainActivity call, or the attempt
     * number for an upload.
     */
    public final /* synthetic */ int f$3;
    public final /* synthetic */ Object f$2;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda46(MainActivity mainActivity, ArrayList arrayList, Uri uri, int i) {
        this.$r8$classId = 0;
        this.f$0 = mainActivity;
        this.f$1 = arrayList;
        this.f$2 = uri;
        this.f$3 = i;
    }

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda46(Uploader uploader, AutoValue_TransportContext autoValue_TransportContext, int i, Runnable runnable) {
        this.$r8$classId = 1;
        this.f$0 = uploader;
        this.f$1 = autoValue_TransportContext;
        this.f$3 = i;
        this.f$2 = runnable;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                MainActivity.$r8$lambda$hLF6YVogilJ2nB2L184KGFYzgAI((MainActivity) this.f$0, (ArrayList) this.f$1, (Uri) this.f$2, this.f$3);
                return;
            default: {
                AutoValue_TransportContext transportContext = (AutoValue_TransportContext) this.f$1;
                int attemptNumber = this.f$3;
                Runnable callback = (Runnable) this.f$2;
                Uploader uploader = (Uploader) this.f$0;
                SynchronizationGuard guard = uploader.guard;
                try {
                    EventStore eventStore = uploader.eventStore;
                    // The store is checked before the lambda captures it. A null store then throws
                    // NullPointerException here, which the SynchronizationException handler does
                    // not catch.
                    Objects.requireNonNull(eventStore);
                    ((SQLiteEventStore) guard).runCriticalSection(new InputConnectionCompat$$ExternalSyntheticLambda0(3, eventStore));
                    // getActiveNetworkInfo can return null when no network is active, hence the
                    // null check before isConnected.
                    NetworkInfo activeNetworkInfo = ((ConnectivityManager) uploader.context.getSystemService("connectivity"))
                            .getActiveNetworkInfo();
                    if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                        uploader.logAndUpdateState(transportContext, attemptNumber);
                        return;
                    }
                    ((SQLiteEventStore) guard).runCriticalSection(new Uploader$$ExternalSyntheticLambda2(uploader, transportContext, attemptNumber));
                } catch (SynchronizationException e) {
                    // Retry later with the next attempt number.
                    JobInfoScheduler workScheduler = uploader.workScheduler;
                    // Example: if attempt 2 cannot synchronize, attempt 3 is scheduled for the
                    // same transport context.
                    workScheduler.schedule(transportContext, attemptNumber + 1, false);
                } finally {
                    // Runs after the upload path, the no-network path, the rescheduling path and
                    // any other exception, so the caller is signalled on each of them.
                    callback.run();
                }
                return;
            }
        }
    }
}
