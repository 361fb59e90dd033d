// Stand-in for the host: a response as its issuer reads it.
package org.dorvitor.layer0.nkf;

public interface INKFResponseReadOnly {
    Object getRepresentation();

    String getMimeType();
}
