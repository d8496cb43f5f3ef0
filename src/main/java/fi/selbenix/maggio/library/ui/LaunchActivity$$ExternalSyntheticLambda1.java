/*
 * Adapts a dialog cancel event into a call to a static SettingsPageInteractor handler, passing
 * along the stored Function0 and the cancelled dialog.
 */
package fi.selbenix.maggio.library.ui;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function0;

public final class LaunchActivity$$ExternalSyntheticLambda1 implements DialogInterface.OnCancelListener {
    public final int $r8$classId;
    public final Object f$0;

    public LaunchActivity$$ExternalSyntheticLambda1(int i, Object obj) {
        this.$r8$classId = i;
        this.f$0 = obj;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        // Every class id reaches the default branch, so only one handler is ever called; f$0 must
        // be a Function0, otherwise the cast throws ClassCastException.
        switch (this.$r8$classId) {
            default:
                SettingsPageInteractor.$r8$lambda$5YMKRjKpQkHd7pwFdwIJwaj5VN8((Function0) this.f$0, dialogInterface);
                return;
        }
    }
}
