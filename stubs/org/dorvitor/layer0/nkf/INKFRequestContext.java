// Stand-in for the host: what an endpoint is handed for one request; it is its own kernel context.
package org.dorvitor.layer0.nkf;

import org.dorvitor.container.IKernel;
import org.dorvitor.request.IRequest;
import org.dorvitor.request.IResponse;

public interface INKFRequestContext {
    Object source(String aIdentifier) throws NKFException;

    Object source(String aIdentifier, Class aClass) throws NKFException;

    void sink(String aIdentifier, Object aValue) throws NKFException;

    INKFRequest createRequest(String aIdentifier);

    INKFRequest createRequestToEndpoint(String aEndpointId);

    Object issueRequest(INKFRequest aRequest) throws NKFException;

    INKFResponseReadOnly issueRequestForResponse(INKFRequest aRequest) throws NKFException;

    INKFResponse createResponseFrom(Object aRepresentation);

    Object transrept(Object aRepresentation, Class aClass) throws NKFException;

    INKFRequestReadOnly getThisRequest();

    INKFRequestContext getKernelContext();

    IKernel getKernel();

    IRequest getThisKernelRequest();

    INKFResponseReadOnly wrapKernelResponse(IResponse aResponse);

    String formatMessage(String aKey, Object[] aArguments);

    NKFException createFormattedException(String aId, String aKey, String aLocation, Throwable aCause, Object[] aArguments);
}
