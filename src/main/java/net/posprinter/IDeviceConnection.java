/*
 * Declares what every printer connection offers: connecting asynchronously or synchronously,
 * sending one array or a list, reading once, with a timeout or in a loop, and grouping sends into
 * a transaction.
 */
package net.posprinter;

import java.util.List;

import net.posprinter.posprinterface.IDataCallback;
import net.posprinter.posprinterface.IStatusCallback;

/**
 * A connection to a printer
 */
public interface IDeviceConnection {
    void connect(String connectInfo, IConnectListener connectListener);

    boolean connectSync(String connectInfo, IConnectListener connectListener);

    void setConnectInfo(String connectInfo);

    void setSendCallback(IStatusCallback sendCallback);

    void close();

    void closeSync();

    int getConnectType();

    String getConnectInfo();

    boolean isConnect();

    void sendData(byte[] data);

    /**
     * PTable.print sends a whole table through this method as one list.
     */
    void sendData(List<byte[]> dataList);

    int sendSync(byte[] data);

    byte[] readSync(int timeoutMill);

    void readData(int timeOutMill, IDataCallback dataCallback);

    void readData(IDataCallback dataCallback);

    void startReadLoop(IDataCallback dataCallback);

    void stopReadLoop();

    void setTransaction(boolean transaction);

    void clearTransaction();

    boolean transactionPrint();
}
