/*
 * Holds one table section, made up of an optional title, its row strings, an optional remark and
 * an optional barcode. The line helpers return the title and remark ready to print.
 */
package net.posprinter.model;

import android.text.TextUtils;

import java.util.List;

/**
 * 表格一个行
 */
public class TableSection {
    private String title;
    private String[] rows;
    private String remark;
    private TableBarcode barcode;

    TableSection(String[] rows) {
        this.rows = rows;
    }

    TableSection(String title, String[] row) {
        this.title = title;
        this.rows = row;
    }

    TableSection(String title, String[] row, String remark) {
        this.title = title;
        this.rows = row;
        this.remark = remark;
    }

    public TableSection(String title, String[] row, String remark, TableBarcode barcode) {
        this.title = title;
        this.rows = row;
        this.remark = remark;
        this.barcode = barcode;
    }


    /**
     * A null or empty remark is returned unchanged; otherwise exactly one trailing newline is
     * ensured, so "Paid" becomes "Paid\n" and "Paid\n" stays as it is.
     */
    public String remarkLine() {
        if (TextUtils.isEmpty(remark) || remark.endsWith("\n")) {
            return remark;
        } else {
            return remark + "\n";
        }
    }

    public String[] getRows() {
        return rows;
    }

    /**
     * Same rule as remarkLine: null or empty titles pass through, and other titles get a newline
     * only when they lack one.
     */
    public String titleLine() {
        if (TextUtils.isEmpty(title) || title.endsWith("\n")) {
            return title;
        } else {
            return title + "\n";
        }
    }

    public TableBarcode getBarcode() {
        return barcode;
    }

    /**
     * Returns null rather than an empty list when the section has no barcode, so callers must
     * check for it.
     */
    public List<byte[]> barcodeBytes() {
        if (barcode != null) {
            return barcode.toBytes();
        }
        return null;
    }
}
