package com.inmobi.cmp.data.repository;

import hb.d_2;

/**
 * getGoogleVendorList returns Object; the caller decides the actual result type.
 */
public interface GoogleVendorsRepository {

    public Object getGoogleVendorList(d_2 continuation);
}
