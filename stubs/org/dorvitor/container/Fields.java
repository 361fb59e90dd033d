// Stand-in for the host: named fields kept in the order they were set.
package org.dorvitor.container;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.dorvitor.request.IRequestResponseFields;

class Fields extends LinkedHashMap<String, Object> implements IRequestResponseFields {
    public Object getValue(String aKey) {
        return get(aKey);
    }

    public String getKey(int aIndex) {
        return new ArrayList<>(keySet()).get(aIndex);
    }

    public Object getValue(int aIndex) {
        return get(getKey(aIndex));
    }
}
