package fi.selbenix.ads;

import java.io.File;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The part of AdManager that the library's own views and slot ads use.
 */
public abstract class AdManagerInternal {

    /**
     * Implemented by AdManager, which AdOperations hands to every Ad it creates.
     */
    public abstract boolean copyMraid(String containerId, File containerDir);

    public abstract RichieMraidEventProcessor getEventProcessor();

    public abstract Executor getExecutor();

    public abstract void addErrorAnalyticsEvent(JSONArray namePath, JSONObject jsonParameters);

    public abstract void registerAdViewWithSlotAd(AdView adView, SlotAdFlight flight);

    public abstract boolean isDownloadingSlotAds();
}
