// Stand-in for the host: one level of a request's scope.
package org.dorvitor.container;

import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.urii.ISpace;

class ScopeLevel implements IRequestScopeLevel {
    private final ISpace mSpace;
    private final IRequestScopeLevel mParent;

    ScopeLevel(ISpace aSpace, IRequestScopeLevel aParent) {
        mSpace = aSpace;
        mParent = aParent;
    }

    public ISpace getSpace() {
        return mSpace;
    }

    public IRequestScopeLevel getParent() {
        return mParent;
    }

    public int getDepth() {
        return mParent == null ? 1 : mParent.getDepth() + 1;
    }
}
