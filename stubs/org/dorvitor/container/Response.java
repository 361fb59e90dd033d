// Stand-in for the host: a response, with its user metadata (mime type, headers), expiry and cost.
package org.dorvitor.container;

import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.request.IRequestResponseFields;
import org.dorvitor.request.IResponse;
import org.dorvitor.request.IResponseMeta;
import org.dorvitor.scheduler.IInternalResponseMeta;

public class Response implements IResponse, IInternalResponseMeta, INKFResponse {
    private final Object mRepresentation;
    private final Fields mUserMeta = new Fields();
    long mExpiry = Long.MAX_VALUE;
    int mTotalCost = 1;
    int mUnresolvedScope;

    public Response(Object aRepresentation) {
        mRepresentation = aRepresentation;
    }

    Response(Response aFrom) {
        this(aFrom.mRepresentation);
        mUserMeta.putAll(aFrom.mUserMeta);
        mExpiry = aFrom.mExpiry;
    }

    public Object getRepresentation() {
        return mRepresentation;
    }

    public IResponseMeta getMeta() {
        return this;
    }

    public IRequestResponseFields getUserMetaData() {
        return mUserMeta;
    }

    public long getExpiry() {
        return mExpiry;
    }

    public int getTotalCost() {
        return mTotalCost;
    }

    public int getLocalCost() {
        return 1;
    }

    public int getUnresolvedScope() {
        return mUnresolvedScope;
    }

    public void setExpiry(long aTime) {
        mExpiry = aTime;
    }

    public void setMimeType(String aMimeType) {
        mUserMeta.put("mime", aMimeType);
    }

    public void setHeader(String aName, Object aValue) {
        mUserMeta.put(aName, aValue);
    }

    public String getMimeType() {
        return (String) mUserMeta.get("mime");
    }

    boolean isExpired() {
        return mExpiry <= System.currentTimeMillis();
    }
}
