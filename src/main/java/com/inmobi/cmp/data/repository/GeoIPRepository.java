package com.inmobi.cmp.data.repository;

import hb.d_2;

/**
 * getGeoIP returns Object; the caller decides the actual result type.
 */
public interface GeoIPRepository {

    public Object getGeoIP(d_2 continuation);
}
