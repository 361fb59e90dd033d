// Stand-in for the host: the kernel's own metadata of a response.
package org.dorvitor.scheduler;

import org.dorvitor.request.IResponseMeta;

public interface IInternalResponseMeta extends IResponseMeta {
    long getExpiry();

    int getTotalCost();

    int getLocalCost();

    int getUnresolvedScope();
}
