package net.posprinter;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * The common part of the printers: the connection they send through and the charset of their text
 */
public abstract class PrinterBase {

    // GBK, so that Chinese text can be printed
    public static final String CHARSET = "GBK";

    protected final IDeviceConnection connection;

    public PrinterBase(IDeviceConnection connection) {
        this.connection = connection;
    }

    protected byte[] toBytes(String text) {
        try {
            return text.getBytes(CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    protected void writeTo(ByteArrayOutputStream outputStream, byte[] data) {
        outputStream.write(data, 0, data.length);
    }

    public PrinterBase sendData(byte[] data) {
        connection.sendData(data);
        return this;
    }

    public PrinterBase sendData(List<byte[]> dataList) {
        connection.sendData(dataList);
        return this;
    }

    protected abstract void resetPrinter();
}
