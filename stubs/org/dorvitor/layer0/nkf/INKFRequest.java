// Stand-in for the host: a request that an endpoint builds and issues.
package org.dorvitor.layer0.nkf;

public interface INKFRequest extends INKFRequestReadOnly {
    void addArgument(String aName, String aIdentifier);

    void addArgumentByValue(String aName, Object aValue);

    void addArgumentFromResponse(String aName, INKFResponseReadOnly aResponse);

    void addPrimaryArgumentFromResponse(INKFResponseReadOnly aResponse);

    void setVerb(int aVerb);

    void setRepresentationClass(Class aClass);
}
