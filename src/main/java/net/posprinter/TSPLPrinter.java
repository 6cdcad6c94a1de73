/*
 * Builds TSPL label-printer commands as text in an in-memory buffer and sends them over the device
 * connection. Each command method writes a keyword followed by a space, then comma-terminated
 * parameters, and ends with a CRLF-terminated last value; only that last write sends the buffer
 * through sendData and clears it, so each command goes out as one chunk once it is complete.
 * Bitmap methods scale and encode an image and append the raw bytes before the closing CRLF.
 * printWithResponse switches on batch responses tagged with an id taken from the clock, then polls
 * the connection on a background thread, collecting reply text in responseBuffer until a matching
 * "{code,id}" arrives or the timeout passes. Status and model queries send an empty packet and
 * hand whatever is read back to a callback.
 */
package net.posprinter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import net.posprinter.utils.BitmapEncoder;
import net.posprinter.utils.BitmapUtils;
import net.posprinter.utils.PacketLogger;
import net.posprinter.model.AlgorithmType;
import net.posprinter.posprinterface.IStatusCallback;
import net.posprinter.posprinterface.IStrCallback;

public class TSPLPrinter extends PrinterBase {

    // 指令数据暂存
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // 响应暂存
    private final StringBuilder responseBuffer = new StringBuilder();

    public TSPLPrinter(IDeviceConnection connection) {
        super(connection);
    }

    /**
     * 解析回复数据
     *
     * @param str 响应字符串
     * @param from 响应数据起始ID
     * @param count 响应数据数量
     * @return 未找到回复返回-1，找到回复返回对应的处理结果
     */
    private int parseResponse(String str, int from, int count) {
        // Anything before the first '{' is ignored.
        int i = str.indexOf('{'); // {0,3}
        if (i < 0) {
            return -1;
        }
        // Drops the '{' and the last character, which findResponse guarantees is '}'. Example:
        // "{0,3}" gives "0,3", so code is 0 and id is 3.
        str = str.substring(i + 1, str.length() - 1);
        String[] parts = str.split(",");
        if (parts.length < 2) {
            return -1; // length fail;
        }
        // A field that is not a number throws NumberFormatException, which nothing in this class
        // catches.
        int code = Integer.parseInt(parts[0].trim());
        int id = Integer.parseInt(parts[1]);
        // The accepted ids run from from to from + count, both ends included.
        if (id >= from && id <= from + count) {
            return code;
        } else {
            return -1;
        }
    }

    /**
     * 查找打印响应
     *
     * @param str 响应字符串
     * @param from 响应数据起始ID
     * @param count 响应数据数量
     * @return 未找到回复返回-1，找到回复返回对应的处理结果
     */
    private int findResponse(String str, int from, int count) {
        // Clearing before appending keeps the pending text bounded at about 128 characters plus
        // one read.
        if (responseBuffer.length() > 128) {
            responseBuffer.delete(0, responseBuffer.length());
        }
        responseBuffer.append(str);
        // 以完整指令为单位解析
        int endIndex;
        // Each pass takes text up to and including the next '}' and removes it, so a partial reply
        // stays for the next read. A '}' at position 0 ends the loop without being consumed; it is
        // only dropped when the buffer passes 128 characters.
        while ((endIndex = responseBuffer.toString().indexOf('}')) > 0) {
            endIndex++;
            String temp = responseBuffer.substring(0, endIndex);
            responseBuffer.delete(0, endIndex);
            int result = parseResponse(temp, from, count);
            // Returns on the first matching group, leaving any later groups in the buffer.
            if (result >= 0) {
                return result;
            }
        }
        return -1;
    }

    private void flushBuffer() {
        sendData(buffer.toByteArray());
        resetBuffer();
    }

    /**
     * The trailing comma separates this value from the next parameter; the command is not sent
     * yet.
     */
    protected void writeParam(int ele) {
        writeTo(buffer, toBytes(ele + ","));
    }

