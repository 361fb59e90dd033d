// Stand-in for the host: a response's metadata.
package org.dorvitor.request;

public interface IResponseMeta {
    IRequestResponseFields getUserMetaData();
}
