// Stand-in for the host: a tree of named values, here the fields of an HTTP request.
package org.dorvitor.layer0.representation;

public interface IHDSNode {
    Object getFirstValue(String aName);
}
