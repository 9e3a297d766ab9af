/*
 * Runnable that holds only a MainActivity and, when run, calls one of nine MainActivity static
 * methods with it, chosen by the int passed at construction. It lets many parameterless actions on
 * the activity be posted through a single class.
 */
package hu.belvator.rustproba;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda6 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ MainActivity f$0;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda6(MainActivity mainActivity, int i) {
        // The id is final, so it is fixed for the object's life; running a different action needs
        // a new instance.
        this.$r8$classId = i;
        this.f$0 = mainActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Ids 0 through 7 each name one method; 8 and every value outside 0 to 7 go to the ninth.
        switch (this.$r8$classId) {
            case 0:
                MainActivity.$r8$lambda$E1T9veNUW2KbpaTE306F4DsZ07s(this.f$0);
                return;
            case 1:
                MainActivity.$r8$lambda$_4O0gwc_kKXLQXzs8IwSqFKUeSM(this.f$0);
                return;
            case 2:
                MainActivity.$r8$lambda$5bqVUXOJ7zcYxLPtxXD5xqafx38(this.f$0);
                return;
            case 3:
                MainActivity.$r8$lambda$vD81YzpFyWXpgEL_Q5sakZAZElI(this.f$0);
                return;
            case 4:
                MainActivity.$r8$lambda$ZD6FW4jSEbdVV62SPaU0afsS2B0(this.f$0);
                return;
            case 5:
                MainActivity.$r8$lambda$IFaMYhuvBlwZxntLGy7iJUnLypo(this.f$0);
                return;
            case 6:
                MainActivity.$r8$lambda$TBgPp7qI4o6C1_3MgHL8OXb9iBk(this.f$0);
                return;
            case 7:
                MainActivity.$r8$lambda$nAaGlUArHhMjiYsKioXS2VBTJeI(this.f$0);
                return;
            default:
                MainActivity.$r8$lambda$nMhPygL4lMNsuadDXF_e4CpI7jU(this.f$0);
                return;
        }
    }
}
