package net.posprinter;

/**
 * Receives the connection status
 */
public interface IConnectListener {
    void onStatus(int code, String connectInfo, String msg);
}
