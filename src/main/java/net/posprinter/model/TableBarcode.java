/*
 * Holds one barcode's settings and turns them into the ESC/POS commands that PTable.print appends
 * after a row. toBytes sets alignment, text position, module width and height, then sends the
 * barcode and resets alignment to 0, so the lines after it are not left with the barcode's
 * alignment.
 */
package net.posprinter.model;

import java.util.ArrayList;
import java.util.List;

import net.posprinter.PrinterBase;
import net.posprinter.esc.EscCommands;

/**
 * A barcode printed under a table's row, as POSPrinter.printBarCode prints it
 */
public class TableBarcode {
    private final String codeData;
    private final int codeType;
    private final int width;
    private final int height;
    private final int align;
    private final int hriFont;

    public TableBarcode(String codeData, int codeType, int width, int height, int align, int hriFont) {
        this.codeData = codeData;
        this.codeType = codeType;
        this.width = width;
        this.height = height;
        this.align = align;
        this.hriFont = hriFont;
    }

    public List<byte[]> toBytes() {
        List<byte[]> list = new ArrayList<>();
        list.add(EscCommands.align(align));
        list.add(EscCommands.hriPosition(hriFont));
        list.add(EscCommands.barcodeWidth(width));
        list.add(EscCommands.barcodeHeight(height));
        // The length byte counts chars, which matches the GBK bytes only when each char encodes to
        // one byte, as digits do.
        list.add(EscCommands.barcode(codeType, codeData.length(), codeData, PrinterBase.CHARSET));
        list.add(EscCommands.align(0));
        return list;
    }
}
