/*
 * Builds ESC/POS command bytes for text, bitmaps, barcodes, QR and PDF417 codes, page mode, cash
 * drawer pulses and network or Bluetooth settings, and writes them through the connection
 * inherited from PrinterBase. Most builders return this, so calls chain. Text, image and code
 * printers switch alignment and style before their payload and restore the defaults after it, so
 * one call does not change the next. Setters such as setTextStyle and setAlignment leave their
 * setting in force. Status and info queries either read asynchronously through connection.readData
 * or run readSync on POSConnect.backgroundThreadExecutor and post the result through
 * POSConnect.mainThreadExecutor.
 */
package net.posprinter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.posprinter.esc.EscCommands;
import net.posprinter.esc.EscImages;
import net.posprinter.esc.PosUdpNet;
import net.posprinter.model.AlgorithmType;
import net.posprinter.model.PTable;
import net.posprinter.model.PrinterInfo;
import net.posprinter.posprinterface.IDataCallback;
import net.posprinter.posprinterface.IInfoCallback;
import net.posprinter.posprinterface.IStatusCallback;
import net.posprinter.posprinterface.UdpCallback;
import net.posprinter.port.AbstractPrinterPort;
import net.posprinter.utils.BitmapUtils;
import net.posprinter.utils.PacketLogger;

/**
 * 打印指令类
 * 打印有关指令都由该类处理，指令详细请参考ESC/POS指令说明文档
 */

public class POSPrinter extends PrinterBase {

    //局域网UDP搜索与配置
    public static PosUdpNet posUdpNet = new PosUdpNet();


    public POSPrinter(IDeviceConnection connection) {
        super(connection);
    }


    /**
     * Returns true only for a reply of exactly one byte, and only then do callers look at byte 0.
     * A null reply reports -3 and an empty reply reports -4. A reply of two or more bytes is
     * packed little-endian into one int, reported as is, and makes the method return false.
     */
    private boolean baseStatusCheck(byte[] bytes, IStatusCallback statusRecCallBack) {
        if (bytes == null) {
            PacketLogger.log("baseStatusCheck data is null");
            statusRecCallBack.receive(-3);
            return false;
        } else if (bytes.length == 0) {
            PacketLogger.log("baseStatusCheck data length is 0");
            statusRecCallBack.receive(-4);
            return false;
        } else if (bytes.length > 1) {
            int intReceive;
            // The bytes are signed, so a byte of 0x80 or above adds a negative value. For example
            // {0x12, 0x01} gives 0x12 + 0x100 = 274.
            int status0 = bytes[0];
            int status1 = bytes[1];
            status1 = status1 << 8;
            if (bytes.length > 2) {
                int status2 = bytes[2];
                status2 = status2 << 16;
                if (bytes.length > 3) {
                    int status3 = bytes[3];
                    status3 = status3 << 24;
                    intReceive = status0 + status1 + status2 + status3;
                } else {
                    intReceive = status0 + status1 + status2;
                }
            } else {
                intReceive = status0 + status1;
            }
            statusRecCallBack.receive(intReceive);
            return false;
        } else {
            return true;
        }
    }

    /**
     * 纸张状态查询
     */
    private void paperStatusCheck(IStatusCallback statusRecCallback) {
        // Requests real-time status 4 with a 2000 ms read timeout. A negative single byte is
        // forwarded unchanged. Otherwise the reply becomes 12 when either bit 0x04 or bit 0x08 is
        // set, and 0 when neither is.
        printerCheck(4, 2000, (paperSdata) -> {
            if (baseStatusCheck(paperSdata, statusRecCallback)) {
                if (paperSdata[0] < 0) {
                    statusRecCallback.receive(paperSdata[0]);
                } else {
                    // Any bit under mask 0x0c gives 12. For example 0x04 gives 12 and 0x10 gives
                    // 0.
                    if ((paperSdata[0] & 0x0c) > 0)
                        statusRecCallback.receive(0xc);
                    else
                        statusRecCallback.receive(0);
                }
            }
        });
    }

    /**
     * 读取一个设置参数
     */
    private String readInfo(byte[] command, IInfoCallback infoCallback) {
        // Runs on the caller's thread and blocks for up to 2000 ms. getPrinterInfo calls it from
        // the background executor.
        connection.sendSync(command);
        byte[] response = connection.readSync(2000);
        // A non-empty reply is turned into text with the platform default charset. On a null or
        // empty reply, the null result is posted to the callback here, and the caller must stop
        // without posting again.
        if (null != response && response.length > 0)
            return new String(response);
        else {
            POSConnect.mainThreadExecutor.execute(() -> infoCallback.receive(null));
            return null;
        }
    }

    /**
     * 计算图片的缩放值
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Rounds the larger of the two size ratios. For example, 1200x1600 bounds with a request
        // of 576x768 give round(2.08) = 2 for both ratios, so the sample size is 2. When the image
        // already fits, the value stays 1.
        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = Math.max(heightRatio, widthRatio);
        }
        return inSampleSize;
    }

    /**
     * 搜索局域网设备，可以搜索到IP，Mask，Gateway和Mac地址
     * 主要用于配置打印机(PosPrinter)
     *
     * @param udpCallback 每搜索到一个设备回调
     */
    public static void searchNetDevice(UdpCallback udpCallback) {
        // Needs POSConnect.appCtx to be set first. Otherwise it throws NullPointerException
        // without starting a search.
        if (null != POSConnect.appCtx) {
            posUdpNet.searchNetDevice(udpCallback);
        } else throw new NullPointerException("Please call init method first");
    }

    /**
     * 网口打印机配置配置
     *
     * @param mac         打印机Mac地址，可以通过搜索
     * @param ip          ip地址
     * @param mask        掩码，如 255.0.0.0或255.255.255.0
     * @param gateWay     网关
     * @param isDHCPopen  是否打开动态IP
     */
    public static void udpNetConfig(byte[] mac, byte[] ip, byte[] mask, byte[] gateWay, boolean isDHCPopen) {
        // Goes through the static posUdpNet, so every POSPrinter instance shares one UDP helper.
        posUdpNet.udpNetConfig(mac, ip, mask, gateWay, isDHCPopen);
    }


    /**
     * 文本打印。不换行
     *
     * @param text
     */
    public POSPrinter printString(String text) {
        // Sends only the encoded text, with no alignment or style commands and no line feed.
        sendData(toBytes(text));
        return this;
    }

    /**
     * 设置文本字符大小
     *
     * @param text
     * @param textSize
     */
    public POSPrinter printTextSize(String text, int textSize) {
        // Delegates to printText with alignment 0 and attribute 0, so the text is printed with the
        // given size only.
        return printText(text, 0, 0, textSize);
    }


