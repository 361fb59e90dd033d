// Stand-in for the host: a binary stream representation held in a byte array.
package org.dorvitor.layer0.representation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ByteArrayRepresentation implements IReadableBinaryStreamRepresentation {
    private final byte[] mBytes;

    public ByteArrayRepresentation(byte[] aBytes) {
        mBytes = aBytes;
    }

    public ByteArrayRepresentation(ByteArrayOutputStream aStream) {
        this(aStream.toByteArray());
    }

    public void write(OutputStream aStream) throws IOException {
        aStream.write(mBytes);
    }
}
