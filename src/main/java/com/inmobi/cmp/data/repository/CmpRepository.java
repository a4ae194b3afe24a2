package com.inmobi.cmp.data.repository;

import hb.d_2;

/**
 * getCmpList returns Object; the caller decides the actual result type.
 */
public interface CmpRepository {

    public Object getCmpList(d_2 continuation);
}
