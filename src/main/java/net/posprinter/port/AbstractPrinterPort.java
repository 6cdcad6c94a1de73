/*
 * Adds queuing, transactions, chunked writes, reads and status reporting on top of raw port
 * operations that subclasses supply (openPort, closePort, writeChunk, readChunk). After connect,
 * openPort runs on a background executor, a WriteLoop thread drains the byte queue, and listener
 * callbacks are posted to the main thread. After connectSync, data is written and listeners are
 * called on the caller's thread. The running flag gates every send and read, and close or
 * closeSync clears it. Data is read either by polling (readSync or readData) or by one background
 * read loop, and the two cannot be used together.
 */
package net.posprinter.port;

import static net.posprinter.result.PortResultCode.OpenPortRequestPermission;
import static net.posprinter.result.PortResultCode.OpenPortSuccess;
import static net.posprinter.result.PortResultCode.ReadDataSuccess;
import static net.posprinter.result.PortResultCode.WriteDataFailed;
import static net.posprinter.result.PortResultCode.WriteDataSuccess;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import net.posprinter.IConnectListener;
import net.posprinter.IDeviceConnection;
import net.posprinter.POSConnect;
import net.posprinter.posprinterface.IDataCallback;
import net.posprinter.posprinterface.IStatusCallback;
import net.posprinter.result.PortResult;
import net.posprinter.utils.PacketLogger;

public abstract class AbstractPrinterPort implements IDeviceConnection {

    /**
     * This class only clears this flag and never sets it to true, so the write loop and sendSync
     * do work only while an open port keeps it true.
     */
    protected boolean running = false;
    private IConnectListener connectListener;
    private Thread thread;

    protected final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
    private IStatusCallback sendCallback;
    protected String connectInfo = "";
    /**
     * Honoured only in async mode; sendData ignores it once connectSync has set syncMode.
     */
    private boolean transaction = false;
    private final List<byte[]> transactionBuffer = new ArrayList<>();
    private boolean syncMode = false;

    /**
     * When the port is closed, the data is dropped, and the "connect first" notice is throttled to
     * one per 2000 ms through lastStatusTime.
     */
    private void enqueue(byte[] data) {
        if (running) {
            if (syncMode) {
                sendSync(data);
            } else {
                try {
                    queue.put(data);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    notifyStatus(3, e.getMessage());
                    close();
                }
            }
        } else {
            PacketLogger.logWithTag("PrinterPort","startSend port is close");
            if (System.currentTimeMillis() - lastStatusTime > 2000) {
                lastStatusTime = System.currentTimeMillis();
                notifyStatus(3, "Please connect the device first");
            }
        }

    }

    private void enqueueAll(List<byte[]> dataList) {
        if (!running) {
            // Pending queued data is discarded along with the new list, and the list itself is
            // never queued.
            queue.clear();
            if (System.currentTimeMillis() - lastStatusTime > 2000) {
                lastStatusTime = System.currentTimeMillis();
                notifyStatus(3, "Please connect the device first");
            }
        } else {
            for (byte[] data : dataList) {
                if (syncMode) {
                    sendSync(data);
                } else {
                    enqueue(data);
                }
            }
        }

    }

    // writes the data in chunks of at most 512 bytes
    private PortResult writeData(byte[] data) {
        // Data shorter than 512 bytes returns writeChunk's own result unchanged. Longer data is
        // split: 1300 bytes become chunks of 512, 512 and 276.
        if (data.length < 512) {
            return writeChunk(data, 0, data.length);
        }

        int offset = 0;
        while (offset < data.length) {
            int len = Math.min(data.length - offset, 512);
            PortResult result = writeChunk(data, offset, len);
            // Stops at the first chunk that does not succeed and returns its result, and the
            // chunks before it have already been written.
            if (result.getCode() != WriteDataSuccess) {
                return result;
            }
            offset += len;
        }
        return new PortResult(WriteDataSuccess, "send " + data.length + " bytes.\n", data.length);
    }

    public abstract PortResult writeChunk(byte[] data, int pos, int len);

    public abstract PortResult readChunk();

