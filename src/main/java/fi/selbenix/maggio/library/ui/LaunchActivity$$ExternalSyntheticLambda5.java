/*
 * Acts as a Kotlin one-argument function that forwards its argument and the stored
 * NavigationSource to a static LibraryActivity method and returns that method's result.
 */
package fi.selbenix.maggio.library.ui;

import fi.selbenix.maggio.library.util.UniversalLinkParserResult;

import kotlin.jvm.functions.Function1;

public final class LaunchActivity$$ExternalSyntheticLambda5 implements Function1 {
    public final int $r8$classId;
    public final Object f$0;

    public LaunchActivity$$ExternalSyntheticLambda5(int i, Object obj) {
        this.$r8$classId = i;
        this.f$0 = obj;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // Any id takes the default branch; f$0 must be a NavigationSource and the argument a
        // SectionFrontUrl, or the casts throw ClassCastException.
        switch (this.$r8$classId) {
            default:
                return LibraryActivity.$r8$lambda$TX1HJirlKQoNiThkF9LOiSyzPY4((NavigationSource) this.f$0, (UniversalLinkParserResult.SectionFrontUrl) obj);
        }
    }
}
