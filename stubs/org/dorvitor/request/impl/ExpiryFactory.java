// Stand-in for the host: shows an expiry time.
package org.dorvitor.request.impl;

import java.util.Date;

public class ExpiryFactory {
    public static String toString(long aExpiry) {
        if (aExpiry == Long.MAX_VALUE) {
            return "NEVER";
        }
        return aExpiry <= System.currentTimeMillis() ? "EXPIRED" : new Date(aExpiry).toString();
    }
}
