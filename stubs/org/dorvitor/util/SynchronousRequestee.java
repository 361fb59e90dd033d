// Stand-in for the host: the requestor of a request issued synchronously.
package org.dorvitor.util;

public class SynchronousRequestee {
}
