/*
 * Supplies the GVL for a requested version number, resumed through a Continuation.
 */
package com.inmobi.cmp.data.repository;

import kotlin.coroutines.Continuation;

public interface GvlRepository {

    public Object getGvl(int version, Continuation continuation);
}
