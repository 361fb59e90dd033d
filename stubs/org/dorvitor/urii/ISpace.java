// Stand-in for the host: an address space of endpoints.
package org.dorvitor.urii;

public interface ISpace {
}
