package hu.belvator.rustproba;

import android.content.Context;

public final /* synthetic */ class PushNative$$ExternalSyntheticLambda0 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Context f$0;

    public /* synthetic */ PushNative$$ExternalSyntheticLambda0(Context context, int i) {
        this.$r8$classId = i;
        this.f$0 = context;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // $r8$classId picks the static method to run with f$0; only id 0 is constructed.
        int i = this.$r8$classId;
        Context context = this.f$0;
        switch (i) {
            case 0:
                PushNative.lambda$onStart$0(context);
                return;
        }
    }
}
