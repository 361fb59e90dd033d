// Stand-in for the host: what an endpoint is handed for one request; it is also its own kernel context.
package org.dorvitor.container;

import java.text.MessageFormat;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.tools.EndpointMonitor;
import org.dorvitor.request.IRequest;
import org.dorvitor.request.IResponse;

public class RequestContext implements INKFRequestContext {
    private final Kernel mKernel;
    final Request mRequest;
    private final EndpointMonitor.RequestCapture mCapture;
    private Response mResponse;
    private long mDependencyExpiry = Long.MAX_VALUE;
    private int mDependencyCost;

    RequestContext(Kernel aKernel, Request aRequest, EndpointMonitor.RequestCapture aCapture) {
        mKernel = aKernel;
        mRequest = aRequest;
        mCapture = aCapture;
    }

    public Object source(String aIdentifier) throws NKFException {
        return source(aIdentifier, Object.class);
    }

    public Object source(String aIdentifier, Class aClass) throws NKFException {
        if (aIdentifier.startsWith("arg:")) {
            String name = aIdentifier.substring(4);
            Object value = mRequest.mArgumentValues.get(name);
            if (value == null) {
                String identifier = mRequest.getArgumentValue(name);
                if (identifier == null) {
                    throw new NKFException("no argument " + name + " in " + mRequest);
                }
                return source(identifier, aClass);
            }
            if (value instanceof INKFResponseReadOnly) {
                value = ((INKFResponseReadOnly) value).getRepresentation();
            }
            return aClass.isInstance(value) ? value : transrept(value, aClass);
        }
        INKFRequest request = createRequest(aIdentifier);
        request.setRepresentationClass(aClass);
        return issueRequest(request);
    }

    public void sink(String aIdentifier, Object aValue) throws NKFException {
        INKFRequest request = createRequest(aIdentifier);
        request.setVerb(2);
        request.addPrimaryArgumentFromResponse(new Response(aValue));
        issueRequest(request);
    }

    public INKFRequest createRequest(String aIdentifier) {
        return new Request(aIdentifier, mRequest.mScope);
    }

    public INKFRequest createRequestToEndpoint(String aEndpointId) {
        Request request = new Request(aEndpointId, mRequest.mScope);
        request.mDirect = mKernel.mEndpoints.get(aEndpointId);
        return request;
    }

    public Object issueRequest(INKFRequest aRequest) throws NKFException {
        return issueRequestForResponse(aRequest).getRepresentation();
    }

    public INKFResponseReadOnly issueRequestForResponse(INKFRequest aRequest) throws NKFException {
        Response response = mKernel.issue((Request) aRequest, new EndpointMonitor.RequestCapture((Request) aRequest, mCapture));
        mDependencyExpiry = Math.min(mDependencyExpiry, response.mExpiry);
        mDependencyCost += response.mTotalCost;
        return response;
    }

    public INKFResponse createResponseFrom(Object aRepresentation) {
        mResponse = aRepresentation instanceof Response ? new Response((Response) aRepresentation) : new Response(aRepresentation);
        return mResponse;
    }

    // the response set, or an empty one that expires at once; it expires no later than what it used
    Response getResponse() {
        if (mResponse == null) {
            createResponseFrom(null).setExpiry(0);
        }
        mResponse.mExpiry = Math.min(mResponse.mExpiry, mDependencyExpiry);
        mResponse.mTotalCost = mResponse.getLocalCost() + mDependencyCost;
        return mResponse;
    }

    public Object transrept(Object aRepresentation, Class aClass) throws NKFException {
        INKFRequest request = createRequest("var:dummy");
        request.setVerb(32);
        request.addPrimaryArgumentFromResponse(new Response(aRepresentation));
        request.setRepresentationClass(aClass);
        return issueRequest(request);
    }

    public INKFRequestReadOnly getThisRequest() {
        return mRequest;
    }

    public INKFRequestContext getKernelContext() {
        return this;
    }

    public Kernel getKernel() {
        return mKernel;
    }

    public IRequest getThisKernelRequest() {
        return mRequest;
    }

    public INKFResponseReadOnly wrapKernelResponse(IResponse aResponse) {
        return (INKFResponseReadOnly) aResponse;
    }

    public String formatMessage(String aKey, Object[] aArguments) {
        return MessageFormat.format(mKernel.mMessages.getProperty(aKey), aArguments);
    }

    public NKFException createFormattedException(String aId, String aKey, String aLocation, Throwable aCause, Object[] aArguments) {
        return new NKFException(formatMessage(aKey, aArguments), aCause);
    }
}