    public abstract PortResult openPort(String connectInfo);

    public abstract void closePort();


    public abstract byte[] readRaw();

    @Override
    public void setSendCallback(IStatusCallback sendCallback) {
        PacketLogger.logWithTag("PrinterPort","setSendCallback");
        this.sendCallback = sendCallback;
    }

    @Override
    public void setConnectInfo(String connectInfo) {
        this.connectInfo = connectInfo;
    }

    @Override
    public void setTransaction(boolean transaction) {
        PacketLogger.logWithTag("PrinterPort","setTransaction " + transaction);
        this.transaction = transaction;
        // Turning transactions off flushes any buffered data at once through transactionPrint.
        if (!transaction) {
            if (!transactionBuffer.isEmpty()) {
                transactionPrint();
            }
        }
    }

    @Override
    public void clearTransaction() {
        PacketLogger.logWithTag("PrinterPort","clearTransaction");
        transactionBuffer.clear();
    }

    /**
     * Writes the buffer with sendSync on the calling thread, bypassing the queue even in async
     * mode. The buffer is cleared even when sendSync returns -1 because the port is closed.
     */
    @Override
    public boolean transactionPrint() {
        PacketLogger.logWithTag("PrinterPort","transactionPrint");
        if (!transactionBuffer.isEmpty()) {
            for (byte[] data : transactionBuffer) {
                sendSync(data);
            }
            transactionBuffer.clear();
            return true;
        }
        return false;
    }

    @Override
    public void connect(String connectInfo, IConnectListener connectListener) {
        PacketLogger.logWithTag("PrinterPort","connect IConnectListener：" + connectInfo);
        // The mode is reset before close(), so closing an existing connection here always takes
        // the async path of close.
        syncMode = false;
        if (running) close();
        this.connectInfo = connectInfo;
        this.connectListener = connectListener;
        // The result goes to onConnectResult, which starts the write loop on success.
        POSConnect.backgroundThreadExecutor.execute(() -> onConnectResult(openPort(connectInfo)));
    }

    @Override
    public boolean connectSync(String connectInfo, IConnectListener connectListener) {
        PacketLogger.logWithTag("PrinterPort","connectSync IConnectListener：" + connectInfo);
        syncMode = true;
        if (running) close();
        // Unlike connect, this opens the port on the calling thread.
        this.connectInfo = connectInfo;
        this.connectListener = connectListener;
        PortResult result = openPort(connectInfo);
        // Status 0 means connected and -1 means failed. A permission request reports nothing, so
        // the listener waits for a later result.
        if (result.getCode() == OpenPortSuccess) {
            notifyStatus(0, this.connectInfo);
        } else if (result.getCode() != OpenPortRequestPermission) {
            notifyStatus(-1, this.connectInfo);
        }
        PacketLogger.logWithTag("PrinterPort","connectSync IConnectListener " + (result.getCode()==OpenPortSuccess ? "Success" : "Fail"));
        return result.getCode() == OpenPortSuccess;
    }

    protected void onConnectResult(PortResult result) {
        if (result.getCode() == OpenPortSuccess) {
            PacketLogger.logWithTag("PrinterPort","connectResult CONNECT_SUCCESS");
            // Async mode only: sync-mode writes go straight through sendSync, so no queue reader
            // is needed.
            if (!syncMode) {
                thread = new Thread(new WriteLoop());
                thread.start();
            }
            notifyStatus(0, result.getMessage());
        } else if (result.getCode() != OpenPortRequestPermission) {
            PacketLogger.logWithTag("PrinterPort","connectResult CONNECT_FAIL");
            notifyStatus(-1, result.getMessage());
        }
    }

