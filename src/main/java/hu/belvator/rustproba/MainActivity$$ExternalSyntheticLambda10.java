/*
 * Defers a call on a MainActivity with one int argument as a Runnable; the id given at
 * construction picks which of two MainActivity static methods run() forwards both captured values
 * to.
 */
package hu.belvator.rustproba;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda10 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ int f$1;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda10(MainActivity mainActivity, int i, int i2) {
        this.$r8$classId = i2;
        this.f$0 = mainActivity;
        this.f$1 = i;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Id 0 selects the first target; every other id, not only 1, falls through to the second.
        switch (this.$r8$classId) {
            case 0:
                MainActivity.$r8$lambda$7tWywslfv4j7bpPf8VMpLP1jhsY(this.f$0, this.f$1);
                return;
            default:
                MainActivity.$r8$lambda$OAI_iZz_bbpeFxDbzEOXMu4Vzvs(this.f$0, this.f$1);
                return;
        }
    }
}
