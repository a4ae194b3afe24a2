package com.inmobi.cmp.data.repository;

import hb.d_2;

/**
 * Both calls take a continuation and return Object for callers to cast.
 */
public interface PortalConfigRepository {

    public Object getPortalConfig(d_2 continuation);

    public Object getPublisherLogo(d_2 continuation);
}
