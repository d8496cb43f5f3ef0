/*
 * One Function implementation that selects its behaviour from the $r8$classId given to its
 * constructor. Id 0 ignores its argument and returns the boxed result of
 * BooksGateway.hasBookLibraryController(). Ids 1 and 3 cast the argument to Throwable and pass it
 * to the named static method, and so does every id not listed. Id 2 casts it to AssetPack. An
 * argument of the wrong type for the chosen id fails with ClassCastException.
 */
package fi.selbenix.maggio.library.books;

import fi.selbenix.common.playservices.AppSetIdProvider;
import fi.selbenix.maggio.library.assetpacks.AssetPack;
import fi.selbenix.maggio.library.n3k.ConfigSelector;
import fi.selbenix.maggio.library.news.News3000LayoutViewProviderKt;
import fi.selbenix.maggio.library.notifications.FirebaseTokenUpdateListener;
import io.reactivex.functions.Function;

public final class BooksGateway$$ExternalSyntheticLambda0 implements Function {
    public final int $r8$classId;

    @Override // io.reactivex.functions.Function
    public final Object apply(Object obj) {
        switch (this.$r8$classId) {
            case 0:
                return Boolean.valueOf(BooksGateway.hasBookLibraryController());
            case 1:
                return AppSetIdProvider.$r8$lambda$R74SrbJfUHpvsu_vTpVF_x9M4UQ((Throwable) obj);
            case 2:
                return ConfigSelector.Companion.$r8$lambda$B2OP5IRIY5DOCVwB9zUKZW91AKw((AssetPack) obj);
            case 3:
                return News3000LayoutViewProviderKt.$r8$lambda$VxY6RR2gLjcBz_MLaw3L3iZF4t8((Throwable) obj);
            default:
                return FirebaseTokenUpdateListener.$r8$lambda$YnJGcrdBooLJpKkrpZ9uYEG5qHQ((Throwable) obj);
        }
    }

    public BooksGateway$$ExternalSyntheticLambda0(int i) {
        this.$r8$classId = i;
    }
}
