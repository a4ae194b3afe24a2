/*
 * Supplies geo-IP data asynchronously through a Kotlin coroutine Continuation.
 */
package com.inmobi.cmp.data.repository;

import kotlin.coroutines.Continuation;

public interface GeoIPRepository {

    public Object getGeoIP(Continuation continuation);
}
