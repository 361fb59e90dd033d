// Stand-in for the host: the named fields of a request's headers or a response's user metadata.
package org.dorvitor.request;

public interface IRequestResponseFields {
    Object getValue(String aKey);

    int size();

    String getKey(int aIndex);

    Object getValue(int aIndex);
}