    /**
     * 设置文本属性
     * 文本属性Attribute可选取值如下：
     * TextAttribute#BOLD
     * 字体加粗
     * TextAttribute#UNDERLINE1
     * 下划线1个点宽
     * TextAttribute#UNDERLINE2
     * 下划线2个点宽
     * TextAttribute#ORIENTATION90
     * 打印文本旋转角度90
     * TextAttribute#REVERSE
     * 反显打印
     *
     * @param text      打印文本
     * @param attribute 文本属性，可以采用整数表示，也可以采用或(|)运算，如TextAttribute.BOLD | TextAttribute.REVERSE
     */
    public POSPrinter printTextAttribute(String text, int attribute) {
        return printText(text, 0, attribute, 0);
    }

    /**
     * 文本对齐方式打印
     *
     * @param text      打印文本
     * @param alignmode 对齐方式，可选Align.ALIGN_L  左对齐，Align.ALIGN_C  中对齐，Align.ALIGN_R  右对齐
     */
    public POSPrinter printTextAlignment(String text, int alignmode) {
        return printText(text, alignmode, 0, 0);
    }

    /**
     * 文本综合打印
     *
     * @param text      打印文本
     * @param alignMode 文本对齐方式, 可选值如下：
     *                  Align.ALIGN_L
     *                  左对齐
     *                  Align.ALIGN_C
     *                  中对齐
     *                  Align.ALIGN_R
     *                  右对齐
     * @param attribute 文本属性，可以采用整数表示，也可以采用或(|)运算，如TextAttribute.BOLD | TextAttribute.REVERSE
     *                  文本属性Attribute可选取值如下：
     *                  TextAttribute#BOLD
     *                  字体加粗
     *                  TextAttribute#UNDERLINE1
     *                  下划线1个点宽
     *                  TextAttribute#UNDERLINE2
     *                  下划线2个点宽
     *                  TextAttribute#ORIENTATION90
     *                  打印文本旋转角度90
     *                  TextAttribute#REVERSE
     *                  反显打印
     * @param textSize  字符大小
     */
    public POSPrinter printText(String text, int alignMode, int attribute, int textSize) {
        // Every command goes into one list and is sent in a single sendData call. Style commands
        // come first, then the text, then resets.
        ArrayList<byte[]> list = new ArrayList<>();
        list.add(EscCommands.align(alignMode));
        // Attribute bits map as follows: 0x01 reverse, 0x08 bold, 0x10 rotate 90, 0x100 thick
        // underline, 0x80 thin underline. For example 0x09 turns on reverse and bold.
        if ((attribute & 0x01) > 0) {
            list.add(EscCommands.reverse(1));
        }
        if ((attribute & 0x08) > 0) {
            list.add(EscCommands.bold(1));
        }
        if ((attribute & 0x10) > 0) {
            list.add(EscCommands.rotate90(1));
        }
        // When both underline bits are set, 0x100 wins, so 0x180 gives underline width 2.
        if ((attribute & 0x100) > 0) {
            list.add(EscCommands.underline(2));
        } else if ((attribute & 0x80) > 0) {
            list.add(EscCommands.underline(1));
        }

        list.add(EscCommands.characterSize(textSize));
        list.add(toBytes(text));
        // Alignment, reverse, bold, rotation, underline and size are reset after the text, so the
        // next printString starts from the defaults.
        list.add(EscCommands.align(0));

        list.add(EscCommands.reverse(0));
        list.add(EscCommands.bold(0));
        list.add(EscCommands.rotate90(0));
        list.add(EscCommands.underline(0));
        list.add(EscCommands.characterSize(0));
        sendData(list);
        return this;
    }

    /**
     * 打印图片文件
     *
     * @param bmpPath    图片路径,图片格式支持jpg和png
     * @param alignMode  对齐模式
     * @param printWidth 图片打印的宽度
     */
    public POSPrinter printBitmap(String bmpPath, int alignMode, int printWidth) {
        return printBitmap(bmpPath, alignMode, printWidth, 0);
    }

    /**
     * 打印图片文件
     *
     * @param bmpPath    图片路径,图片格式支持jpg/png
     * @param alignMode  对齐模式
     * @param printWidth 图片打印的宽度
     * @param pixsAlgClipGrey   像素图的类型,0为单色图,1为灰度图
     */
    public POSPrinter printBitmap(String bmpPath, int alignMode, int printWidth, int pixsAlgClipGrey) {
        return printBitmap(bmpPath, alignMode, printWidth, pixsAlgClipGrey, AlgorithmType.None);
    }

    /**
     * 打印图片文件
     *
     * @param bmpPath    图片路径,图片格式支持jpg和png
     * @param alignMode  对齐模式
     * @param printWidth 图片打印的宽度
     * @param pixsAlgClipGrey   像素图的类型,0为单色图,1为灰度图
     * @param algorithmType   灰度图处理算法
     */
    public POSPrinter printBitmap(String bmpPath, int alignMode, int printWidth, int pixsAlgClipGrey, AlgorithmType algorithmType) {
        // First decodes only the bounds, which gives the width and height without loading the
        // pixels, and then picks how to decode the image.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(bmpPath, options);
        int imageWidth = options.outWidth;
        int imageHeight = options.outHeight;
        if (imageWidth > printWidth) {
            // The target height is worked out for twice the print width. For example, a 1600x1200
            // file with printWidth 384 gives 1200*384*2/1600 = 576. With a request of 768x576 the
            // sample size is 2, so an 800x600 bitmap is decoded and then scaled by the Bitmap
            // overload.
            imageHeight = imageHeight * printWidth * 2 / imageWidth;
            imageWidth = printWidth;
            options.inJustDecodeBounds = false;
            options.inSampleSize = calculateInSampleSize(options, imageWidth * 2, imageHeight);
            printBitmap(BitmapFactory.decodeFile(bmpPath, options), alignMode, printWidth, pixsAlgClipGrey, algorithmType);
        } else {
            // An image that fits is decoded at full size and the Bitmap overload does the scaling.
            printBitmap(BitmapFactory.decodeFile(bmpPath), alignMode, printWidth, pixsAlgClipGrey, algorithmType);
        }
        return this;
    }


    /**
     * 打印图片文件
     *
     * @param bmp        图片
     * @param alignMode  对齐模式
     * @param printWidth 最大打印的宽度
     */
    public POSPrinter printBitmap(Bitmap bmp, int alignMode, int printWidth) {
        return printBitmap(bmp, alignMode, printWidth, 0);
    }

    /**
     * 打印图片文件
     *
     * @param bmp        图片
     * @param alignMode  对齐模式
     * @param printWidth 最大打印的宽度
     * @param pixsAlgClipGrey   像素图的类型,0为单色图,1为灰度图
     */
    public POSPrinter printBitmap(Bitmap bmp, int alignMode, int printWidth, int pixsAlgClipGrey) {
        return printBitmap(bmp, alignMode, printWidth, pixsAlgClipGrey, AlgorithmType.None);
    }

