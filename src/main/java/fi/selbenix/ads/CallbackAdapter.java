/*
 * Forwards a JavaScript message to an MraidWebViewWrapper target, or an ad selector load
 * completion to a SlotAdManager target, through one untyped field.
 */
package fi.selbenix.ads;

import fi.selbenix.common.webview.WebViewWrapper;

public final class CallbackAdapter
  implements SlotAdFiles.AdSelectorLoadCompletion, WebViewWrapper.JavascriptInterface
{
  private final Object target;
  
  public CallbackAdapter(Object target)
  {
    this.target = target;
  }
  
  public final void messageReceived(String name, String param1, String param2)
  {
    // Each instance serves only the callback that matches its target's type, because the other
    // cast fails at run time.
    MraidWebViewWrapper mraidWebViewWrapper = (MraidWebViewWrapper)this.target;
    mraidWebViewWrapper.onJavascriptMessage(name, param1, param2);
  }
  
  public final void onComplete(String param1, String param2)
  {
    SlotAdManager slotAdManager = (SlotAdManager)this.target;
    slotAdManager.onAdSelectorLoaded(param1, param2);
  }
}