    protected void writeStringParam(String ele) {
        writeTo(buffer, toBytes(ele + ","));
    }

    /**
     * The CRLF ends the command, and flushing here is what sends every parameter written since
     * writeCommand.
     */
    protected void writeIntLine(int ele) {
        writeTo(buffer, toBytes(ele + "\r\n"));
        flushBuffer();
    }

    protected void writeStringLine(String ele) {
        writeTo(buffer, toBytes(ele + "\r\n"));
        flushBuffer();
    }

    /**
     * The trailing space separates the keyword from its first parameter.
     */
    protected void writeCommand(String ele) {
        writeTo(buffer, toBytes(ele + " "));
    }

    protected void writeBytes(byte[] data) {
        writeTo(buffer, data);
    }

    protected void resetBuffer() {
        buffer.reset();
    }

    public TSPLPrinter sizeInch(double width, double height) {
        writeCommand("SIZE");
        writeStringParam(String.valueOf(width));
        writeStringLine(String.valueOf(height));
        return this;
    }

    public TSPLPrinter sizeMm(double width, double height) {
        writeCommand("SIZE");
        writeStringParam(width + "");
        writeStringLine(height + "");
        return this;
    }

    public TSPLPrinter gapInch(double m, double n) {
        writeCommand("GAP");
        writeStringParam(String.valueOf(m));
        writeStringLine(String.valueOf(n));
        return this;
    }

    public TSPLPrinter gapMm(double m, double n) {
        writeCommand("GAP");
        writeStringParam(m + "");
        writeStringLine(n + "");
        return this;
    }

    public TSPLPrinter speed(double speed) {
        writeCommand("SPEED");
        writeStringLine(String.valueOf(speed));
        return this;
    }

    public TSPLPrinter density(int density) {
        writeCommand("DENSITY");
        writeIntLine(density);
        return this;
    }

    public TSPLPrinter direction(int direction) {
        return direction(direction, false);
    }

    public TSPLPrinter direction(int direction, boolean isMirror) {
        writeCommand("DIRECTION");
        writeParam(direction);
        writeIntLine(isMirror ? 1 : 0);
        return this;
    }

    public TSPLPrinter cls() {
        writeStringLine("");
        return this;
    }

    /**
     * Width and height become end coordinates: xStart 10 and width 100 give an x end of 110.
     */
    public TSPLPrinter box(int xStart, int yStart, int width, int height, int thickness) {
        writeCommand("BOX");
        writeParam(xStart);
        writeParam(yStart);
        writeParam(xStart + width);
        writeParam(yStart + height);
        writeIntLine(thickness);
        return this;
    }

    public TSPLPrinter bar(int x, int y, int width, int height) {
        writeCommand("BAR");
        writeParam(x);
        writeParam(y);
        writeParam(width);
        writeIntLine(height);
        return this;
    }

    public TSPLPrinter barcode(int x, int y, String code, int height, String content) {
        // Defaults to readable 1 and rotation 0.
        return barcode(x, y, code, height, 1, 0, content);
    }

    public TSPLPrinter barcode(int x, int y, String code, int height, int readable, int rotate,
                               String content) {
        // Defaults narrow and wide bar widths to 2.
        return barcode(x, y, code, height, readable, rotate, 2, 2, content);
    }

    public TSPLPrinter barcode(int x, int y, String code, int height, int readable, int rotate,
                               int narrow, int wide, String content) {
        writeCommand("BARCODE");
        writeParam(x);
        writeParam(y);
        // Type and content are wrapped in quotes as given; quotes inside them are not escaped.
        writeStringParam("\"" + code + "\"");
        writeParam(height);
        writeParam(readable);
        writeParam(rotate);
        writeParam(narrow);
        writeParam(wide);
        writeStringLine("\"" + content + "\"");
        return this;
    }