    /**
     * 打印图片文件
     *
     * @param bmpSrc        图片
     * @param alignMode  对齐模式
     * @param printWidth 最大打印的宽度
     * @param pixsAlgClipGrey   像素图的类型,0为单色图,1为灰度图
     * @param algorithmType    灰度图算法类型
     */
    public POSPrinter printBitmap(Bitmap bmpSrc, int alignMode, int printWidth, int pixsAlgClipGrey, AlgorithmType algorithmType) {
        // Scales the source to printWidth and sends it as raster strips between an alignment
        // command and a reset to left alignment.
        Bitmap bmp = BitmapUtils.scale(bmpSrc, printWidth);
        List<byte[]> list = new ArrayList<>();

        list.add(EscCommands.align(alignMode));
        // 按312点高分块发送
        List<Bitmap> ls = BitmapUtils.split(312, bmp);
        for (int i = 0; i < ls.size(); i++) {
            list.add(EscImages.raster(pixsAlgClipGrey, ls.get(i), algorithmType));
            if (!ls.get(i).isRecycled())
                ls.get(i).recycle();
        }
        // The scaled copy is recycled only when scale returned a new bitmap, so the caller's
        // bitmap is never recycled here.
        if (bmp != bmpSrc && !bmp.isRecycled())
            bmp.recycle();
        list.add(EscCommands.align(0));
        sendData(list);
        return this;
    }

    /**
     * 压缩图片打印
     *
     * @param bmpSrc       需要打印的图片
     * @param alignMode 对齐方式
     * @param printWidth  打印宽度
     */
    public POSPrinter printBitmapCompress(Bitmap bmpSrc, int alignMode, int printWidth) {
        return printBitmapCompress(bmpSrc, alignMode, printWidth, 0);
    }


    /**
     * 单色图打印，压缩
     *
     * @param bmpSrc       需要打印的图片
     * @param alignMode 对齐方式
     * @param printWidth  打印宽度
     * @param pixsAlgClipGrey  像素图的类型,0为单色图,1为灰度图
     */
    public POSPrinter printBitmapCompress(Bitmap bmpSrc, int alignMode, int printWidth, int pixsAlgClipGrey) {
        Bitmap bmp = BitmapUtils.scale(bmpSrc, printWidth);
        List<byte[]> list = new ArrayList<>();
        list.add(EscCommands.align(alignMode));
        // Unlike printBitmap, the whole scaled image goes into one compressed raster command and
        // is not split into strips.
        list.add(EscImages.compressedRaster(pixsAlgClipGrey, bmp));

        if (bmp != bmpSrc && !bmp.isRecycled())
            bmp.recycle();
        list.add(EscCommands.align(0));
        sendData(list);
        return this;
    }

    /**
     * 打印双色图片文件
     *
     * @param bmpSrc        图片
     * @param alignMode  对齐模式
     * @param printWidth 最大打印的宽度
     * @param pixsAlgClipGrey   像素图的类型,0为单色图,1为灰度图
     * @param twocolor   黑图打印的颜色 (0-黑色，1-红色)
     */
    public POSPrinter printTwoColorBitmap(Bitmap bmpSrc, int alignMode, int printWidth, int pixsAlgClipGrey, int twocolor) {
        Bitmap bmp = BitmapUtils.scale(bmpSrc, printWidth);
        List<byte[]> list = new ArrayList<>();

        list.add(EscCommands.align(alignMode));
        // Uses the same 312-row strips as printBitmap, but each strip becomes a colour raster,
        // with twocolor choosing the ink for black pixels.
        List<Bitmap> ls = BitmapUtils.split(312, bmp);
        for (int i = 0; i < ls.size(); i++) {
            list.add(EscImages.colorRaster(pixsAlgClipGrey, ls.get(i), twocolor));
            if (!ls.get(i).isRecycled())
                ls.get(i).recycle();
        }
        if (bmp != bmpSrc && !bmp.isRecycled())
            bmp.recycle();
        list.add(EscCommands.align(0));

        sendData(list);
        return this;
    }

    /**
     * 切换为双色模式
     *
     * @param model true：双色，false：单色
     * @return
     */
    public POSPrinter setTwoColorMode(boolean model) {
        // The third byte of the command is 1 for two-colour mode and 0 for single colour.
        byte m = 0;
        if (model)
            m = 1;
        byte[] b = new byte[]{0x1B, 0x19, m};
        sendData(b);
        return this;
    }


    /**
     * 打印条码
     *
     * @param codeData 打印条码数字
     * @param codeType 条码类型
     */
    public POSPrinter printBarCode(String codeData, int codeType) {
        // The default barcode height is 162. Further defaults add width 3, centre alignment 1 and
        // HRI position 2.
        return printBarCode(codeData, codeType, 162);
    }

    /**
     * 打印条码
     *
     * @param codeData  打印条码数字
     * @param codeType  条码类型
     * @param height    条码显示高度
     */
    public POSPrinter printBarCode(String codeData, int codeType, int height) {
        return printBarCode(codeData, codeType, 3, height, 1);
    }

    /**
     * 打印条码
     *
     * @param codeData 打印条码数字
     * @param codeType 条码类型
     * @param width    条码宽度
     * @param height   条码显示高度
     * @param align    对齐方式
     */

    public POSPrinter printBarCode(String codeData, int codeType, int width, int height, int align) {
        return printBarCode(codeData, codeType, width, height, align, 2);
    }

    /**
     * 打印条码
     *
     * @param codeData 打印条码数字
     * @param codeType 条码类型
     * @param width    条码宽度
     * @param height   条码显示高度
     * @param align    对齐方式
     * @param hriFont  条码文字位置
     */
    public POSPrinter printBarCode(String codeData, int codeType, int width, int height, int align, int hriFont) {
        // Alignment, HRI position, width and height must come before the barcode command so that
        // they apply to it. Alignment is then set back to 0.
        ArrayList<byte[]> list = new ArrayList<>();
        list.add(EscCommands.align(align));
        list.add(EscCommands.hriPosition(hriFont));
        list.add(EscCommands.barcodeWidth(width));
        list.add(EscCommands.barcodeHeight(height));
        list.add(EscCommands.barcode(codeType, codeData.length(), codeData, CHARSET));
        // 执行完条码打印后需要恢复对齐为为默认左对齐方式
        list.add(EscCommands.align(0));
        sendData(list);
        return this;
    }

    /**
     * 换一行
     *
     * @return
     */
    public POSPrinter feedLine() {
        return feedLine(1);
    }


    /**
     * 换多行
     *
     * @param line
     * @return
     */
    public POSPrinter feedLine(int line) {
        // Sends line feed bytes, one per line, in a single write. A line count of 0 sends an empty
        // array, and a negative count throws NegativeArraySizeException.
        byte[] lineFeeds = new byte[line];
        Arrays.fill(lineFeeds, (byte) 0x0A);
        sendData(lineFeeds);
        return this;
    }

    /**
     * 进纸多个点
     *
     * @param dot
     * @return
     */
    public POSPrinter feedDot(int dot) {
        sendData(EscCommands.feedDots(dot));
        return this;
    }

