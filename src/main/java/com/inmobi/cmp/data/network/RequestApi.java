/*
 * Coroutine-style fetches of a URL's content or an image, resolved through a Continuation.
 */
package com.inmobi.cmp.data.network;

import kotlin.coroutines.Continuation;

public interface RequestApi {

    public Object get(String url, Continuation continuation);

    public Object getImage(String url, Continuation continuation);
}
