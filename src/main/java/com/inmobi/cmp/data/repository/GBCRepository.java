package com.inmobi.cmp.data.repository;

import hb.d_2;

/**
 * getGBCPurposes returns Object; the caller decides the actual result type.
 */
public interface GBCRepository {

    public Object getGBCPurposes(d_2 continuation);
}
