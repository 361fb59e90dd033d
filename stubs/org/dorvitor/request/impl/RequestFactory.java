// Stand-in for the host: names verbs and copies requests, also as resolve requests that only resolve.
package org.dorvitor.request.impl;

import org.dorvitor.container.Request;
import org.dorvitor.request.IRequest;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.scheduler.TraceDebugCapture;

public class RequestFactory {
    public static String verbString(int aVerb) {
        switch (aVerb) {
            case 1:
                return "SOURCE";
            case 2:
                return "SINK";
            case 32:
                return "TRANSREPT";
            default:
                return Integer.toString(aVerb);
        }
    }

    public static IRequest cloneWithScope(IRequest aRequest, IRequestScopeLevel aScope) {
        return ((Request) aRequest).copy(aScope, null);
    }

    public static IRequest createResolveRequest(IRequest aRequest, Object aUnused, TraceDebugCapture aCapture, IRequest aParent,
            Object aUnused2) {
        return ((Request) aRequest).copy(aRequest.getRequestScope(), aCapture);
    }
}
