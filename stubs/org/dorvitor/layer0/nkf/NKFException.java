// Stand-in for the host: the exception that requests fail with.
package org.dorvitor.layer0.nkf;

public class NKFException extends Exception {
    public NKFException(String aMessage) {
        super(aMessage);
    }

    public NKFException(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
    }
}