    public TSPLPrinter text(int x, int y, String font, String content) {
        // Defaults both multiplications to 1.
        return text(x, y, font, 1, 1, content);
    }

    public TSPLPrinter text(int x, int y, String font, int xMultiplication, int yMultiplication,
                            String content) {
        // Defaults rotation to 0.
        return text(x, y, font, 0, xMultiplication, yMultiplication, content);
    }

    public TSPLPrinter text(int x, int y, String font, int rotation, int xMultiplication,
                            int yMultiplication, String content) {
        writeCommand("TEXT");
        writeParam(x);
        writeParam(y);
        writeStringParam("\"" + font + "\"");
        writeParam(rotation);
        writeParam(xMultiplication);
        writeParam(yMultiplication);
        writeStringLine("\"" + content + "\"");
        return this;
    }

    public TSPLPrinter offsetInch(double distance) {
        writeCommand("OFFSET");
        writeStringLine(String.valueOf(distance));
        return this;
    }

    public TSPLPrinter offsetMm(double distance) {
        writeCommand("OFFSET");
        writeStringLine(distance + "");
        return this;
    }

    public TSPLPrinter reference(int x, int y) {
        writeCommand("REFERENCE");
        writeParam(x);
        writeIntLine(y);
        return this;
    }

    public TSPLPrinter qrcode(int x, int y, int cellWidth, int rotate, String content) {
        // An empty ecl or mode still writes its comma, so the field is empty: qrcode(10, 20, 4, 0,
        // "x") sends QRCODE 10,20,,4,,0,"x".
        return qrcode(x, y, "", cellWidth, rotate, content);
    }

    public TSPLPrinter qrcode(int x, int y, String ecl, int cellWidth, int rotate, String content) {
        return qrcode(x, y, ecl, cellWidth, "", rotate, content);
    }

    public TSPLPrinter qrcode(int x, int y, String ecl, int cellWidth, String mode, int rotate, String content) {
        writeCommand("QRCODE");
        writeParam(x);
        writeParam(y);
        writeStringParam(ecl);
        writeParam(cellWidth);
        writeStringParam(mode);
        writeParam(rotate);
        writeStringLine("\"" + content + "\"");
        return this;
    }

    public TSPLPrinter qrcode(int x, int y, String ecl, int cellWidth, String mode, int rotate, String model, String mask, String content) {
        writeCommand("QRCODE");
        writeParam(x);
        writeParam(y);
        writeStringParam(ecl);
        writeParam(cellWidth);
        writeStringParam(mode);
        writeParam(rotate);
        writeStringParam(model);
        writeStringParam(mask);
        writeStringLine("\"" + content + "\"");
        return this;
    }

    public void print() {
        print(1);
    }

    public void print(int sets) {
        // Sends PRINT with the copy count; with print() that is PRINT 1.
        writeCommand("PRINT");
        writeIntLine(sets);
    }

    public void printWithResponse(int sets, int timeout, IStatusCallback callback) {
        // The same start time gives both the response id and the timeout reference.
        final long start = System.currentTimeMillis();
        // Keeps the id under eight digits: a clock ending in ...91234567 gives 1234567.
        final int from = (int) (start % 10_000_000);
        // The printer is asked to reply in the "{code,id}" form that parseResponse reads, counting
        // ids from from.
        writeStringLine("SET RESPONSE " + from + ",\"{%d,%d}\",BATCH");
        print(sets);
        // Turns responses off again right after the print job, so later commands produce no
        // replies.
        writeStringLine("SET RESPONSE OFF");
        POSConnect.backgroundThreadExecutor.execute(() -> {
            int result;
            while (true) {
                // A null read ends the wait with -2; an empty read just loops again.
                byte[] bytes = connection.readSync(500);
                if (bytes == null) {
                    result = -2;
                    break;
                }
                if (bytes.length > 0 && (result = findResponse(new String(bytes), from, sets)) >= 0) {
                    break;
                }
                // The timeout is only checked after each read returns, so the wait can run past it
                // by the time one read takes.
                if (System.currentTimeMillis() - start > timeout) {
                    result = -1;
                    break;
                }
            }
            final int finalResult = result;
            // The result is delivered on the main-thread executor: a status code from the printer,
            // -1 on timeout or -2 when the read returns null.
            POSConnect.mainThreadExecutor.execute(() -> callback.receive(finalResult));
        });
    }

