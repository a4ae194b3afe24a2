/*
 * Supplies the portal config and the publisher logo, each asynchronously through a Continuation.
 */
package com.inmobi.cmp.data.repository;

import kotlin.coroutines.Continuation;

public interface PortalConfigRepository {

    public Object getPortalConfig(Continuation continuation);

    public Object getPublisherLogo(Continuation continuation);
}
