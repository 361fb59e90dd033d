// Stand-in for the host: hands out the installed endpoint monitor.
package org.dorvitor.layer0.util;

import org.dorvitor.layer0.tools.EndpointMonitor;

public class Layer0Factory {
    private static EndpointMonitor sMonitor = new EndpointMonitor();

    public static EndpointMonitor getMonitorInstance() {
        return sMonitor;
    }
}