    /**
     * Returns silently without a connection. Otherwise it sends the real-time status request for
     * the given type, and readData then delivers the raw reply, or whatever it reports on timeout,
     * to iDataCallback.
     */
    public void printerCheck(int printerCheck, int timeout, IDataCallback iDataCallback) {
        PacketLogger.log("printerCheck");
        if (null == connection)
            return;
        sendData(EscCommands.realTimeStatus(printerCheck));
        connection.readData(timeout, iDataCallback);
    }

    /**
     * 打印机连通性检查
     */
    public void pingPrinter(IStatusCallback iStatusCallback) {
        // Turns the printerStatusII bit flags into one code, checking bits in the order 0x01,
        // 0x02, 0x04, 0x20, 0x40, 0x80. For example, flags 0x06 report 2 because 0x02 is checked
        // before 0x04. A negative error code is passed through unchanged.
        printerStatusII(okCode -> {
            if (okCode < 0)
                iStatusCallback.receive(okCode);
            else if ((okCode & 0x01) > 0) {
                iStatusCallback.receive(1);
            } else if ((okCode & 0x02) > 0) {
                iStatusCallback.receive(2);
            } else if ((okCode & 0x04) > 0) {
                iStatusCallback.receive(3);
            } else if ((okCode & 0x20) > 0) {
                iStatusCallback.receive(4);
            } else if ((okCode & 0x40) > 0) {
                iStatusCallback.receive(5);
            } else if ((okCode & 0x80) > 0) {
                iStatusCallback.receive(6);
            } else
                iStatusCallback.receive(0);
        });

    }

    /**
     * 打印机状态查询
     */
    public void printerStatus(IStatusCallback statusRecCallback) {
        PacketLogger.log("printerStatus");
        // Requests real-time status 2 with a 5000 ms timeout. Bits are checked in priority order:
        // 0x08 gives 8, 0x04 gives 16, 0x20 gives 1 and 0x40 gives 64.
        printerCheck(2, 5000, (statusdata) -> {
            if (baseStatusCheck(statusdata, statusRecCallback)) {
                if (statusdata[0] < 0) {
                    statusRecCallback.receive(statusdata[0]);
                } else if ((statusdata[0] & 0x08) > 0) {
                    statusRecCallback.receive(8);
                } else if ((statusdata[0] & 0x04) > 0) {
                    statusRecCallback.receive(16);
                } else if ((statusdata[0] & 0x20) > 0)
                    statusRecCallback.receive(1);
                else if ((statusdata[0] & 0x40) > 0) {
                    statusRecCallback.receive(64);
                } else if (((statusdata[0] & 0x10) > 0) && ((statusdata[0] & 0x02) > 0)) {
                    // Only when both bit 0x10 and bit 0x02 are set, for example 0x12, does the
                    // result come from a second paper-status query. Any other byte reports -1.
                    paperStatusCheck(statusRecCallback);
                } else
                    statusRecCallback.receive(-1);
            }
        });
    }


    /**
     * 打印机状态查询 2
     *
     * @param statusRecCallback
     */
    public void printerStatusII(IStatusCallback statusRecCallback) {
        PacketLogger.log("printerStatusII");
        // The blocking read runs on the background executor. The ready hook runs only when the
        // connection is an AbstractPrinterPort.
        POSConnect.backgroundThreadExecutor.execute(() -> {
            if (connection instanceof AbstractPrinterPort)
                ((AbstractPrinterPort) connection).onReady();
            sendData(new byte[]{});
            byte[] statusArray = null;
            // A missing reply reports -3. A reply of four bytes or fewer reports -4, because the
            // parsing below reads indexes 0 to 3 and needs at least five bytes.
            if (null == (statusArray = connection.readSync(3000)))
                POSConnect.mainThreadExecutor.execute(() -> statusRecCallback.receive(-3));
            else if (statusArray.length <= 4)
                POSConnect.mainThreadExecutor.execute(() -> statusRecCallback.receive(-4));
            else {
                // Flags 0x01, 0x02 and 0x10 are set when their source bit is clear, and the other
                // flags when their source bit is set. For example, byte 0 without bit 0x10 always
                // adds flag 0x01.
                int status = 0;
                if ((statusArray[0] & 0x10) == 0)
                    status = status | 0x01;
                if ((statusArray[1] & 0x80) == 0)
                    status = status | 0x02;
                if ((statusArray[1] & 0x24) > 0)
                    status = status | 0x04;
                if ((statusArray[1] & 0x02) > 0)
                    status = status | 0x08;
                if ((statusArray[1] & 0x10) == 0)
                    status = status | 0x10;
                if ((statusArray[1] & 0x40) > 0)
                    status = status | 0x20;
                if ((statusArray[2] & 0x08) > 0)
                    status = status | 0x40;
                if ((statusArray[3] & 0x04) > 0)
                    status = status | 0x80;
                //将程序放在主线程中执行
                int finalStatus = status;
                // The flags are copied into an effectively final local so the lambda can capture
                // them for delivery on the main-thread executor.
                POSConnect.mainThreadExecutor.execute(() -> statusRecCallback.receive(finalStatus));
            }
        });

    }


    /**
     * 打印二维码，使用默认的模块大小尺寸和默认的校验级别
     *
     * @param text 打印文本
     */
    public POSPrinter printQRCode(String text) {
        // Uses centre alignment 1. The overloads then fill in module size 8 and error level 0x30.
        return printQRCode(text, 1);
    }

    /**
     * 打印二维码，可以设置对齐方式，使用默认的模块尺寸和校验级别
     *
     * @param text      打印文本
     * @param alignMode 对齐方式
     * @return
     */
    public POSPrinter printQRCode(String text, int alignMode) {
        return printQRCode(text, 8, alignMode);
    }


    /**
     * 打印二维码，可以设置尺寸，使用默认的校验级别
     *
     * @param text      打印文本
     * @param size      模块大小
     * @param alignMode 对齐方式
     * @return
     */
    public POSPrinter printQRCode(String text, int size, int alignMode) {
        return printQRCode(text, size, 0x30, alignMode);

    }

    /**
     * 发送数据，并根据打印机是否有应答回调结果（1：有应答，0：无应答）
     *
     * @param datas             数据
     * @param statusRecCallBack 结果回调
     */
    public void sendData(byte[] datas, IStatusCallback statusRecCallBack) {
        // Sends the data and a follow-up write on the background thread, then waits up to 2000 ms.
        // The callback gets 1 if any bytes came back and 0 otherwise, so it shows that the printer
        // answered, not that printing succeeded.
        POSConnect.backgroundThreadExecutor.execute(() -> {
            connection.sendSync(datas);
            connection.sendSync(new byte[]{});
            byte[] statusArray = connection.readSync(2000);
            POSConnect.mainThreadExecutor.execute(() -> {
                if (statusArray == null || statusArray.length <= 0) {
                    statusRecCallBack.receive(0);
                } else {
                    statusRecCallBack.receive(1);
                }
            });
        });
    }

