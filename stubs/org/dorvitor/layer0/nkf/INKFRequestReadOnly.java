// Stand-in for the host: the request that an endpoint is asked to serve.
package org.dorvitor.layer0.nkf;

public interface INKFRequestReadOnly {
    String getArgumentValue(String aName);

    boolean argumentExists(String aName);

    Class getRepresentationClass();
}
