package hu.belvator.rustproba;

import android.app.Activity;

// PLACEHOLDER: replaced by the remote-support issue.
public class ScreenConsentActivity extends Activity {
    static volatile ScreenConsentActivity current;
}