    /**
     * 打印二维码，可以设置尺寸，校验级别，对齐方式
     *
     * @param text      字符串
     * @param size      模块大小
     * @param errlev    校验级别
     * @param alignMode 对齐方式
     * @return
     */
    public POSPrinter printQRCode(String text, int size, int errlev, int alignMode) {
        // Alignment is applied before the QR command and reset to 0 after it. The text is encoded
        // with CHARSET inside EscCommands.qrCode.
        ArrayList<byte[]> list = new ArrayList<>();
        list.add(EscCommands.align(alignMode));
        list.add(EscCommands.qrCode(size, errlev, text, CHARSET));
        list.add(EscCommands.align(0));
        sendData(list);
        return this;
    }


    public POSPrinter cutPaper() {
        // The default cut mode is 1.
        cutPaper(1);
        return this;
    }

    /**
     * 出纸刀切纸
     * 切纸指令
     */
    public POSPrinter cutPaper(int model) {
        sendData(EscCommands.cut(model));
        return this;
    }

    /**
     * 半切纸，并且跳出若干行距离，用于撕纸结合出纸刀切纸，防止夹纸
     */
    public POSPrinter cutHalfAndFeed(int dist) {
        // Passes mode 66 together with the feed distance as a single combined feed-and-cut
        // command.
        sendData(EscCommands.feedAndCut(66, dist));
        return this;
    }


    /**
     * 查询钱箱状态
     *
     * @param statusRecCallback
     */
    public void cashBoxCheck(IStatusCallback statusRecCallback) {
        // Requests real-time status 1 with a 5000 ms timeout and accepts only a single-byte reply.
        // Bit 0x04 reports 1, a clear bit reports 0, and a null or longer reply reports -1.
        printerCheck(1, 5000, (statusdata) -> {
            if (statusdata != null && statusdata.length == 1) {
                if ((statusdata[0] & 0x04) > 0) {
                    statusRecCallback.receive(1);
                } else
                    statusRecCallback.receive(0);
            } else {
                statusRecCallback.receive(-1);
            }
        });
    }


    /**
     * 打开钱箱接口，开启时间为30，关闭间隔为255
     *
     * @param interf 选择接口
     * @return
     */
    public POSPrinter openCashBox(int interf) {
        // The default pulse uses an on time of 30 and an interval of 255.
        openCashBox(interf, 30, 255);
        return this;
    }

    /**
     * 打开钱箱接口
     *
     * @param interf   2，5引脚
     * @param time1    开启时间0-255
     * @param interval 关闭间隔时间
     * @return
     */
    public POSPrinter openCashBox(int interf, int time1, int interval) {
        sendData(EscCommands.cashDrawerPulse(interf, time1, interval));
        return this;
    }

    /**
     * 设置打印区域
     *
     * @param x      横坐标位置
     * @param y      纵坐标位置
     * @param pwidth 宽度
     * @param phigh  高度
     * @return
     */
    public POSPrinter setPrintArea(int x, int y, int pwidth, int phigh) {
        // Each value is split into a low byte (v % 256) and a high byte (v / 256), with the high
        // byte capped at 255. For example, x = 600 gives 88 and 2.
        int xFactor1 = 0;
        int xFactor2 = 0;
        int yfactor1 = 0;
        int yfactor2 = 0;
        int widthFactor1 = 0;
        int widthFactor2 = 0;
        int heightFactor1 = 0;
        int heightFactor2 = 0;
        xFactor1 = x % 256;
        xFactor2 = x / 256;
        if (xFactor2 > 255) xFactor2 = 255;
        yfactor1 = y % 256;
        yfactor2 = y / 256;
        if (yfactor2 > 255) yfactor2 = 255;
        widthFactor1 = pwidth % 256;
        widthFactor2 = pwidth / 256;
        if (widthFactor2 > 255) widthFactor2 = 255;
        heightFactor1 = phigh % 256;
        heightFactor2 = phigh / 256;
        if (heightFactor2 > 255) heightFactor2 = 255;
        sendData(EscCommands.pageModeArea(xFactor1, xFactor2, yfactor1, yfactor2, widthFactor1, widthFactor2, heightFactor1, heightFactor2));
        return this;
    }


    /**
     * 设置打印区域
     *
     * @param phigh  高度
     * @param pwidth 宽度
     * @return
     */
    public POSPrinter setPrintArea(int pwidth, int phigh) {
        // Places the area at origin 0,0.
        setPrintArea(0, 0, pwidth, phigh);
        return this;
    }

    /**
     * 选择页模式
     *
     * @param model 模式 true,页模式，false，标准模式
     * @return
     */
    public POSPrinter setPageModel(boolean model) {
        // Page mode and standard mode are separate commands, so the boolean just chooses which one
        // to send.
        if (model)
            //切到页模式
            sendData(EscCommands.pageMode());
        else
            //切换为标准模式
            sendData(EscCommands.standardMode());
        return this;
    }


    /**
     * 设置热敏单点浓度
     *
     * @param density 浓度，取值1-8
     */
    public void setDensity(byte density) {
        // Clamps out-of-range values, so 0 is sent as 1 and 12 as 8, before the density byte is
        // added as the last byte of the command.
        if (density < 1)
            density = 1;
        if (density > 8)
            density = 8;
        sendData(new byte[]{0x1F, 0x1B, 0x1F, 0x13, 0x14, density});
    }


    /**
     * 页模式打印
     *
     * @return
     */
    public POSPrinter printPageModelData() {
        // Sends the page-mode print command, which prints the data buffered since
        // setPageModel(true).
        sendData(EscCommands.printPage());
        return this;
    }

    /**
     * 设置打印方向
     *
     * @param direction 1,2,3,4
     * @return
     */
    public POSPrinter setPrintDirection(int direction) {
        sendData(EscCommands.pageDirection(direction));
        return this;
    }

    /**
     * 设置绝对横坐标 列数
     *
     * @param loc
     * @return
     */
    public POSPrinter setAbsoluteHorizontal(int loc) {
        // h takes loc % 256 and l takes loc / 256, capped at 255. For example, loc = 300 gives h =
        // 44 and l = 1.
        int h = loc % 256;
        int l = loc / 256;
        if (l > 255)
            l = 255;
        sendData(EscCommands.absoluteHorizontal(h, l));
        return this;
    }


    /**
     * 设置相对横坐标
     *
     * @param loc
     * @return
     */
    public POSPrinter setRelativeHorizontal(int loc) {
        // Same split as the absolute version, for example 520 gives 8 and 2, but the position is
        // relative to the current one.
        int h = loc % 256;
        int l = loc / 256;
        if (l > 255)
            l = 255;
        sendData(EscCommands.relativeHorizontal(h, l));
        return this;
    }

    /**
     * 设置绝对纵坐标
     *
     * @param loc
     * @return
     */
    public POSPrinter setAbsoluteVertical(int loc) {
        // Same low and high split as the horizontal setters, sent as the page-mode absolute
        // vertical command.
        int h = loc % 256;
        int l = loc / 256;
        if (l > 255)
            l = 255;
        sendData(EscCommands.pageAbsoluteVertical(h, l));
        return this;
    }


