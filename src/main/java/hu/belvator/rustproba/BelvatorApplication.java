package hu.belvator.rustproba;

import android.app.Application;
import android.content.Context;

/** Alkalmazás-gyökér: induláskor telepíti a CrashHook-ot. */
public class BelvatorApplication extends Application {
    /** Az alkalmazás kontextusa. */
    static volatile Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // The context is stored before CrashHook is installed, so it is already set by then.
        context = this;
        CrashHook.install(this);
    }
}
