/*
 * Carries a port operation's code and message, plus a length and any data read.
 */
package net.posprinter.result;

/**
 * The result of a port operation: its code, a message and the data read
 */
public class PortResult {
    private final PortResultCode code;
    private final String message;
    private final int length;
    private byte[] data = new byte[0];

    public PortResult(PortResultCode code, String message, int length) {
        this.code = code;
        this.message = message;
        this.length = length;
    }

    /**
     * Length is taken from data.length here; the int constructor leaves data an empty array, never
     * null.
     */
    public PortResult(PortResultCode code, String message, byte[] data) {
        this(code, message, data.length);
        this.data = data;
    }

    public PortResultCode getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public byte[] getData() {
        return data;
    }
}
