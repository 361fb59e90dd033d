// Stand-in for the host: while tracing is on, keeps a trace of each root request that matches.
package org.dorvitor.layer0.tools;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.dorvitor.request.IRequest;
import org.dorvitor.request.IResponse;
import org.dorvitor.urii.IEndpoint;

public class EndpointMonitor {
    public static final IEndpoint sInternalDependency = new IEndpoint() {
    };
    private final List<RequestTrace> mTraces = new CopyOnWriteArrayList<>();
    private volatile boolean mEnabled;
    private volatile String mMatch;

    public void enableTrace(boolean aEnabled) {
        mEnabled = aEnabled;
    }

    public boolean isTraceEnabled() {
        return mEnabled;
    }

    public void setRootTraceMatch(String aMatch) {
        mMatch = aMatch;
    }

    public String getRootTraceMatch() {
        return mMatch;
    }

    public RequestTrace[] getCapturedTraces() {
        return mTraces.toArray(new RequestTrace[0]);
    }

    public void clearCapturedTraces() {
        mTraces.clear();
    }

    public void removeCapturedTrace(IRequest aRootRequest) {
        mTraces.removeIf(t -> t.mRootRequest == aRootRequest);
    }

    // starts and lists the trace of a root request, or returns null when it is not traced
    public RequestTrace startTrace(IRequest aRootRequest, Object aTransport, Object aContext) {
        String match = mMatch;
        if (!mEnabled || (match != null && !match.isEmpty() && !Pattern.compile(match).matcher(aRootRequest.getIdentifier().toString()).find())) {
            return null;
        }
        RequestTrace trace = new RequestTrace(aRootRequest, aTransport, aContext);
        mTraces.add(trace);
        return trace;
    }

    public static class RequestTrace {
        private final long mStart = System.currentTimeMillis();
        private final IRequest mRootRequest;
        private final Object mTransport;
        private final Object mContext;
        private final RequestCapture mRoot;

        public RequestTrace(IRequest aRootRequest, Object aTransport, Object aContext) {
            mRootRequest = aRootRequest;
            mTransport = aTransport;
            mContext = aContext;
            mRoot = new RequestCapture(aRootRequest, new RequestCapture(null, null));
        }

        public RequestCapture getRoot() {
            return mRoot;
        }

        public long getStart() {
            return mStart;
        }

        public long getEnd() {
            return mRoot.mEnd;
        }

        public Object getTransport() {
            return mTransport;
        }

        public Object getTransportContext() {
            return mContext;
        }

        public IRequest getRootRequest() {
            return mRootRequest;
        }
    }

    // one request issued under a trace; a capture with no parent is not traced
    public static class RequestCapture {
        private final IRequest mRequestIn;
        private final RequestCapture mParent;
        private final List<RequestCapture> mSubRequests = new CopyOnWriteArrayList<>();
        private final long mStartNanos = System.nanoTime();
        private final long mStartMillis = System.currentTimeMillis();
        private IRequest mRequest;
        private IResponse mResponse;
        private IEndpoint mEndpoint;
        private boolean mExpired;
        private long mDuration;
        private long mEnd;

        public RequestCapture(IRequest aRequestIn, RequestCapture aParent) {
            mRequestIn = aRequestIn;
            mParent = aParent;
            if (aParent != null) {
                aParent.mSubRequests.add(this);
            }
        }

        public void finish(IRequest aRequest, IResponse aResponse, IEndpoint aEndpoint, boolean aExpired) {
            mRequest = aRequest;
            mEndpoint = aEndpoint;
            mExpired = aExpired;
            mDuration = System.nanoTime() - mStartNanos;
            mEnd = System.currentTimeMillis();
            mResponse = aResponse;
        }

        public IRequest getRequestIn() {
            return mRequestIn;
        }

        public IRequest getRequest() {
            return mRequest;
        }

        public IResponse getResponse() {
            return mResponse;
        }

        public IEndpoint getEndpoint() {
            return mEndpoint;
        }

        public RequestCapture getParent() {
            return mParent;
        }

        public List getSubRequests() {
            return mSubRequests;
        }

        public boolean isExpired() {
            return mExpired;
        }

        public long getDuration() {
            return mDuration;
        }

        public long getElapsed() {
            return mEnd - mStartMillis;
        }
    }
}
