/*
 * Runnable carrying a MainActivity and a String; the int given to the constructor selects which of
 * four MainActivity static methods run() calls with both.
 */
package hu.belvator.rustproba;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda5 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ String f$1;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda5(MainActivity mainActivity, String str, int i) {
        this.$r8$classId = i;
        this.f$0 = mainActivity;
        this.f$1 = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Ids 0, 1 and 2 are explicit; any other id, such as 3 or -1, reaches the fourth method.
        switch (this.$r8$classId) {
            case 0:
                MainActivity.$r8$lambda$2DvGE5fqUotrkLh08BM2NxI_UfA(this.f$0, this.f$1);
                return;
            case 1:
                MainActivity.$r8$lambda$FXa7yHTYVAeGzxdj6iGI04oqPF8(this.f$0, this.f$1);
                return;
            case 2:
                MainActivity.$r8$lambda$sIgXYDfqVLeLYn6pscMEG2bfCic(this.f$0, this.f$1);
                return;
            default:
                MainActivity.$r8$lambda$hElFnAWMW4rbf6OeFHo38Ti_XE4(this.f$0, this.f$1);
                return;
        }
    }
}