    /**
     * 设置相对纵坐标
     *
     * @param loc
     * @return
     */
    public POSPrinter setRelativeVertical(int loc) {
        // Same low and high split, sent as the page-mode relative vertical command.
        int h = loc % 256;
        int l = loc / 256;
        if (l > 255)
            l = 255;
        sendData(EscCommands.pageRelativeVertical(h, l));
        return this;
    }


    /**
     * 设置文本样式
     *
     * @param attribute
     * @param textSize
     * @return
     */
    public POSPrinter setTextStyle(int attribute, int textSize) {
        // Uses the same attribute bits as printText, but sends an explicit off for every unset bit
        // and sends no text and no reset, so the style stays in force for later text.
        ArrayList<byte[]> list = new ArrayList<>();
        if ((attribute & 0x01) > 0) {
            list.add(EscCommands.reverse(1));
        } else {
            list.add(EscCommands.reverse(0));
        }

        if ((attribute & 0x08) > 0) {
            list.add(EscCommands.bold(1));
        } else
            list.add(EscCommands.bold(0));

        if ((attribute & 0x10) > 0) {
            list.add(EscCommands.rotate90(1));
        } else
            list.add(EscCommands.rotate90(0));

        if ((attribute & 0x100) > 0) {
            list.add(EscCommands.underline(2));
        } else if ((attribute & 0x80) > 0) {
            list.add(EscCommands.underline(1));
        } else
            list.add(EscCommands.underline(0));

        list.add(EscCommands.characterSize(textSize));
        sendData(list);
        return this;
    }


    /**
     * 设置打印对齐方式
     *
     * @param alignmode 对齐方式
     * @return
     */
    public POSPrinter setAlignment(int alignmode) {
        // The alignment stays in force until it is changed. The print helpers reset it to 0 after
        // their own output.
        sendData(EscCommands.align(alignmode));
        return this;
    }


    /**
     * 下载形象位图到NV中
     *
     * @param filePath  图片路径，多个图片用英文逗号隔开，NVn取值0-n，注意，最大读区不能超过上限；
     * @param PrintWidth
     * @return
     */
    public POSPrinter downloadNVImage(String filePath, int PrintWidth) {
        return downloadNVImage(filePath, PrintWidth, AlgorithmType.None);
    }