    public TSPLPrinter feed(int distance) {
        writeCommand("FEED");
        writeIntLine(distance);
        return this;
    }

    public TSPLPrinter backFeed(int distance) {
        writeCommand("BACKFEED");
        writeIntLine(distance);
        return this;
    }

    public TSPLPrinter formFeed() {
        writeStringLine("FORMFEED");
        return this;
    }

    public TSPLPrinter limitFeedMm(int distance) {
        writeCommand("LIMITFEED");
        writeStringLine(distance + "");
        return this;
    }

    public TSPLPrinter limitFeedInch(int distance) {
        writeCommand("LIMITFEED");
        writeIntLine(distance);
        return this;
    }

    public TSPLPrinter home() {
        writeStringLine("HOME");
        return this;
    }

    /**
     * 针对打印中文需要Unicode编码的，或者自定义字符串的
     *
     * @param codePage code page number
     * @return TSPLPrinter
     */
    @Deprecated
    public TSPLPrinter codePage(int codePage) {
        return codePage(String.valueOf(codePage));
    }

    public TSPLPrinter codePage(String str) {
        writeCommand("CODEPAGE");
        writeStringLine(str);
        return this;
    }

    public TSPLPrinter sound(int level, int interval) {
        writeCommand("SOUND");
        writeParam(level);
        writeIntLine(interval);
        return this;
    }

    public TSPLPrinter bitmap(int xPixel, int yPixel, int mode, int pageWidthThreshold, Bitmap bitmap) {
        return bitmap(xPixel, yPixel, mode, pageWidthThreshold, bitmap, AlgorithmType.Threshold);
    }

    /**
     * @param pageWidthThreshold mm*8
     */
    public TSPLPrinter bitmap(int xPixel, int yPixel, int mode, int pageWidthThreshold, Bitmap bitmap,
                              AlgorithmType algorithmType) {
        // Resize image to threshold when can't fit
        Bitmap src = bitmap;
        // Images narrower than the threshold keep their size, and the threshold shrinks to match;
        // wider ones are scaled down to it.
        int width = bitmap.getWidth();
        if (width < pageWidthThreshold) {
            pageWidthThreshold = width;
        } else {
            src = BitmapUtils.scale(bitmap, pageWidthThreshold);
        }
        // Width in bytes, rounded up
        int widthBytes = (pageWidthThreshold + 7) / 8;
        // Height is taken after scaling, so it follows the scaled width.
        int height = src.getHeight();

        writeCommand("BITMAP");
        writeParam(xPixel);
        writeParam(yPixel);
        writeParam(widthBytes);
        writeParam(height);
        writeParam(mode);

        // The encoded rows are written as raw bytes between the parameters and the closing CRLF,
        // so the whole image goes out with one flush.
        byte[] data = BitmapEncoder.encode(src, algorithmType, true);

        writeBytes(data);
        writeStringLine("");

        // Only a scaled copy made here is recycled; the caller's bitmap is left as it was.
        if (src != bitmap && !src.isRecycled()) {
            src.recycle();
        }
        return this;
    }