    @Override
    public void close() {
        PacketLogger.logWithTag("PrinterPort","close");
        running = false;
        // In sync mode the port is closed before close() returns. In async mode closeSync runs
        // later on the background executor.
        if (syncMode){
            closeSync();
            return;
        }
        if (!queue.isEmpty()) {
            PacketLogger.logWithTag("PrinterPort","DATA IS NOT EMPTY");
        }
        POSConnect.backgroundThreadExecutor.execute(() -> {
            closeSync();
            try{
                // the delay depends on the length of the copyright text
                Thread.sleep(POSConnect.GetCopyRight().length() - 120);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
        });
    }

    @Override
    public void closeSync() {
        running = false;
        PacketLogger.logWithTag("PrinterPort","closeSync");
        // Clearing the read callback ends a running read loop after its current readChunk returns.
        this.readCallback = null;
        closePort();
        if (thread != null) {
            // The write thread is normally blocked in queue.take, and the interrupt ends it
            // through its InterruptedException handler.
            thread.interrupt();
            thread = null;
        }
        queue.clear();
    }

    @Override
    public String getConnectInfo() {
        return this.connectInfo;
    }

    @Override
    public void sendData(byte[] data) {
        if (transaction && !syncMode) {
            transactionBuffer.add(data);
        } else {
            enqueue(data);
        }
    }

    @Override
    public void sendData(List<byte[]> dataList) {
        if (transaction && !syncMode) {
            transactionBuffer.addAll(dataList);
        } else {
            enqueueAll(dataList);
        }
    }

    /**
     * Returns data.length on success and -1 otherwise. Only WriteDataFailed reports status 4 and
     * closes the port; other failing codes just return -1.
     */
    @Override
    public int sendSync(byte[] data) {
        if (!running) {
            PacketLogger.logWithTag("PrinterPort","sendSync port is close");
            return -1;
        }
        PortResult result = writeData(data);
        if (result.getCode() == WriteDataFailed){
            notifyStatus(4, result.getMessage());
            close();
        }
        if (result.getCode() == WriteDataSuccess) {
            return data.length;
        } else {
            return -1;
        }
    }

    @Override
    public void readData(int timeOutMill, IDataCallback dataCallback) {
        // Throws while a read loop is active. In sync mode the callback runs on the caller's
        // thread. Otherwise the read runs on the background executor and the result is delivered
        // on the main thread, and it may be null (port closed) or empty (timeout).
        if (!this.readLoopRunning){
            if (this.syncMode) {
                byte[] bytes = readSync(timeOutMill);
                dataCallback.receive(bytes);
            } else {
                POSConnect.backgroundThreadExecutor.execute(() -> {
                    byte[] bytes = readSync(timeOutMill);
                    POSConnect.mainThreadExecutor.execute(() -> dataCallback.receive(bytes));
                });
            }
        } else {
            PacketLogger.logWithTag("PrinterPort","When using the startReadLoop method, the readData method cannot be used");
            throw new IllegalArgumentException("When using the startReadLoop method, the readData method cannot be used");
        }
    }

    @Override
    public void startReadLoop(IDataCallback dataCallback) {
        // Does nothing in sync mode. If a loop is already running, only its callback is replaced.
        if (this.syncMode)
            return;
        this.readCallback = dataCallback;
        if (this.readLoopRunning)
            return;
        readLoopRunning = true;
        readLoopThread = new Thread(()->{
            // Ends when the port closes, when stopReadLoop runs, when the callback is cleared, or
            // when a later startReadLoop has started another loop.
            while (running && readLoopRunning && readLoopThread == Thread.currentThread()) {
                PortResult result = readChunk();
                if (this.readCallback == null){
                    return;
                }
                if (result.getCode() == ReadDataSuccess) {
                    POSConnect.mainThreadExecutor.execute(() -> {
                        // The callback is read again at delivery, so data posted before
                        // stopReadLoop is dropped rather than delivered to a stale callback.
                        IDataCallback callback = this.readCallback;
                        if (callback == null)
                            return;
                        callback.receive(result.getData());
                    });
                }
            }
            if (readLoopThread == Thread.currentThread())
                this.readLoopRunning = false;
        });
        readLoopThread.start();
    }

    @Override
    public void stopReadLoop() {
        // The loop thread is not interrupted; it leaves after its current readChunk returns.
        this.readLoopRunning = false;
        this.readCallback = null;
    }

    @Override
    public void readData(IDataCallback dataCallback) {
        // Default timeout of 5000 ms.
        readData(5000, dataCallback);
    }

    @Override
    public byte[] readSync(int timeoutMill) {
        if (!this.readLoopRunning) {
            long start = System.currentTimeMillis();
            // Polls readChunk with 200 ms pauses until one read succeeds. With timeoutMill 1000
            // and instant failing reads, about five attempts are made before an empty array is
            // returned.
            while (System.currentTimeMillis() - start < timeoutMill) {
                if (!running) {
                    PacketLogger.logWithTag("PrinterPort","readSync: connect is close");
                    // null means the port closed during the wait, and an empty array means a
                    // timeout.
                    return null;
                }
                PortResult result = readChunk();
                if (result.getCode() == ReadDataSuccess) {
                    return result.getData();
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    // An interrupted sleep only shortens the pause; polling continues until the
                    // timeout.
                    e.printStackTrace();
                }
            }
            return new byte[0];
        } else {
            PacketLogger.logWithTag("PrinterPort","ReadSync when using the startReadLoop method, the readSync method cannot be used");
            throw new IllegalArgumentException("When using the startReadLoop method, the readSync method cannot be used");
        }
    }

    /**
     * Status codes used here are 0 connected, -1 connect failed, 3 not connected or queue
     * interrupted, and 4 write failed. In async mode the listener is read when the posted task
     * runs, not when it is posted.
     */
    protected void notifyStatus(int status, String msg) {
        if (this.syncMode){
            IConnectListener listener = this.connectListener;
            if (listener != null)
                listener.onStatus(status, this.connectInfo, msg);
        } else {
            POSConnect.mainThreadExecutor.execute(() -> {
                IConnectListener listener = this.connectListener;
                if (listener != null)
                    listener.onStatus(status, this.connectInfo, msg);
            });
        }
    }

    /**
     * Reports status 4 and then closes the port; in async mode both happen on the main thread.
     */
    protected void notifyWriteFailed(String msg) {
        if (syncMode){
            IConnectListener listener = this.connectListener;
            if (listener != null)
                listener.onStatus(4, this.connectInfo, msg);
            this.close();
        } else {
            POSConnect.mainThreadExecutor.execute(() -> {
                IConnectListener listener = this.connectListener;
                if (listener != null)
                    listener.onStatus(4, this.connectInfo, msg);
                close();
            });
        }
    }

    /**
     * Shared throttle clock for the "connect first" notices and the write loop's progress reports,
     * so one can suppress the other for 2000 ms.
     */
    private long lastStatusTime = 0;

    public void onReady() {
    }


    private boolean readLoopRunning = false;
    private IDataCallback readCallback;
    /**
     * Identifies the current read loop thread; each loop compares itself against it on every pass.
     */
    private volatile Thread readLoopThread;

    // takes queued data and writes it to the port while it is open
    class WriteLoop implements Runnable {

        @Override
        public void run() {
            PacketLogger.logWithTag("PrinterPort","start thread：" + Thread.currentThread().getName());
            try {
                while (running) {
                    // Blocks until data arrives or closeSync interrupts the thread.
                    byte[] data = queue.take();

                    PortResult result = writeData(data);

                    // On failure the loop stops itself and drops the queued data. sendCallback
                    // gets -1 directly on this thread, while the successful report below is posted
                    // to the main thread.
                    if (result.getCode() != WriteDataSuccess) {
                        running = false;
                        queue.clear();
                        notifyWriteFailed(result.getMessage());
                        if (sendCallback != null)
                            sendCallback.receive(-1);
                    } else if (sendCallback != null && System.currentTimeMillis() - lastStatusTime > 2000) {
                        // progress is reported at most every 2 seconds
                        lastStatusTime = System.currentTimeMillis();
                        POSConnect.mainThreadExecutor.execute(() -> {
                            // The value reported is the length of the one array just written, not
                            // a running total.
                            if (sendCallback != null)
                                sendCallback.receive(data.length);
                        });
                    }
                }
            } catch (InterruptedException e) {
                PacketLogger.logWithTag("PrinterPort","thread Interrupted:" + running);
            }
            PacketLogger.logWithTag("PrinterPort","end thread：" + Thread.currentThread().getName());
        }
    }


}
