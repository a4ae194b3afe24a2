/*
 * Supplies the CMP list asynchronously through a Kotlin coroutine Continuation.
 */
package com.inmobi.cmp.data.repository;

import kotlin.coroutines.Continuation;

public interface CmpRepository {

    public Object getCmpList(Continuation continuation);
}
