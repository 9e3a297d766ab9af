/*
 * Dialog click listener for MainActivity; onClick passes the dialog and the clicked button index
 * unchanged to one of two MainActivity static methods, chosen by the id fixed at construction.
 */
package hu.belvator.rustproba;

import android.content.DialogInterface;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda25 implements DialogInterface.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ MainActivity f$0;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda25(MainActivity mainActivity, int i) {
        this.$r8$classId = i;
        this.f$0 = mainActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Only id 0 picks the first handler; any other id uses the second.
        switch (this.$r8$classId) {
            case 0:
                MainActivity.$r8$lambda$RAC17h5HLh_ixzMFSjbBe8lzfJ4(this.f$0, dialogInterface, i);
                return;
            default:
                MainActivity.$r8$lambda$Ee8Sb_4dBX3FLhvEfl9Bh6IDs_w(this.f$0, dialogInterface, i);
                return;
        }
    }
}
