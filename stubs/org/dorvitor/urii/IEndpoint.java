// Stand-in for the host: anything a request can resolve to.
package org.dorvitor.urii;

public interface IEndpoint {
}