    public TSPLPrinter bitmapBase64(int xPixel, int yPixel, int mode, int pageWidthThreshold,
                                    String str, AlgorithmType algorithmType) {
        // Drops a data-URI prefix such as "data:image/png;base64," by keeping the text after the
        // first comma.
        if (str.contains(",")) {
            str = str.split(",")[1];
        }
        try {
            byte[] decode = Base64.decode(str, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
            return bitmap(xPixel, yPixel, mode, pageWidthThreshold, bitmap, algorithmType);
        } catch (Exception e) {
            throw new RuntimeException("parse image fail:" + e.getMessage());
        }
    }

    public void pdfBase64(int xPixel, int yPixel, int pageWidthThreshold, String str, AlgorithmType algorithmType) {
        byte[] decode = Base64.decode(str, Base64.DEFAULT);
        // The decoded PDF is written to a fixed file name in the cache folder, because PdfRenderer
        // needs a file descriptor; each call overwrites it.
        File tempFile = new File(POSConnect.getAppCtx().getCacheDir(), "temp_pdf.pdf");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(tempFile);
            fos.write(decode);
            fos.close();
            ParcelFileDescriptor parcelFileDescriptor = ParcelFileDescriptor.open(tempFile, ParcelFileDescriptor.MODE_READ_ONLY);
            PdfRenderer pdfRenderer = new PdfRenderer(parcelFileDescriptor);
            // Each page becomes its own label: size, clear, image and a single print.
            for (int pageIndex = 0; pageIndex < pdfRenderer.getPageCount(); pageIndex++) {
                PdfRenderer.Page page = pdfRenderer.openPage(pageIndex);
                int newWidth = pageWidthThreshold;
                // Keeps the page aspect ratio with integer math: a 612x792 page at 384 dots gives
                // 792 * 384 / 612 = 496.
                int newHeight = page.getHeight() * newWidth / page.getWidth();
                Bitmap bitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                // Converts dots to millimetres at 8 dots per mm, so 384x496 becomes 48.0 x 62.0.
                sizeMm(newWidth / 8D, newHeight / 8D);
                cls();
                bitmap(xPixel, yPixel, 0, pageWidthThreshold, bitmap, algorithmType);
                print();
                bitmap.recycle();
                page.close();
            }
            pdfRenderer.close();
            // The file is only marked for deletion when the process exits.
            tempFile.deleteOnExit();
        } catch (Exception e) {
            // Errors are printed and swallowed; pages before the failure have already been sent,
            // later ones are not.
            e.printStackTrace();
        }
    }

    public TSPLPrinter bitmapCompression(int xPixel, int yPixel, int mode, int pageWidthThreshold, Bitmap bitmap,
                                         AlgorithmType algorithmType) {
        Bitmap src = bitmap;
        int width = bitmap.getWidth();
        if (width < pageWidthThreshold) {
            pageWidthThreshold = width;
        } else {
            src = BitmapUtils.scale(bitmap, pageWidthThreshold);
        }
        // The data is encoded first and then compressed, and its compressed length is sent as an
        // extra parameter after the mode.
        byte[] data = BitmapUtils.compress(BitmapEncoder.encode(src, algorithmType, true));
        int widthBytes = (pageWidthThreshold + 7) / 8;
        int height = src.getHeight();

        writeCommand("BITMAP");
        writeParam(xPixel);
        writeParam(yPixel);
        writeParam(widthBytes);
        writeParam(height);
        writeParam(mode);
        writeParam(data.length);

        writeBytes(data);
        writeStringLine("");

        if (src != bitmap && !src.isRecycled()) {
            src.recycle();
        }
        return this;
    }

    /**
     * Unlike box, width and height are sent as they are, not turned into end coordinates.
     */
    public TSPLPrinter erase(int xStart, int yStart, int width, int height) {
        writeCommand("ERASE");
        writeParam(xStart);
        writeParam(yStart);
        writeParam(width);
        writeIntLine(height);
        return this;
    }

    public TSPLPrinter reverse(int xStart, int yStart, int width, int height) {
        writeCommand("REVERSE");
        writeParam(xStart);
        writeParam(yStart);
        writeParam(width);
        writeIntLine(height);
        return this;
    }

