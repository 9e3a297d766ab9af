package hu.belvator.rustproba;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// PLACEHOLDER: replaced by the remote-support issue.
public class ScreenCaptureService extends Service {
    static volatile ScreenCaptureService instance;

    void applyQuality(int w, int h, int fps) {
    }

    void shutdown(boolean byUser, String msg) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
