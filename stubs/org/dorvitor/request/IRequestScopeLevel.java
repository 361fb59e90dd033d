// Stand-in for the host: one level of a request's scope, a space above its parent level.
package org.dorvitor.request;

import org.dorvitor.urii.ISpace;

public interface IRequestScopeLevel {
    ISpace getSpace();

    IRequestScopeLevel getParent();

    int getDepth();
}
