/*
 * Wraps a MainActivity and an Intent in a Runnable so the Intent can be handled later; the int
 * passed to the constructor selects which of six MainActivity static methods receives both values
 * when run() fires.
 */
package hu.belvator.rustproba;

import android.content.Intent;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda14 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ Intent f$1;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda14(MainActivity mainActivity, Intent intent, int i) {
        // The constructor's last argument becomes the selector, so one class serves all six
        // targets.
        this.$r8$classId = i;
        this.f$0 = mainActivity;
        this.f$1 = intent;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Ids 0 to 4 map to fixed targets; any other value, negatives included, reaches the
        // default branch.
        switch (this.$r8$classId) {
            case 0:
                MainActivity.$r8$lambda$Mv6hLOZnvtPR8rYZ4BW8Kqap7BM(this.f$0, this.f$1);
                return;
            case 1:
                MainActivity.$r8$lambda$qlZfGLK87ZPlWJ4yonv9dclvcbs(this.f$0, this.f$1);
                return;
            case 2:
                MainActivity.$r8$lambda$gWGisvfOq6oO6qVc19gIrUvlnUA(this.f$0, this.f$1);
                return;
            case 3:
                MainActivity.$r8$lambda$xcDH8x6mvR7CDDTh957YJhv0_Cs(this.f$0, this.f$1);
                return;
            case 4:
                MainActivity.$r8$lambda$y6v8c1JXeeUrtXIRxTt6hhvjHP8(this.f$0, this.f$1);
                return;
            default:
                MainActivity.$r8$lambda$Fmy_Aq4HHPBJBY9zkrzwxsal_xo(this.f$0, this.f$1);
                return;
        }
    }
}
