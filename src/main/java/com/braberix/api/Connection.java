/*
 * Base for every connection: it holds the device, the fixed reconnect mode and the current status,
 * and it owns a background thread that reopens the link on request. reconnect only raises the
 * volatile isReconnecting flag, and only in Automatic mode. The thread is started in the
 * constructor and loops for the object's lifetime. When it sees the flag, it calls close and then
 * open after a growing delay, and clears the flag once open succeeds. Subclasses report status
 * through setConnectionStatus, which forwards each change to the EventHandler and resets the
 * attempt counter on Connected.
 */
package com.braberix.api;

import java.io.IOException;
import java.util.Map;

abstract class Connection implements HardwareListener
{
    /**
     * Written by reconnect, the background thread and ConnectionManager.disconnect from different
     * threads; volatile makes each write visible to the loop.
     */
    protected volatile boolean isReconnecting;
    private Thread reconnectionThread;
    private int reconnectAttempts;
    private final Connection.Mode mode;
    protected ConnectionStatus connectionStatus = ConnectionStatus.Disconnected;
    protected Device device;

    public Connection(Device device, Connection.Mode mode) 
    {
        this.device = device;
        this.mode = mode;
        this.reconnectAttempts = 0;
        // The thread starts before subclass constructors finish, but it touches subclass state
        // only after isReconnecting is set.
        this.reconnectionThread = createReconnectionThread();
        this.reconnectionThread.start();

        if (this.device == null)
            Logger.Log(LogLevel.Debug, "Required parameter device is missing");
    }

    public abstract boolean open();
    public abstract boolean close();
    public abstract boolean write(byte[] data) throws IOException;
    public abstract int read(byte[] buffer) throws IOException;

    void setDevice(Device device) 
    {
        this.device = device;
    }

    public final ConnectionStatus getConnectionStatus() 
    {
        return this.connectionStatus;
    }

    public final Device getDevice()
    {
        return device;
    }

    public boolean stopWorking(boolean force)
    {
        return true;
    }

    public void reconnect()
    {
        if (isReconnecting) 
        {
            Logger.Log(LogLevel.Full, "We are already attempting to reconnect.");
            return;
        }

        // In Manual mode the call does nothing, so a dropped link stays down until the caller
        // connects again.
        if (this.mode == Mode.Automatic)
        {
            this.isReconnecting = true;
        }
    }

    private Thread createReconnectionThread()
    {
        return new Thread(new Runnable() 
            {

            @Override
            public void run()
            {
                while(true)
                {
                    if(Connection.this.isReconnecting)
                    {
                        try
                        { 
                            Connection.this.close();
                        } 
                        catch (Exception exception) 
                        {
                            Logger.Log(LogLevel.Full, "Unable to close connection in reconnect method. Reason: " + exception.getMessage());
                        }

                        try 
                        {
                            Logger.Log(LogLevel.Full, "Attempting to reconnect. " + (++reconnectAttempts) + " out of " + Integer.MAX_VALUE + " attempts.");
                            // Delay is (2 << max(1, attempts % 6)) seconds: attempts 1 to 5 give
                            // 4, 8, 16, 32 and 64 s, attempt 6 gives 4 s (6 % 6 = 0, raised to 1),
                            // attempt 7 gives 4 s again, and the cycle repeats.
                            Thread.sleep((2 << Math.max(1, reconnectAttempts % 6)) * 1000);

                            // open runs on this thread; the flag clears only on success, so a
                            // failure leads to another close, sleep and open pass.
                            if (Connection.this.open())
                            {
                                isReconnecting = false;
                            }
                        } 
                        catch (Exception exception1) 
                        {
                            Logger.Log(LogLevel.Full, "Unable to open connection in reconnect method. Reason: " + exception1.getMessage());
                        }
                    } 
                    else 
                    {
                        try 
                        {
                            // The flag is polled every 10 s, so a reconnect request may wait up to
                            // 10 s before its first attempt.
                            Thread.sleep(10000);
                        } 
                        catch (Exception ignored) 
                        {
                            Logger.Log(LogLevel.Full, "Connection is up and running, we wait 10s");
                        }
                    }
                }
            }
        });
    }

    public boolean isConnected()
    {
        // Initializing counts as connected so that I/O works before the device's first data
        // arrives; the handle must also be valid.
        return  (this.connectionStatus == ConnectionStatus.Connected || this.connectionStatus == ConnectionStatus.Initializing)
                && this.isHandleValid();
    }

    protected abstract boolean isHandleValid();

    public abstract boolean isCommunicating();

    protected void connectionStatusChanged(ConnectionStatus status)
    {
        EventHandler.getInstance().connectionStatusChanged(status, this.device);
        if (status == ConnectionStatus.Connected)
        {
            // Resetting on Connected restarts the backoff at 4 s for the next outage.
            this.reconnectAttempts = 0;
        }
    }

    protected final void setConnectionStatus(ConnectionStatus status) 
    {
        // The field is written before listeners are told, so a listener reading
        // getConnectionStatus sees the new value.
        this.connectionStatus = status;
        connectionStatusChanged(status);
    }

    public abstract boolean enqueue(Frame.Code command, Map<String, Object> parameters);

    public enum Mode 
    {
        Manual,
        Automatic
    }
}
