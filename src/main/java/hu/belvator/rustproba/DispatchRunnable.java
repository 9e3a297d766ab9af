/*
 * Runnable that holds a target, an int code and a payload and, when run, passes them to the
 * callback chosen by classId: drawing and encoding a screenshot, reporting a result to a profile
 * writer's diagnostics, or a helper method on SupportConsent or SyncService.
 */
package hu.belvator.rustproba;

import android.graphics.Bitmap;
import android.view.View;

import androidx.profileinstaller.DeviceProfileWriter;

import java.io.Serializable;

/** Shared runnable whose classId selects the callback to run with its target, code and payload. */
public final class DispatchRunnable implements Runnable {
    public final /* synthetic */ int classId;
    public final /* synthetic */ Object target;
    public final int code;
    public final /* synthetic */ Object payload;

    public /* synthetic */ DispatchRunnable(DeviceProfileWriter target, int code, Serializable payload) {
        this.classId = 1;
        this.target = target;
        this.code = code;
        this.payload = payload;
    }

    /** The argument order differs from the field order. */
    public /* synthetic */ DispatchRunnable(Object target, Object payload, int code, int classId) {
        this.classId = classId;
        this.target = target;
        this.payload = payload;
        this.code = code;
    }

    @Override
    public final void run() {
        // Any classId other than 0, 1 or 2 runs the SyncService callback, so an unknown selector
        // still runs that callback instead of being rejected.
        switch (this.classId) {
            case 0:
                AppSupport.drawAndEncode((View) this.target, (Bitmap) this.payload, this.code);
                return;
            case 1:
                ((DeviceProfileWriter) this.target).mDiagnostics.onResultReceived(this.code, (Serializable) this.payload);
                return;
            case 2:
                SupportConsent.$r8$lambda$KvgOtR05H_jetdZIKPPBHRULUdg((SupportConsent) this.target, (String) this.payload, this.code);
                return;
            default:
                SyncService.$r8$lambda$TjUqw3CZuLIttlFM_x4m9FHzLzU((SyncService) this.target, (String) this.payload, this.code);
                return;
        }
    }
}
