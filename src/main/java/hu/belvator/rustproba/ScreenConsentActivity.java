package hu.belvator.rustproba;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

/**
 * Csak a rendszer képernyő-megosztási (MediaProjection) hozzájárulását kéri a függő kéréshez
 * ({@link ScreenCapture#pendingPurpose}); hozzájárulás esetén elindítja a
 * {@link ScreenCaptureService}-t, elutasításkor DENIED állapotot jelent, majd bezárul.
 */
public class ScreenConsentActivity extends Activity {
    static volatile ScreenConsentActivity current;

    private static final int REQ_CONSENT = 1;
    private String purpose = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
        purpose = ScreenCapture.pendingPurpose;
        // After a recreation the system dialog is still open and its result still arrives here.
        if (savedInstanceState != null) return;
        try {
            startActivityForResult(getSystemService(MediaProjectionManager.class)
                    .createScreenCaptureIntent(), REQ_CONSENT);
        } catch (Throwable t) {
            PushNative.log("w", "kepernyo", "hozzájárulás-kérés: " + t.getClass().getSimpleName());
            ScreenCapture.report(purpose, ScreenCapture.STATE_DENIED, 0, 0, "");
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_CONSENT) return;
        if (resultCode == RESULT_OK && data != null) {
            try {
                startForegroundService(new Intent(this, ScreenCaptureService.class)
                        .putExtra(ScreenCaptureService.EXTRA_CODE, resultCode)
                        .putExtra(ScreenCaptureService.EXTRA_DATA, data)
                        .putExtra(ScreenCaptureService.EXTRA_PURPOSE, purpose));
            } catch (Throwable t) {
                PushNative.log("w", "kepernyo", "szolgáltatás nem indítható: " + t.getClass().getSimpleName());
                ScreenCapture.report(purpose, ScreenCapture.STATE_STOPPED, 0, 0,
                        "A képernyő megosztása nem indítható.");
            }
        } else {
            ScreenCapture.report(purpose, ScreenCapture.STATE_DENIED, 0, 0, "");
        }
        finish();
    }

    @Override
    public void onDestroy() {
        if (current == this) current = null;
        super.onDestroy();
    }
}
