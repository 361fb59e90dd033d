// Stand-in for the host: a space of endpoints, each bound to an identifier pattern and verbs, importing another space.
package org.dorvitor.module.standard;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.scheduler.TraceDebugCapture;
import org.dorvitor.urii.ISpace;

public class StandardSpace implements ISpace {
    private final String mName;
    private final StandardSpace mImport;
    private final List<Entry> mEntries = new ArrayList<>();

    public StandardSpace(String aName, StandardSpace aImport) {
        mName = aName;
        mImport = aImport;
    }

    public StandardSpace getProtoSpace() {
        return null;
    }

    public void add(Entry aEntry) {
        mEntries.add(aEntry);
    }

    // tries this space's endpoints, then the space it imports; notes each step in aDebug when given
    public Entry resolve(String aIdentifier, int aVerb, TraceDebugCapture aDebug) {
        if (aDebug != null) {
            aDebug.note("space", mName);
        }
        for (Entry e : mEntries) {
            if ((e.mVerbs & aVerb) != 0 && aIdentifier.matches(e.mPattern)) {
                if (aDebug != null) {
                    aDebug.note("endpoint", e.mPattern);
                }
                return e;
            }
        }
        return mImport == null ? null : mImport.resolve(aIdentifier, aVerb, aDebug);
    }

    public String toString() {
        return mName;
    }

    public static class Entry {
        public final String mPattern;
        public final int mVerbs;
        public final StandardAccessorImpl mEndpoint;
        public final Map<String, String> mPreset;

        public Entry(String aPattern, int aVerbs, StandardAccessorImpl aEndpoint, Map<String, String> aPreset) {
            mPattern = aPattern;
            mVerbs = aVerbs;
            mEndpoint = aEndpoint;
            mPreset = aPreset;
        }
    }
}
