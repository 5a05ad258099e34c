/*
 * Base connection to a card reader that ties a reader thread, a postman, a protocol processor and
 * the business logic together, all sharing the device's encoding. Bytes read from the link go into
 * the processor, and outgoing frames pass through enqueue, which gates signature responses and
 * cancels, before reaching the logic. Reaching Initializing starts the postman and reader threads
 * and inits the logic; any other status resets the logic. The postman's in-transaction flag is the
 * shared state that decides whether the connection is busy and whether it may stop.
 */
package com.braberix.api;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.Semaphore;

abstract class EftConnection extends Connection {

    private final Charset encoding;
    /**
     * Starts with zero permits. The reader releases one when its loop ends, and stopThread
     * acquires it to learn that the reader has finished. A new one is made for each reader thread.
     */
    protected Semaphore readerStopped;
    private final EftPostman postman;
    private final EftBusinessLogic logic;
    private final EftProtocolProcessor processor;
    /**
     * Volatile because stopThread clears it from another thread while the reader loop polls it.
     */
    private volatile boolean keepReading;
    /**
     * Replaced once terminated, since a Thread can be started only once.
     */
    private Thread readingThread;
    private boolean isCancelAllowed;
    private boolean pendingSignatureResponse;

    public EftConnection(Device device, Mode mode, InternetConnectionFactory internetConnectionFactory) {
        super(device, mode);

        this.encoding = getDevice().getEncoding();
        this.postman = new EftPostman(this);
        logic = new EftBusinessLogic(this, internetConnectionFactory);
        processor = new EftProtocolProcessor(postman, encoding);
    }

    @Override
    public final boolean enqueue(Frame.Code code, Map data) {
        if (code == Frame.Code.SignatureRequiredResponse) {
            if (!pendingSignatureResponse) {
                Logger.Log(LogLevel.Info, "A signature response was not pending. The response will not be sent to the card reader.");
                return false;
            }
            this.pendingSignatureResponse = false;
        }

        if (code == Frame.Code.IdleStateRequest) {
            if (!isCancelAllowed) {
                Logger.Log(LogLevel.Info, "Cancel is not allowed at this stage. The response will not be sent to the card reader.");
                return false;
            }
        }

        if (connectionStatus == ConnectionStatus.Connected && (!isCommunicating() || code == Frame.Code.SignatureRequiredResponse || code == Frame.Code.IdleStateRequest)) {
            //send to logic
            return logic.handleFrame(code, data);
        } else {
            return false;
        }
    }

    public void setCancelAllowed(boolean cancelAllowed) {
        this.isCancelAllowed = cancelAllowed;
    }

    public void setWaitingForSignature(boolean waitingForSignature) {
        this.pendingSignatureResponse = waitingForSignature;
    }

    /**
     * Starts the postman's thread before the reader thread.
     */
    private void initThreads() {
        postman.startThread();
        startThread();
    }

    public void processInput(final byte[] buffer, int len) {
        processor.processRawData(buffer, len);
    }

    /**
     * Clears the processor's state and the in-transaction flag, so isCommunicating reports false
     * afterwards.
     */
    public void resetEFT() {
        processor.resetState();
        getPostman().setInTransaction(false);
    }

    public Charset getEncoding() {
        return encoding;
    }

    public EftPostman getPostman() {
        return postman;
    }

    public EftBusinessLogic getLogic() {
        return logic;
    }

    @Override
    public void connectionStatusChanged(ConnectionStatus connectionStatus) {
        super.connectionStatusChanged(connectionStatus);
        if (connectionStatus == ConnectionStatus.Initializing) {
            initThreads();
            logic.init();
        } else {
            logic.reset();
        }
    }

    @Override
    public boolean isCommunicating() {
        return getPostman().isInTransaction();
    }

    @Override
    public boolean stopWorking(boolean hard) {
        // A soft stop is refused while a transaction runs. A hard stop goes ahead, though the
        // superclass receives false either way.
        if (getPostman().isInTransaction() && !hard) {
            return false;
        }
        super.stopWorking(false);
        stopThread();
        getPostman().stopThread();
        return true;
    }

    /**
     * readerThread() also makes a fresh semaphore and sets keepReading, so a stop aimed at an
     * earlier thread does not carry over.
     */
    private void startThread() {
        if (readingThread == null || readingThread.getState() == Thread.State.TERMINATED) {
            readingThread = readerThread();
        }
        if (!readingThread.isAlive()) {
            readingThread.start();
            Logger.Log(LogLevel.Full, "Reading thread started");
        }
    }

    /**
     * Asks the reader to stop, then waits for its permit: one immediate try, another after 100 ms,
     * and finally close() followed by a wait with no time limit. An interrupt during the sleep
     * only prints its trace. Nothing happens if no reader thread is alive.
     */
    public void stopThread() {
        if (readingThread != null && readingThread.isAlive()) {
            Logger.Log(LogLevel.Full, "Attempting to stop reading thread");
            keepReading = false;
            if (!readerStopped.tryAcquire()) {
                try {
                    Logger.Log(LogLevel.Full, "Unable to acquire the lock. Waiting a bit.");
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (!readerStopped.tryAcquire()) {
                    Logger.Log(LogLevel.Full, "Unable to acquire the lock. Harder measures...");
                    close();
                    readerStopped.acquireUninterruptibly();
                }
            }
        } else {
            Logger.Log(LogLevel.Full, "Reading thread was not running");
        }
    }

    private Thread readerThread() {
        // Zero permits, with fair ordering.
        this.readerStopped = new Semaphore(0, true);
        this.keepReading = true;
        return new Thread(new Runnable() {
            @Override
            public void run() {
                // The buffer is reused on every pass; lenRead tells the processor how much of it
                // holds new data.
                byte[] tmpData = new byte[1024];
                while (keepReading) {
                    try {
                        if (isConnected()) {
                            int lenRead = read(tmpData);
                            processInput(tmpData, lenRead);
                        } else {
                            Logger.Log(LogLevel.Debug, "Invalid socket");
                            // Polls once a second until the link is connected again.
                            Thread.sleep(1000);
                        }
                    } catch (InterruptedException e) {
                        Logger.Log(LogLevel.Full, "Reading thread interrupted.");
                    } catch (IOException e) {
                        // A read failure resets protocol state before reconnecting, then ends this
                        // loop and stops the postman thread.
                        Logger.Log(LogLevel.Debug, "Unable to read from socket. Will disconnect from device");
                        resetEFT();
                        reconnect();
                        keepReading = false;
                        getPostman().stopThread();
                    }
                }
                // Released once the loop exits, which lets stopThread's acquire succeed.
                readerStopped.release();
                Logger.Log(LogLevel.Full, "Reading thread stopped");
            }
        });
    }

}
