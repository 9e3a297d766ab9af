package hu.belvator.rustproba;

import android.graphics.Bitmap;

/** Runs either a screenshot encode or a {@link CallCamera} callback, selected by classId. */
public final class ShotRunnable implements Runnable {
    public final /* synthetic */ int classId;
    public final int code;
    public final /* synthetic */ Object payload;

    public /* synthetic */ ShotRunnable(int code, int classId, Object payload) {
        this.classId = classId;
        this.code = code;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Id 0 encodes the bitmap payload under code. Any other id passes code and the string
        // payload to CallCamera.
        switch (this.classId) {
            case 0:
                AppSupport.done(this.code, (Bitmap) this.payload);
                return;
            default:
                CallCamera.$r8$lambda$AaeSW9lqDJmoB9ZKbXcJmYkN8dY(this.code, (String) this.payload);
                return;
        }
    }
}
