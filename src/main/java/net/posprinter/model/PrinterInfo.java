/*
 * Holds descriptive strings for a printer, with the connection type set from a numeric code and
 * the other fields filled in by assignment.
 */
package net.posprinter.model;

public class PrinterInfo {
    public String modelName;
    public String firmwareVersion;
    public String markerName;
    public String connectionType;
    public String modelId;
    public String serialNumber;
    public String printerUniqueId;


    /**
     * connectType is 1-based: 1 gives "USB", 3 "NET", 4 "SERIAL" and 5 "NFC". Zero, negative
     * numbers and values above 5 throw ArrayIndexOutOfBoundsException.
     */
    public PrinterInfo(int connectType) {
        String[] connectionTypes = new String[]{"USB", "", "NET", "SERIAL", "NFC",};
        connectionType = connectionTypes[connectType - 1];
    }

    @Override
    public String toString() {
        return "PrinterInfo{" +
                "modelName='" + modelName + '\'' +
                ", firmwareVersion='" + firmwareVersion + '\'' +
                ", markerName='" + markerName + '\'' +
                ", connectionType='" + connectionType + '\'' +
                ", modelId='" + modelId + '\'' +
                ", serialNumber='" + serialNumber + '\'' +
                ", printerUniqueId='" + printerUniqueId + '\'' +
                '}';
    }
}