    /**
     * 下载形象位图到NV中
     *
     * @param filePath  图片路径，多个图片用英文逗号隔开，NVn取值0-n，注意，最大读区不能超过上限；
     * @param PrintWidth
     * @param algorithmType   灰度图处理算法
     * @return
     */
    public POSPrinter downloadNVImage(String filePath, int PrintWidth, AlgorithmType algorithmType) {
        // Paths are split on commas with no trimming, so spaces around a comma become part of the
        // path. Each file is decoded at reduced size and all bitmaps are downloaded together.
        String[] filesPath = filePath.split(",");
        List<Bitmap> list = new ArrayList<>();
        for (String path : filesPath) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int imageWidth = options.outWidth;
            int imageHeight = options.outHeight;

            // The height is scaled to twice PrintWidth. For example, 800x400 with PrintWidth 200
            // gives 400*400/800 = 200, so the request is 400x200 and the sample size is 2.
            imageHeight = imageHeight * PrintWidth * 2 / imageWidth;
            options.inJustDecodeBounds = false;
            options.inSampleSize = calculateInSampleSize(options, PrintWidth * 2, imageHeight);
            list.add(BitmapFactory.decodeFile(path, options));
        }
        downloadNVImage(list, PrintWidth, algorithmType);
        return this;
    }
    /**
     * 下载形象位图到NV中
     *
     * @param bmpList    位图 多个用List传参,NVn取值0-n，注意，最大读区不能超过上限；
     * @param PrintWidth
     * @return
     */
    public POSPrinter downloadNVImage(List<Bitmap> bmpList, int PrintWidth) {
        return downloadNVImage(bmpList, PrintWidth, AlgorithmType.None);
    }

    /**
     * 下载形象位图到NV中
     *
     * @param bmpList    位图 多个用List传参,NVn取值0-n，注意，最大读区不能超过上限；
     * @param PrintWidth
     * @param algorithmType   灰度图处理算法
     * @return
     */
    public POSPrinter downloadNVImage(List<Bitmap> bmpList, int PrintWidth, AlgorithmType algorithmType) {
        // All bitmaps go into one define command, so their order in the list decides their NV
        // index.
        sendData(EscCommands.defineNvImages(bmpList, PrintWidth, algorithmType));
        return this;
    }


    /**
     * 清除nv图片
     *
     * @return
     */
    public POSPrinter clearNVImage() {
        // A single fixed sequence with no parameters.
        sendData(new byte[]{0x1C, 'q', 0x01, 0x01, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00});
        return this;
    }


    /**
     * 打印指定的图片NV
     *
     * @param N n用于指定打印的图片序号，范围(0-n),NVn
     * @param M m的取值范围0-3，分别代表进行一倍宽高，二倍宽高，三倍宽高，四倍宽高的打印；
     * @return
     */
    public POSPrinter printNVImage(int N, int M) {
        // N picks the stored image and M the magnification, both passed through without range
        // checks.
        sendData(EscCommands.printNvImage(N, M));
        return this;
    }


    /**
     * 初始化打印机
     *
     * @return
     */
    public POSPrinter initializePrinter() {
        // Sends the initialize command only. Local state such as pending transactions is left as
        // it is.
        sendData(EscCommands.initialize());
        return this;
    }


    /**
     * 选择位图打印模式
     *
     * @param model m的取值范围0-1,32,33，其余无效
     * @param bytes 编码之后的位图数据
     * @return
     */
    @Deprecated
    public POSPrinter selectBitmapModel(int model, byte[] bytes) {

        // In modes 32 and 33 each column takes three bytes, so 900 bytes become 300 columns, sent
        // as low byte 44 and high byte 1.
        int length = bytes.length;
        if (model == 32 || model == 33)
            length = length / 3;
        sendData(EscCommands.bitImage(model, length % 256, length / 256, bytes));
        return this;

    }

    /**
     * @param width 位图宽度
     * @param mode  位图模式
     * @param bmp   位图
     */
    public POSPrinter selectBitmapModel(int mode, int width, Bitmap bmp) {
        // Bands are 24 rows high in modes 32 and 33 and 8 rows high in the other modes. The bitmap
        // is scaled to width and cut into bands of that height.
        int p = 8;
        if (mode == 32 || mode == 33)
            p = 24;

        Bitmap bmpSrc = BitmapUtils.scale(bmp, width);
        List<Bitmap> list = BitmapUtils.split(p, bmpSrc);
        // The header carries the mode and the column count as low byte and high byte. For example,
        // width 384 gives 128 and 1. The same header is reused for every band.
        byte[] headMode = new byte[]{0x1B, 0x2A, (byte) mode, (byte) (width % 256), (byte) ((width) / 256)};

        byte[] lineSpace = new byte[]{0x1B, 0x32};
        List<byte[]> commands = new ArrayList<>();
        // An empty array is added first, ahead of the band commands.
        commands.add(new byte[]{});
        for (Bitmap bp : list) {
            commands.add(headMode);

            if (mode == 32 || mode == 33) {

                commands.add(EscImages.columns24(bp, width));
            } else {
                commands.add(EscImages.columns8(bp, width));
            }
            commands.add(new byte[]{'\n'});
        }
        // The lineSpace command is sent once, after the last band. Each band is followed by a
        // newline so the next band prints below it.
        commands.add(lineSpace);
        sendData(commands);

        return this;


    }

    /**
     * 设置行间距
     *
     * @param dis
     * @return
     */
    public POSPrinter setLineSpacing(int dis) {
        // -1 is a sentinel that selects the default spacing. Any other value is sent as an
        // explicit spacing.
        if (dis == -1)
            sendData(EscCommands.defaultLineSpacing());
        else
            sendData(EscCommands.lineSpacing(dis));
        return this;
    }


    /**
     * 字符上下颠倒打印模式
     *
     * @param model
     * @return
     */
    public POSPrinter setTurnUpsideDownMode(boolean model) {
        // The boolean is sent as 0 or 1.
        int m = 0;
        if (model) {
            m = 1;
        }
        sendData(EscCommands.upsideDown(m));
        return this;
    }


    /**
     * 选择页码
     *
     * @param CodePage
     * @return
     */
    public POSPrinter selectCodePage(int CodePage) {
        sendData(EscCommands.codePage(CodePage));
        return this;
    }


    /**
     * 选择指令生效页码
     *
     * @param CodePage
     * @return
     */
    public POSPrinter selectDefaultCodePage(int CodePage) {
        sendData(EscCommands.defaultCodePageSetting(CodePage));
        return this;
    }

    /**
     * 选择字符库
     *
     * @param fontscope
     * @return
     */
    public POSPrinter selectCharacterFont(int fontscope) {
        sendData(EscCommands.font(fontscope));
        return this;
    }


    /**
     * 设置是否打印汉字
     *
     * @param printCn
     */
    public void setChineseModel(boolean printCn) {
        // Sends 128 when printCn is true and 136 when it is false.
        sendData(EscCommands.chinesePrintingSetting(printCn ? 128 : 136));
    }

    /**
     * 设置字符右间隔
     *
     * @param dis
     * @return
     */
    public POSPrinter setCharRightSpace(byte dis) {
        sendData(EscCommands.rightSpacing(dis));
        return this;
    }


    /**
     * 设置打开或关闭自动返回模式的条件
     *
     * @param status
     * @return
     */
    public POSPrinter openOrCloseAutoReturnPrintState(int status) {
        sendData(EscCommands.autoStatusBack(status));
        return this;
    }


    public POSPrinter printTable(PTable pTable) {
        try {
            // The table writes to the connection itself instead of going through sendData, so
            // nothing is logged here. An encoding failure is rethrown unchecked.
            pTable.print(connection,CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        return this;
    }

    @Override
    public POSPrinter sendData(byte[] content) {
        // Narrows the return type so the base send can be chained.
        super.sendData(content);
        return this;
    }

    public POSPrinter printPDF417(String text) {
        // The defaults are module width and height 3, automatic columns and rows (0), option 0x30
        // with format 0, and left alignment.
        return printPDF417(text, 3, 3, 0, 0, 0x30, 0, 0);
    }

    public POSPrinter printPDF417(String text, int X, int Y, int XY, int H, int Option, int Format, int align) {
        // Module width X and height Y are clamped to 2 to 8. For example, 1 becomes 2 and 10
        // becomes 8.
        if (X < 2)
            X = 2;
        if (X > 8)
            X = 8;
        if (Y < 2)
            Y = 2;
        if (Y > 8)
            Y = 8;
        // Any XY below 3 becomes 0, not 3, and values above 30 are capped at 30.
        if (XY < 3)
            XY = 0;
        if (XY > 30)
            XY = 30;
        // H keeps 0, values 1 and 2 are raised to 3, and values above 90 become 90.
        if (H < 3 && H != 0)
            H = 3;
        if (H > 90)
            H = 90;
        if (Option < 0x30)
            Option = 0x30;
        if (Option > 0x31)
            Option = 0x31;
        if (Format < 0)
            Format = 0;
        // With Option 0x30, Format is capped at 8 and turned into an ASCII digit, for example 5
        // becomes 53. Otherwise it is capped at 40 and sent as is.
        if (Option == 0x30) {
            if (Format > 8)
                Format = 8;
            Format = Format + 48;
        } else if (Format > 40)
            Format = 40;
        byte[] X_bytes = new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x30, 0x43, (byte) X};
        byte[] Y_bytes = new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x30, 0x44, (byte) Y};
        byte[] XY_bytes = new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x30, 0x41, (byte) XY};
        byte[] H_bytes = new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x30, 0x42, (byte) H};
        byte[] Option_bytes = new byte[]{0x1D, 0x28, 0x6B, 0x04, 0x00, 0x30, 0x45, (byte) Option, (byte) Format};
        byte[] Length_H_L = new byte[]{0x1D, 0x28, 0x6B, 0x00, 0x00, 0x30, 0x50, 0x30};
        byte[] Length_H_L_end = new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x30, 0x51, 0x30};
        Option_bytes[7] = (byte) Option;
        Option_bytes[8] = (byte) Format;
        byte[] textbytes = null;
        try {
            textbytes = text.getBytes(CHARSET);
            // The length field counts the text bytes plus 3, low byte first. For example, 10 text
            // bytes give 13 and 0.
            int Length = textbytes.length + 3;
            byte L_L = (byte) (Length % 256);
            byte L_H = (byte) (Length / 256);
            Length_H_L[3] = L_L;
            Length_H_L[4] = L_H;
            // The setup commands, then the stored data, then the print command are each sent as
            // separate writes in this fixed order.
            setAlignment(align);
            sendData(XY_bytes);
            sendData(H_bytes);
            sendData(X_bytes);
            sendData(Y_bytes);
            sendData(Option_bytes);
            sendData(Length_H_L);
            sendData(textbytes);
            sendData(Length_H_L_end);
            // Alignment is reset only when a non-zero alignment was set.
            if (align != 0)
                setAlignment(0);
            return this;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public POSPrinter sendData(List<byte[]> bytes) {
        // The packet list is logged after it is sent.
        super.sendData(bytes);
        PacketLogger.log(bytes);
        return this;
    }

    /**
     * 缓存指令
     * @param isSave
     */
    public void setTransaction(boolean isSave) {
        // Passes the flag to the connection, which decides what is buffered.
        connection.setTransaction(isSave);
    }

    /**
     * 清空缓存
     */
    public void clearTransaction(){
        connection.clearTransaction();
    }

    public void transactionPrint(IStatusCallback statusRecCallBack) {
        // The connection must be an AbstractPrinterPort, or the cast throws on the background
        // thread. After the buffered data is flushed, the method waits up to 5000 ms and reports 1
        // for any reply and 0 for none.
        POSConnect.backgroundThreadExecutor.execute(() -> {
            ((AbstractPrinterPort) connection).onReady();
            connection.transactionPrint();
            connection.sendSync(new byte[]{});
            byte[] statusArray = connection.readSync(5000);
            POSConnect.mainThreadExecutor.execute(() -> {
                if (statusArray == null || statusArray.length <= 0) {
                    statusRecCallBack.receive(0);
                } else {
                    statusRecCallBack.receive(1);
                }
            });

        });
    }

    /**
     * 查询打印机信息
     *
     * @param infoCallback
     */
    public void getPrinterInfo(IInfoCallback infoCallback) {
        // Runs the queries one after another on the background thread and needs an
        // AbstractPrinterPort connection.
        POSConnect.backgroundThreadExecutor.execute(() -> {
            ((AbstractPrinterPort) connection).onReady();
            PrinterInfo printerInfo = new PrinterInfo(connection.getConnectType());
            //型号ID
            String modelId;
            // On the first failed query readInfo has already posted null, so returning here keeps
            // the callback from firing twice.
            if (null == (modelId = readInfo(new byte[]{}, infoCallback)))
                return;
            printerInfo.modelId = modelId;

            //固件版本
            String version;
            if (null == (version = readInfo(new byte[]{0x1D, 0x49, 0x41}, infoCallback)))
                return;
            printerInfo.firmwareVersion = version;

            //内部代码
            String codeName;
            if (null == (codeName = readInfo(new byte[]{0x1D, 0x49, 0x42}, infoCallback)))
                return;
            printerInfo.markerName = codeName;

            //序列号
            String serialNum;
            if (null == (serialNum = readInfo(new byte[]{0x1D, 0x49, 0x44}, infoCallback)))
                return;
            printerInfo.serialNumber = serialNum;
            // The serial number also serves as the unique id.
            printerInfo.printerUniqueId = serialNum;

            //型号名
            String modelName;
            if (null == (modelName = readInfo(new byte[]{0x1D, 0x49, 0x43}, infoCallback)))
                return;
            printerInfo.modelName = modelName;
            // The filled info is delivered only after all five queries have succeeded.
            POSConnect.mainThreadExecutor.execute(() -> infoCallback.receive(printerInfo));
        });

    }


    /**
     * wifi配置
     *
     * @param ip
     * @param mask
     * @param gateway
     * @param ssid
     * @param pwd
     * @param encryptWay 加密方式
     */
    public void wifiConfig(byte[] ip, byte[] mask, byte[] gateway, String ssid, String pwd, byte encryptWay) {
        // Layout of the buffer: header, then ip, mask, gateway, one encryption byte, SSID, a 0
        // terminator, optional password, a 0 terminator.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        writeTo(buffer, new byte[]{});
        writeTo(buffer, ip);
        writeTo(buffer, mask);
        writeTo(buffer, gateway);
        buffer.write(encryptWay);
        writeTo(buffer, toBytes(ssid));
        buffer.write(0);
        // An empty or null password adds no bytes, but the 0 terminator is still written after it.
        if (!TextUtils.isEmpty(pwd))
            writeTo(buffer, toBytes(pwd));
        buffer.write(0);
        sendData(buffer.toByteArray());
    }


    /**
     * 设置Ip
     *
     * @param ip
     */
    public void setIp(byte[] ip) {
        // The address bytes are appended after the four-byte prefix without any length check.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        writeTo(buffer, new byte[]{0x1F, 0x1B, 0x1F, 0x22});
        writeTo(buffer, ip);
        sendData(buffer.toByteArray());
    }

    /**
     * 设置NetMask
     *
     * @param netM
     */
    public void setMask(byte[] netM) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        writeTo(buffer, new byte[]{0x1F, 0x1B, 0x1F, (byte) 0xb0});
        writeTo(buffer, netM);
        sendData(buffer.toByteArray());
    }

    /**
     * 设置网关
     *
     * @param netNet
     */
    public void setGateway(byte[] netNet) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        writeTo(buffer, new byte[]{0x1F, 0x1B, 0x1F, (byte) 0xb1});
        writeTo(buffer, netNet);
        sendData(buffer.toByteArray());
    }

    /**
     * 设置网络全体
     *
     * @param ip
     * @param mask
     * @param gateway
     * @param isDHCPOpen
     */
    public void setNetAll(byte[] ip, byte[] mask, byte[] gateway, boolean isDHCPOpen) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // After the prefix come one DHCP byte (1 or 0) and the byte 0x5a, then ip, mask and
        // gateway, all as given.
        writeTo(buffer, new byte[]{0x1F, 0x1B, 0x1F, (byte) 0x91, 0x00, 'I', (byte) 0xfa});
        buffer.write(isDHCPOpen ? 1 : 0);
        buffer.write(0x5a);
        writeTo(buffer, ip);
        writeTo(buffer, mask);
        writeTo(buffer, gateway);
        sendData(buffer.toByteArray());
    }


    /**
     * 蓝牙
     *
     * @param bluetoothName 蓝牙名
     * @param blueToothPIN  蓝牙密码
     */
    public void setBluetooth(String bluetoothName, String blueToothPIN) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // After the first fixed block the name is added only if it is non-empty. The PIN block
        // follows, with the PIN only if it is non-empty, and the fixed trailer closes the buffer.
        writeTo(buffer, new byte[]{0x1F, 0x1B, 0x1F, 0x62, 0x74, 0x73, 0x0d, 0x0a, 0x41, 0x54, 0x2b, 0x4e, 0x41, 0x4d, 0x45});

        if (!TextUtils.isEmpty(bluetoothName))
            writeTo(buffer, toBytes(bluetoothName));

        byte[] pinCommand = new byte[]{0x0d, 0x0a, 0x41, 0x54, 0x2b, 0x50, 0x49, 0x4e};
        writeTo(buffer, pinCommand);

        if (!TextUtils.isEmpty(blueToothPIN)) {
            writeTo(buffer, toBytes(blueToothPIN));
        }
        buffer.write(0x0d);
        buffer.write(0x0a);
        buffer.write(0x0d);
        buffer.write(0x0a);
        buffer.write(0x00);
        buffer.write(0x00);
        sendData(buffer.toByteArray());
    }


    /**
     * 获取序列号
     *
     * @param iDataCallback
     */
    public void getSerialNumber(IDataCallback iDataCallback) {
        // Returns silently without a connection. Otherwise the reply, read for up to 3000 ms, is
        // handed raw to iDataCallback.
        if (null == connection)
            return;
        sendData(new byte[]{});
        connection.readData(3000, iDataCallback);
    }

    @Override
    protected void resetPrinter() {
        if (connection == null)
            return;
        // Uses sendSync directly instead of sendData, so the write happens immediately and is not
        // logged.
        connection.sendSync(new byte[]{0x10, 0x04, 0x01});
    }

}
