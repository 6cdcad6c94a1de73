/*
 * Builds the bytes of a text table and sends them in one sendData call. print emits the header
 * row, then for each section an optional title line, its cells, an optional remark line and
 * optional barcode commands, in that order. rowBytes places cells side by side: wrap splits each
 * cell into lines that fit its column's byte width, and every line is padded with spaces to that
 * width, so each printed line is the sum of the widths.
 */
package net.posprinter.model;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import net.posprinter.IDeviceConnection;

/**
 * A table: a header row of titles with the widths of its columns, then its rows. A width counts
 * the bytes of the text in the printer's charset, so a Chinese character takes two.
 */
public class PTable {
    private final String[] titles;
    private final int[] widths;
    private final List<TableSection> sections = new ArrayList<>();

    public PTable(String[] titles, int[] widths) {
        this.titles = titles;
        this.widths = widths;
    }

    public PTable addRow(String[] row) {
        sections.add(new TableSection(row));
        return this;
    }

    public PTable addRow(String title, String[] row) {
        sections.add(new TableSection(title, row));
        return this;
    }

    public PTable addRow(String title, String[] row, String remark) {
        sections.add(new TableSection(title, row, remark));
        return this;
    }

    public PTable addRow(String title, String[] row, String remark, TableBarcode barcode) {
        sections.add(new TableSection(title, row, remark, barcode));
        return this;
    }

    public void print(IDeviceConnection connection, String charset) throws UnsupportedEncodingException {
        List<byte[]> list = new ArrayList<>();
        list.add(rowBytes(titles, charset));
        for (TableSection section : sections) {
            String titleLine = section.titleLine();
            if (titleLine != null) {
                // The title and remark lines are sent as returned, with no padding or newline
                // added here.
                list.add(titleLine.getBytes(charset));
            }
            list.add(rowBytes(section.getRows(), charset));
            String remarkLine = section.remarkLine();
            if (remarkLine != null) {
                list.add(remarkLine.getBytes(charset));
            }
            List<byte[]> barcodeBytes = section.barcodeBytes();
            if (barcodeBytes != null) {
                list.addAll(barcodeBytes);
            }
        }
        connection.sendData(list);
    }

    // the cells side by side, each wrapped to its column's width and padded with spaces
    private byte[] rowBytes(String[] cells, String charset) throws UnsupportedEncodingException {
        List<List<String>> columns = new ArrayList<>();
        int lines = 0;
        for (int i = 0; i < widths.length; i++) {
            // A row with fewer cells than widths gets empty cells; cells past widths.length are
            // dropped.
            List<String> cellLines = wrap(i < cells.length ? cells[i] : "", widths[i], charset);
            columns.add(cellLines);
            // lines is the tallest cell's count, so shorter columns get blank padding on the extra
            // lines.
            lines = Math.max(lines, cellLines.size());
        }
        StringBuilder builder = new StringBuilder();
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < widths.length; i++) {
                String text = line < columns.get(i).size() ? columns.get(i).get(line) : "";
                builder.append(text);
                // Padding counts encoded bytes, not chars: "Qty" in width 6 takes 3 bytes and gets
                // 3 spaces; text already at or past its width gets none.
                for (int used = text.getBytes(charset).length; used < widths[i]; used++) {
                    builder.append(' ');
                }
            }
            builder.append('\n');
        }
        return builder.toString().getBytes(charset);
    }

    /**
     * Walks code points so a surrogate pair stays whole, and breaks before a character that would
     * overflow, but never on an empty line, so a character wider than the column still gets a line
     * of its own. For example, "Coffee and cake" at width 6 becomes "Coffee", " and c", "ake".
     */
    private List<String> wrap(String text, int width, String charset) throws UnsupportedEncodingException {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        int used = 0;
        for (int i = 0; i < text.length(); i = text.offsetByCodePoints(i, 1)) {
            String character = new String(Character.toChars(text.codePointAt(i)));
            int size = character.getBytes(charset).length;
            if (used + size > width && line.length() > 0) {
                lines.add(line.toString());
                line.setLength(0);
                used = 0;
            }
            line.append(character);
            used += size;
        }
        // Empty text still yields one empty line, so its column is padded rather than skipped.
        if (line.length() > 0 || lines.isEmpty()) {
            lines.add(line.toString());
        }
        return lines;
    }
}
