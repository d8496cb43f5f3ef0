/*
 * Runs one no-argument call chosen by kind: 1 fetches an AnalyticsEventStore user token, 2
 * completes a CompletionListener, and 3 refreshes a SlotAdManager.
 */
package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;

public final class MainThreadTask
  implements Runnable
{
  private final int kind;
  private final Object target;
  
  public MainThreadTask(int kind, Object target)
  {
    this.kind = kind;
    this.target = target;
  }
  
  public final void run()
  {
    switch (this.kind)
    {
    case 1: 
      ((AnalyticsEventStore)this.target).fetchUserToken();
      return;
    case 2: 
      ((AnalyticsEventStore.CompletionListener)this.target).onComplete();
      return;
    case 3: 
      ((SlotAdManager)this.target).refresh();
      return;
    // Every unlisted kind, 0 included, lands here, so its target must be an
    // IAnalyticsUserTokenDownloader.
    default: 
      ((IAnalyticsUserTokenDownloader)this.target).fetchUserToken();
      return;
    }
  }
}
