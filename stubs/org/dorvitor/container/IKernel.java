// Stand-in for the host: the kernel as its endpoints see it.
package org.dorvitor.container;

import java.util.Map;

import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.request.IRequest;

public interface IKernel {
    Object synchronousRequest(IRequest aRequest) throws NKFException;

    Map<String, ?> getRepresentationCache();

    ITimer getTimer();

    interface ITimer {
        long getRelativeTimeDivisor();
    }
}
