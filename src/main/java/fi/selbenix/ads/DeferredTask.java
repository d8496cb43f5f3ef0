/*
 * Packages a deferred call as a Runnable. Kind 1 asks an AnalyticsEventStore for a user token for
 * an event id. Any other kind tells a SlotAdManager that the flight for an ad in a named slot is
 * invalidated.
 */
package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;

public final class DeferredTask
  implements Runnable
{
  private final int kind;
  private final Object target;
  private final String text;
  private final Object argument;
  
  public DeferredTask(AnalyticsEventStore eventStore, String eventId, IAnalyticsUserTokenDownloader.TokenListener listener)
  {
    this.kind = 1;
    this.target = eventStore;
    this.text = eventId;
    this.argument = listener;
  }
  
  /**
   * Callers must pair kind with matching types. For any kind other than 1, target must be a
   * SlotAdManager and argument an Ad, or run throws ClassCastException.
   */
  public DeferredTask(Object target, Object argument, String text, int kind)
  {
    this.kind = kind;
    this.target = target;
    this.argument = argument;
    this.text = text;
  }
  
  public final void run()
  {
    switch (this.kind)
    {
    case 1: 
      {
        IAnalyticsUserTokenDownloader.TokenListener tokenListener = (IAnalyticsUserTokenDownloader.TokenListener)this.argument;
        AnalyticsEventStore analyticsEventStore = (AnalyticsEventStore)this.target;
        String eventId = this.text;
        analyticsEventStore.requestUserToken(eventId, tokenListener);
        return;
      }
    default: 
      {
        SlotAdManager slotAdManager = (SlotAdManager)this.target;
        String slotName = this.text;
        Ad ad = (Ad)this.argument;
        slotAdManager.onFlightInvalidated(ad, slotName);
        return;
      }
    }
  }
}
