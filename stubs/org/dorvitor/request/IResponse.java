// Stand-in for the host: a response as the kernel holds it.
package org.dorvitor.request;

public interface IResponse {
    Object getRepresentation();

    IResponseMeta getMeta();
}
