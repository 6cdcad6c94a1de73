/*
 * Single-method callback that hands one String to its receiver.
 */
package net.posprinter.posprinterface;

public interface IStrCallback {
    void receive(String str);
}
