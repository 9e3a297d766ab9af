/*
 * Casts its input to String and returns the result of one of two MainActivity static methods,
 * chosen by the constructor's id.
 */
package hu.belvator.rustproba;

import java.util.function.Function;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda38 implements Function {
    public final /* synthetic */ int $r8$classId;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda38(int i) {
        this.$r8$classId = i;
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        switch (this.$r8$classId) {
            case 0:
                // A non-String argument makes the cast throw ClassCastException before any method
                // is reached.
                return MainActivity.$r8$lambda$BGsUn2A6nuNSdBFKoEkspQLuZ9M((String) obj);
            default:
                return MainActivity.$r8$lambda$cvGtaYSDH9o0xw6_sJpaXiyLWsw((String) obj);
        }
    }
}
