/*
 * Adapts a dialog button click into a call to a static SettingsPageInteractor handler, passing
 * along the stored Function0, the dialog and the clicked button index.
 */
package fi.selbenix.maggio.library.ui;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function0;

public final class LaunchActivity$$ExternalSyntheticLambda0 implements DialogInterface.OnClickListener {
    public final int $r8$classId;
    public final Object f$0;

    public LaunchActivity$$ExternalSyntheticLambda0(int i, Object obj) {
        this.$r8$classId = i;
        this.f$0 = obj;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Every class id falls to the default branch, so the id never changes behaviour; f$0 must
        // hold a Function0 or the cast throws ClassCastException.
        switch (this.$r8$classId) {
            default:
                SettingsPageInteractor.$r8$lambda$3skXkqATeEX_zrP_HJgXKqo3RrE((Function0) this.f$0, dialogInterface, i);
                return;
        }
    }
}
