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

    /**
     * This constructor always selects case 1.
     */
    public /* synthetic */ DispatchRunnable(DeviceProfileWriter deviceProfileWriter, int i, Serializable serializable) {
        this.classId = 1;
        this.target = deviceProfileWriter;
        this.code = i;
        this.payload = serializable;
    }

    /**
     * The argument order differs from the field order: obj2 is the payload, i is the code and i2
     * is the class id.
     */
    public /* synthetic */ DispatchRunnable(Object obj, Object obj2, int i, int i2) {
        this.classId = i2;
        this.target = obj;
        this.payload = obj2;
        this.code = i;
    }

    @Override
    public final void run() {
        // Any id other than 0, 1 or 2 goes to SyncService. The payload must match the type each
        // case casts to.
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
