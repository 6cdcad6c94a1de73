/*
 * Callback receiving an int status, the type setSendCallback takes.
 */
package net.posprinter.posprinterface;

public interface IStatusCallback {
    void receive(int status);
}
