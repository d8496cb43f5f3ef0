/*
 * Bundles five deferred actions into one Function0, picked by the integer passed to the
 * constructor, each using the two stored objects. Tag 0 copies an ad's MRAID assets. Tags 1 to 3
 * forward to helpers in AdDiskMapper, MraidManager and NativeImageLayer. Any other tag loads an
 * AdView's native config unless that view is disposed.
 */
package fi.selbenix.ads;

import java.io.File;
import java.util.HashMap;

import kotlin.jvm.functions.Function0;

public final class AdView$$ExternalSyntheticLambda0 implements Function0 {
    public final int $r8$classId;
    public final Object f$0;
    public final Object f$1;

    public AdView$$ExternalSyntheticLambda0(Object obj, int i, Object obj2) {
        this.$r8$classId = i;
        this.f$0 = obj;
        this.f$1 = obj2;
    }

    @Override
    public final Object invoke() {
        // Each case casts the stored objects to the types its tag expects, so a mismatched pair
        // fails with ClassCastException only when invoke runs.
        int i = this.$r8$classId;
        switch (i) {
            case 0: {
                AdManagerInternal adManager = (AdManagerInternal) this.f$0;
                Ad ad = (Ad) this.f$1;
                adManager.copyMraid(ad.getIdentifier(), ad.getContainerDir());
                return null;
            }
            case 1:
                return AdDiskMapper.$r8$lambda$vRtM5RrJkhFDLFOGzMQz07Bbv6w((HashMap) this.f$0, (File) this.f$1);
            case 2:
                return MraidManager.$r8$lambda$u46uC_yrvzz_ofjXQHDPN_oqQoI((MraidManager) this.f$0, (String) this.f$1);
            case 3:
                return NativeImageLayer.$r8$lambda$6Zgf5auAkLR_Bhm5aiyGw7yF2kE((NativeImageLayer) this.f$0, (String) this.f$1);
            default:
                return ((AdView) this.f$0).loadNativeAdConfigUnlessDisposed((Ad) this.f$1);
        }
    }
}
