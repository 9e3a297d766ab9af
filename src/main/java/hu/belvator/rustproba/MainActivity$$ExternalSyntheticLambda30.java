/*
 * Defers a call on a MainActivity with one boolean; the constructor's int picks which of two
 * MainActivity static methods run() forwards them to.
 */
package hu.belvator.rustproba;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda30 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ boolean f$1;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda30(MainActivity mainActivity, boolean z, int i) {
        this.$r8$classId = i;
        this.f$0 = mainActivity;
        this.f$1 = z;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Id 0 chooses the first method; all other ids fall to the default.
        switch (this.$r8$classId) {
            case 0:
                MainActivity.$r8$lambda$L465plfU5gsEYNJVOhpp6zGw25o(this.f$0, this.f$1);
                return;
            default:
                MainActivity.$r8$lambda$EuBLPXQKRXumfITCbPdKvubWdYE(this.f$0, this.f$1);
                return;
        }
    }
}
