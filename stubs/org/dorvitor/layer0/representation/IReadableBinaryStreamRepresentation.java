// Stand-in for the host: a binary stream representation that can be written more than once.
package org.dorvitor.layer0.representation;

public interface IReadableBinaryStreamRepresentation extends IBinaryStreamRepresentation {
}
