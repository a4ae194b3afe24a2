/*
 * Supplies the Google vendor list asynchronously through a Kotlin coroutine Continuation.
 */
package com.inmobi.cmp.data.repository;

import kotlin.coroutines.Continuation;

public interface GoogleVendorsRepository {

    public Object getGoogleVendorList(Continuation continuation);
}
