// Stand-in for the host: a request as the kernel holds it.
package org.dorvitor.request;

import org.dorvitor.urii.IIdentifier;

public interface IRequest {
    IRequestResponseFields getHeaders();

    IIdentifier getIdentifier();

    int getVerb();

    IRequestScopeLevel getRequestScope();

    Object getRequestor();

    int getPriority();

    Class getRepresentationClass();

    Object getValue(int aIndex);

    Object[] getValues();
}