    public TSPLPrinter cut() {
        writeStringLine("");
        return this;
    }

    public TSPLPrinter setPeel(boolean state) {
        if (state) {
            writeStringLine("SET PEEL ON");
        } else {
            writeStringLine("SET PEEL OFF");
        }
        return this;
    }

    public TSPLPrinter setTear(boolean state) {
        if (state) {
            writeStringLine("SET TEAR ON");
        } else {
            writeStringLine("SET TEAR OFF");
        }
        return this;
    }

    public TSPLPrinter setCutter(int numbers) {
        String content = String.valueOf(numbers);
        // 0 maps to OFF and -1 to BATCH; any other value is sent as a number, so 3 gives SET
        // CUTTER 3.
        if (numbers == 0) {
            content = "OFF";
        } else if (numbers == -1) {
            content = "BATCH";
        }
        writeStringLine("SET CUTTER " + content);
        return this;
    }

    public TSPLPrinter putBmp(int x, int y, String fileName) {
        writeCommand("PUTBMP");
        writeParam(x);
        writeParam(y);
        writeStringLine("\"" + fileName + "\"");
        return this;
    }

    public TSPLPrinter blineInch(double lineHeight, double feedLength) {
        writeCommand("BLINE");
        writeStringParam(String.valueOf(lineHeight));
        writeStringLine(String.valueOf(feedLength));
        return this;
    }

    public TSPLPrinter blineMm(double lineHeight, double feedLength) {
        writeCommand("BLINE");
        writeStringParam(lineHeight + "");
        writeStringLine(feedLength + "");
        return this;
    }

    public TSPLPrinter setPrinterModel(String model) {
        writeStringLine("SET PRINTER_NAME \"" + model + "\"");
        return this;
    }

    public void getPrinterModel(IStrCallback callback) {
        // An empty packet is sent before reading; whatever arrives next is returned as the model
        // text, or "" when nothing arrives.
        sendData(new byte[]{});
        connection.readData(bytes -> {
            if (bytes != null && bytes.length > 0) {
                callback.receive(new String(bytes));
            } else {
                callback.receive("");
            }
        });
    }

    /**
     * check printer status
     *
     * @param callBack receives the status byte, or -1 when no data arrived
     */
    public void printerStatus(IStatusCallback callBack) {
        // Uses a 5000 ms read timeout.
        printerStatus(5 * 1000, callBack);
    }

    /**
     * check printer status
     *
     * @param timeout  read timeout
     * @param callBack receives the status byte, or -1 when no data arrived
     */
    public void printerStatus(int timeout, IStatusCallback callBack) {
        sendData(new byte[]{});
        connection.readData(timeout, data -> {
            int result;
            // No data gives -1; one byte is returned as it is; with more bytes the second is used.
            // Java bytes are signed, so 0xFF also arrives as -1 and values from 0x80 are negative.
            if (data == null || data.length == 0) {
                result = -1;
            } else if (data.length == 1) {
                result = data[0];
            } else {
                result = data[1];
            }
            callBack.receive(result);
        });
    }

    @Override
    public TSPLPrinter sendData(byte[] list) {
        // Logging happens after the data is handed to the connection, and returning this keeps
        // calls chainable.
        super.sendData(list);
        PacketLogger.log(list);
        return this;
    }

    @Override
    public TSPLPrinter sendData(List<byte[]> bytes) {
        super.sendData(bytes);
        PacketLogger.log(bytes);
        return this;
    }

    @Override
    protected void resetPrinter() {
        // Fixed reset sequence, sent in a single sendData call.
        byte[] resetCommand = new byte[]{
                0x1b, 0x21,
                0x65, 0x78, 0x69, 0x74, // exit
                0x0D, 0x0A,
                0x7e, 0x21, // ~!
                0x45,
                0x1b, 0x21, 0x3F,
                0x1b, 0x21, 0x44
        };
        sendData(resetCommand);
    }
}
