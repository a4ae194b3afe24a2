package com.inmobi.cmp.data.network;

import hb.d_2;

/**
 * Both calls return Object, so callers must cast results themselves.
 */
public interface RequestApi {

    public Object get(String url, d_2 continuation);

    public Object getImage(String url, d_2 continuation);
}
