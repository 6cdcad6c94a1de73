/*
 * Callback receiving bytes read through an IDeviceConnection's read methods.
 */
package net.posprinter.posprinterface;

public interface IDataCallback {
    void receive(byte[] data);
}
