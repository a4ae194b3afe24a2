/*
 * Supplies the GBC purposes asynchronously through a Kotlin coroutine Continuation.
 */
package com.inmobi.cmp.data.repository;

import kotlin.coroutines.Continuation;

public interface GBCRepository {

    public Object getGBCPurposes(Continuation continuation);
}
