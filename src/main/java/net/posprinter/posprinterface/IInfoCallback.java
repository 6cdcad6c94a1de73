/*
 * Single-method callback that hands one PrinterInfo to its receiver.
 */
package net.posprinter.posprinterface;

import net.posprinter.model.PrinterInfo;

public interface IInfoCallback {
    void receive(PrinterInfo printerInfo);
}
