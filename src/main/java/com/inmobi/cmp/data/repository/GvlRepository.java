package com.inmobi.cmp.data.repository;

import hb.d_2;

public interface GvlRepository {

    /**
     * The version is passed through as given; no range is enforced here.
     */
    public Object getGvl(int version, d_2 continuation);
}
