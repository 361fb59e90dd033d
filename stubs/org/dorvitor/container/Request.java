// Stand-in for the host: a request, with its arguments, headers, scope and the values its resolution sets.
package org.dorvitor.container;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.module.standard.StandardSpace;
import org.dorvitor.request.IRequest;
import org.dorvitor.request.IRequestResponseFields;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.scheduler.TraceDebugCapture;
import org.dorvitor.urii.IIdentifier;
import org.dorvitor.util.SynchronousRequestee;

public class Request implements IRequest, INKFRequest {
    private static final SynchronousRequestee REQUESTOR = new SynchronousRequestee();
    final String mIdentifier;
    final IRequestScopeLevel mScope;
    final Map<String, String> mArguments = new LinkedHashMap<>();
    final Map<String, Object> mArgumentValues = new HashMap<>();
    final Fields mHeaders = new Fields();
    // value 0: the primary response of a sink or transrept; value 1: the identifier it resolved to
    final Object[] mValues = new Object[2];
    int mVerb = 1;
    Class mClass = Object.class;
    Map<String, String> mPreset = Map.of();
    StandardSpace.Entry mDirect;
    TraceDebugCapture mDebug;
    int mUnresolvedScope;

    Request(String aIdentifier, IRequestScopeLevel aScope) {
        mIdentifier = aIdentifier;
        mScope = aScope;
    }

    public Request copy(IRequestScopeLevel aScope, TraceDebugCapture aDebug) {
        Request copy = new Request(mIdentifier, aScope);
        copy.mArguments.putAll(mArguments);
        copy.mArgumentValues.putAll(mArgumentValues);
        copy.mHeaders.putAll(mHeaders);
        copy.mValues[0] = mValues[0];
        copy.mVerb = mVerb;
        copy.mClass = mClass;
        copy.mDirect = mDirect;
        copy.mDebug = aDebug;
        return copy;
    }

    String cacheKey() {
        return mVerb == 1 && mArgumentValues.isEmpty() ? this + " " + mClass.getName() : null;
    }

    public void setHeader(String aName, Object aValue) {
        mHeaders.put(aName, aValue);
    }

    public IRequestResponseFields getHeaders() {
        return mHeaders;
    }

    public IIdentifier getIdentifier() {
        return new Identifier(toString());
    }

    public int getVerb() {
        return mVerb;
    }

    public IRequestScopeLevel getRequestScope() {
        return mScope;
    }

    public Object getRequestor() {
        return REQUESTOR;
    }

    public int getPriority() {
        return 1;
    }

    public Class getRepresentationClass() {
        return mClass;
    }

    public Object getValue(int aIndex) {
        return mValues[aIndex];
    }

    public Object[] getValues() {
        return mValues;
    }

    public String getArgumentValue(String aName) {
        String value = mArguments.get(aName);
        return value != null ? value : mPreset.get(aName);
    }

    public boolean argumentExists(String aName) {
        return getArgumentValue(aName) != null;
    }

    public void addArgument(String aName, String aIdentifier) {
        mArguments.put(aName, aIdentifier);
    }

    // a value argument's identifier is arg:NAME, which the endpoint that it is passed to resolves to the value
    public void addArgumentByValue(String aName, Object aValue) {
        mArguments.put(aName, "arg:" + aName);
        mArgumentValues.put(aName, aValue);
    }

    public void addArgumentFromResponse(String aName, INKFResponseReadOnly aResponse) {
        addArgumentByValue(aName, aResponse);
    }

    public void addPrimaryArgumentFromResponse(INKFResponseReadOnly aResponse) {
        mValues[0] = aResponse;
    }

    public void setVerb(int aVerb) {
        mVerb = aVerb;
    }

    public void setRepresentationClass(Class aClass) {
        mClass = aClass;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(mIdentifier);
        for (Map.Entry<String, String> e : mArguments.entrySet()) {
            sb.append(sb.length() == mIdentifier.length() ? '?' : '&').append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    record Identifier(String text) implements IIdentifier {
        public String toString() {
            return text;
        }
    }
}
