/*
 * Starts the app under Robolectric and checks, in one test, several things about how it is set up.
 * The manifest's Application class must be in use and stored in BelvatorApplication.context.
 * Style, string and color resources must resolve. MainActivity must carry the main theme, and the
 * launcher entry must be LoginActivity.
 */
package hu.belvator.rustproba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.TypedValue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's manifest, Application and resources, as Robolectric loads them. */
@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {
    @Test
    public void manifestApplicationAndResourcesLoad() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof BelvatorApplication);
        // The Application instance must already be stored in BelvatorApplication.context once
        // Robolectric has created it.
        assertEquals(app, BelvatorApplication.context);
        Resources res = app.getResources();
        assertEquals("Theme.Belvator.Main", res.getResourceEntryName(R.style.Theme_Belvator_Main));
        // Looking the string up by name in the app's package must give the same id as the
        // generated R constant.
        assertEquals(res.getIdentifier("ptt_accessibility_label", "string", app.getPackageName()),
                R.string.ptt_accessibility_label);
        assertTrue(res.getString(R.string.ptt_accessibility_label).length() > 0);
        assertEquals("", res.getString(R.string.google_app_id));
        TypedValue v = new TypedValue();
        res.getValue(R.color.gm_window_bg, v, true);
        // With resolveRefs true the TypedValue holds the final color value, which must equal what
        // getColor returns.
        assertEquals(res.getColor(R.color.gm_window_bg, null), v.data);
        ActivityInfo main = app.getPackageManager().getActivityInfo(
                new android.content.ComponentName(app, MainActivity.class), 0);
        assertEquals(R.style.Theme_Belvator_Main, main.getThemeResource());
        // Resolving the package's launch intent must name LoginActivity, not MainActivity.
        assertEquals("hu.belvator.rustproba.LoginActivity", app.getPackageManager()
                .getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
    }
}
