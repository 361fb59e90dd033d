// Stand-in for the host: a resource identifier; toString shows it.
package org.dorvitor.urii;

public interface IIdentifier {
}
