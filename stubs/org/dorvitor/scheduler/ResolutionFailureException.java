// Stand-in for the host: the cause of a request that resolved nowhere.
package org.dorvitor.scheduler;

import org.dorvitor.request.IRequest;

public class ResolutionFailureException extends Exception {
    private final transient IRequest mRequest;

    public ResolutionFailureException(IRequest aRequest) {
        super("no endpoint for " + aRequest.getIdentifier());
        mRequest = aRequest;
    }

    public IRequest getRequest() {
        return mRequest;
    }
}
