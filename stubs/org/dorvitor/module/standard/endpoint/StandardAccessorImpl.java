// Stand-in for the host: the base of an endpoint; the kernel hands it each request it resolves to.
package org.dorvitor.module.standard.endpoint;

import org.dorvitor.container.IKernel;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.urii.IEndpoint;

public abstract class StandardAccessorImpl implements IEndpoint {
    private IKernel mKernel;

    // The stand-in kernel keeps no declarations: it serves one request at a time per exchange.
    protected void declareThreadSafe() {
    }

    protected void declareDescription(String aDescription) {
    }

    public abstract void onSource(INKFRequestContext aContext) throws Exception;

    public IKernel getKernel() {
        return mKernel;
    }

    public void setKernel(IKernel aKernel) {
        mKernel = aKernel;
    }
}
