/*
 * Two coroutine-style makeMemory variants, taking a Continuation and returning Object, fed by a
 * download request or a URL string.
 */
package fi.selbenix.common.coroutines;

import fi.selbenix.common.rx.URLDownloadRequest;

import kotlin.coroutines.Continuation;

public interface UrlAsyncFactoryInterface {
    Object makeMemory(URLDownloadRequest request, Continuation cont);
    Object makeMemory(String url, Continuation cont);
}
