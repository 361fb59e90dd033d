// Stand-in for the host: the response that an endpoint sets.
package org.dorvitor.layer0.nkf;

public interface INKFResponse extends INKFResponseReadOnly {
    void setExpiry(long aTime);

    void setMimeType(String aMimeType);

    void setHeader(String aName, Object aValue);
}
