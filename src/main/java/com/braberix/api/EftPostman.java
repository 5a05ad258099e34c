package com.braberix.api;

import java.io.IOException;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

/**
 * Handles parcel distribution (data read and data written) in the background (using a thread).
 * Will take messages on the write queue, send them to Braberix, and request an ACK. If a NACK is received
 * it'll resend it; if no answer arrives within a certain period of time the postman is reset.
 * It'll also separate incoming messages (read queue) and distribute them to events, ACKs and process them if needed
 *
 */
class EftPostman implements EftEvent{

    /**
     * Timeout lengths in milliseconds, used as the Timer delay. Whichever timer fires has the
     * writing thread call reset(). FINANCIAL 45000 gives 45 s for a transaction response.
     */
    enum TimeoutNames{
        AKNOWLEDGMENT(20000),
        COMMAND(15000),
        FINANCIAL(45000);

        private final long value;

        TimeoutNames(long value) {
            this.value = value;
        }

        public long getValue() {
            return value;
        }
    }
    /**
     * Counts NACKs for the package in flight. An ACK or reset() sets the count back to zero, and
     * the third NACK ends the session.
     */
    private static final int MAX_ATTEMPTS = 3;
    private final static EnumSet<Frame.Code> FinancialCodes = EnumSet.of ( Frame.Code.SaleRequest , Frame.Code.SaleResponse ,
            Frame.Code.RefundRequest , Frame.Code.RefundResponse , Frame.Code.SaleReversalRequest , Frame.Code.SaleReversalResponse ,
            Frame.Code.RefundReversalRequest , Frame.Code.RefundReversalResponse , Frame.Code.ConnectRequest ,
            Frame.Code.ConnectResponse , Frame.Code.SendRequest , Frame.Code.SendResponse , Frame.Code.ReceiveRequest ,
            Frame.Code.ReceiveResponse , Frame.Code.DisconnectRequest , Frame.Code.DisconnectResponse) ;
    /**
     * Every code falls in exactly one of the two sets. The "strange frame" branches are therefore
     * reached only when a frame's code is null, since EnumSet.contains(null) is false.
     */
    private final static EnumSet<Frame.Code> commandCodes = EnumSet.complementOf(FinancialCodes);
    /**
     * Written by stopThread, writingThread() and the IOException handler, and read by the loop on
     * the writing thread, hence volatile.
     */
    private volatile boolean keepWriting;
    private Thread writingThread;
    private Queue<ExtendedFrame> writingQueue; //Frames which will be written
    private Queue<ExtendedFrame> readingQueue; //Frames which will be read
    private final TimeoutHandler timeoutHandler;
    private final EftConnection eftConnection; //the gateway where messages are passed
    private int attempts; //Number of attempts taken in a sequence (good or bad)
    private byte[] lastWrittenPackage; //Last written package (i.e. in case Braberix did not receive it properly)
    private boolean waitingForAnswer; //When we are sending something we need to be waiting for an answer
    private volatile boolean inTransaction; //In case user is sending a series of messages (i.e. Connect, Send, etc.)
    /**
     * Recreated with zero permits for each new thread. The run method releases one permit when its
     * loop ends, and stopThread waits for that permit.
     */
    private Semaphore writerStopped; //Used to stop the thread gracefully

    class ExtendedFrame{
        private final EftEvent.Type type; //An extra piece of information on top of the actual frame
        private final Frame frame;

        /**
         * Creates a copy of the original ExtendedFrame as a single frame
         * @param frame {@link ExtendedFrame}
         */
        public ExtendedFrame(ExtendedFrame frame){
            // The copy is forced to SingleFrame so later parts can be appended to it. Code, status
            // and validation length come from the first part.
            this.frame = new Frame(frame.getFrame().getCode(), frame.getFrame().getData(), frame.getFrame().getStatus(), Frame.Type.SingleFrame,
                    frame.getFrame().getValidationLength());
            this.type = frame.getType();
        }

        /**
         * Creates an ExtendedFrame. Used to create the right frame for reading/writing
         */
        public ExtendedFrame(Type type, Frame frame){
            this.frame = frame;
            this.type = type;
        }

        public Type getType() {
            return type;
        }

        public Frame getFrame() {
            return frame;
        }
    }

    /**
     * Creates the EftPostman using a EftConnection
     */
    public EftPostman(EftConnection eftConnection){
        this.waitingForAnswer = false;
        this.attempts = 0;
        this.timeoutHandler = new TimeoutHandler();
        this.eftConnection = eftConnection;
        // Util.empty marks that nothing has been written that a NACK could resend.
        this.lastWrittenPackage = Util.empty;
        this.writingQueue = new ConcurrentLinkedQueue<ExtendedFrame>();
        this.readingQueue = new ConcurrentLinkedQueue<ExtendedFrame>();
    }

    /**
     * Will stop the writing thread. This method will block until the thread has properly ended
     */
    public void stopThread(){
        if(writingThread != null && writingThread.isAlive()){
            Logger.Log(LogLevel.Full, "Attempting to stop writing thread");
            keepWriting = false;
            // Blocks until the loop sees keepWriting is false and releases the permit at the end
            // of run.
            writerStopped.acquireUninterruptibly(); //a nap, can't interrupt now!
        }
        else{
            Logger.Log(LogLevel.Full, "Writing thread was not running");
        }
    }

    /**
     * Starts the writing thread
     */
    public void startThread(){
        // A terminated Thread cannot be started again, so a new one is built. Building it also
        // makes a fresh semaphore and sets keepWriting.
        if(writingThread == null || writingThread.getState() == Thread.State.TERMINATED){
            writingThread = writingThread();
        }

        // Skips start() on a running thread, which would throw IllegalThreadStateException.
        if(!writingThread.isAlive()){
            writingThread.start();
            Logger.Log(LogLevel.Full, "Postman thread started");
        }
    }

    /**
     * Returns whether the user is inside a transaction or not
     */
    public boolean isInTransaction() {
        return inTransaction;
    }

    /**
     * Sets whether the user in inside a transaction or not
     */
    public void setInTransaction(boolean isInTransaction) {
        inTransaction = isInTransaction;
    }
    @Override
    public void onEftEvent(Type type , Frame frame) {
        // Only queues the event. All handling happens on the writing thread.
        addToReadQueue(type,frame);
    }

    /**
     * This will remove all info on the queues and stop sending and the user will need to re-send the message. Plus, the fluxes will reset
     */
    public void reset(){
        // Called only on the writing thread (a fired Timer queues TimeoutExpired for it). Timers
        // already scheduled are not cancelled here, and the writing thread keeps running.
        this.writingQueue.clear();
        this.readingQueue.clear();
        waitingForAnswer = false;
        attempts = 0;
        setInTransaction(false);
        this.lastWrittenPackage = Util.empty;
        Logger.Log(LogLevel.Debug, "Reset EftPostman");
    }

    /**
     * Adds a Frame to the queue to be written
     */
    public boolean addToWriteQueue(Frame frame){
        // Marked before queuing. Only reset() or setInTransaction(false) clears it; an ACK does
        // not.
        setInTransaction(true);
        // Outgoing frames carry no event type, and the writing path never reads it.
        return writingQueue.add(new ExtendedFrame(null, frame));
    }

    /**
     * Adds a series of frames to the queue to be written
     */
    public boolean addToWriteQueue(List<Frame> frames){
        // Returns the result of the last add only, so an empty list gives false.
        boolean added = false;
        for(Frame frame: frames){
            added = addToWriteQueue(frame);
        }
        return added;
    }

    /**
     * Adds a frame to the queue to be read. Type is it was read correctly
     */
    public boolean addToReadQueue(Type type, Frame frame){
        return readingQueue.add(new ExtendedFrame(type, frame));
    }

    /**
     * Adds a series of frames to the queue to be read. Type is it was read correctly
     */
    public boolean addToReadQueue(List<Type> types, List<Frame> frames){
        boolean added = false;
        // Types are paired with frames by index, so types must be at least as long as frames.
        for(int i = 0 ; i < frames.size() ; i++) {
            added = addToReadQueue(types.get(i), frames.get(i));
        }
        return added;
    }

    /**
     * Thread that will process the frames to be written and to be read
     */
    private Thread writingThread(){
        // Zero permits means stopThread blocks until this thread's run releases one.
        writerStopped = new Semaphore(0, true);
        this.keepWriting = true;
        return new Thread(new Runnable() {
            public void run() {
                // Holds the parts of a multipart message across loop iterations until the last
                // part arrives.
                ExtendedFrame frame = null; //use this to handle multiparted messages
                lastWrittenPackage = Util.empty;
                while(keepWriting){//Stop while we haven't stopped it yet
                    try{
                        // Incoming frames always take priority. A write starts only when the read
                        // queue is empty and the previous package has been acknowledged.
                        if (!readingQueue.isEmpty()) {
                            ExtendedFrame readFrame = readingQueue.poll();
                            switch (readFrame.getType()) {
                                // Thrown so that an end of session goes through the same teardown
                                // as a socket failure.
                                case EndOfSessionReceived:
                                    Logger.Log(LogLevel.Debug, "End of session");
                                    throw new IOException("Handle will be broken");
                                case FrameReceived:
                                    // A response stops the timer of its category. The ACK timer is
                                    // left alone.
                                    if(commandCodes.contains(readFrame.getFrame().getCode())){
                                        timeoutHandler.cancelTimer(TimeoutNames.COMMAND);
                                    }
                                    else if(FinancialCodes.contains(readFrame.getFrame().getCode())){
                                        timeoutHandler.cancelTimer(TimeoutNames.FINANCIAL);
                                    }
                                    else{
                                        Logger.Log(LogLevel.Debug, "We just received a strange frame");
                                    }

                                    // Every good frame is acknowledged before decoding, including
                                    // each part of a multipart message.
                                    eftConnection.write(Frame.ControlCharacters.POSITIVE_ACK);
                                    Logger.Log(LogLevel.Debug, "We received a good frame");
                                    if(frame == null){
                                        frame = new ExtendedFrame(readFrame);
                                    }
                                    else{
                                        Logger.Log(LogLevel.Full, "Adding data from partial message");
                                        frame.getFrame().appendData(readFrame.getFrame().getData());
                                    }
                                    // Decoding happens only once the last part has arrived. The
                                    // result is checked against the validation length taken from
                                    // the first part.
                                    if (!readFrame.getFrame().isMultipart()) {
                                        try {
                                            //Checks if the frame to be validated is valid
                                            if(frame.getFrame().validateLength()){
                                                eftConnection.getLogic().decodeFrame(frame.getFrame());
                                            }
                                            else{
                                                Logger.Log(LogLevel.Debug, "Lenght was not validated");
                                                // On a length mismatch the session ends and state is
                                                // cleared, but the loop keeps running.
                                                eftConnection.write(Frame.ControlCharacters.SESSION_END);
                                                reset();
                                            }
                                        }
                                        catch (Exception e){
                                            Logger.Log(LogLevel.Full, "Exception caught when decoding frame " + e.getMessage());
                                        }
                                        frame = null;
                                    }
                                    break;
                                case FaultyFrameReceived:
                                    // Asks the terminal to resend. Faulty frames received are not
                                    // counted in attempts.
                                    eftConnection.write(Frame.ControlCharacters.NEGATIVE_ACK);
                                    Logger.Log(LogLevel.Debug, "We received a bad frame");
                                    break;
                                case NegativeACKReceived:
                                    attempts++;
                                    timeoutHandler.cancelTimer(TimeoutNames.AKNOWLEDGMENT);
                                    Logger.Log(LogLevel.Debug, "We received a NACK");
                                    // A NACK when nothing has been written since the last reset
                                    // only increments attempts.
                                    if(!Arrays.equals(lastWrittenPackage, Util.empty)){
                                        eftConnection.write(lastWrittenPackage);
                                        timeoutHandler.activateTimer(TimeoutNames.AKNOWLEDGMENT);
                                        // On the third NACK the package has already been resent
                                        // before SESSION_END goes out and the handle is torn down.
                                        if(attempts == MAX_ATTEMPTS){
                                            Logger.Log(LogLevel.Debug, "No more attempts will be done");
                                            eftConnection.write(Frame.ControlCharacters.SESSION_END);
                                            throw new IOException("Handle will be broken");
                                        }
                                    }
                                    break;
                                case TimeoutExpired:
                                    reset();
                                    break;
                                case PositiveACKReceived:
                                    timeoutHandler.cancelTimer(TimeoutNames.AKNOWLEDGMENT);
                                    Logger.Log(LogLevel.Debug, "We received an ACK");
                                    // Lets the next queued frame be written. The COMMAND or
                                    // FINANCIAL timer keeps running until a response frame
                                    // arrives.
                                    waitingForAnswer = false;
                                    attempts = 0;
                                    break;
                            }
                        }
                        else if(!waitingForAnswer && !writingQueue.isEmpty()){
                            ExtendedFrame writingFrame = writingQueue.poll();
                            waitingForAnswer = true;
                            // Kept in encapsulated form so a NACK can resend the exact bytes.
                            lastWrittenPackage = writingFrame.getFrame().encapsulate();
                            if(commandCodes.contains(writingFrame.getFrame().getCode())){
                                Logger.Log(LogLevel.Debug, Util.bytesToHexString(lastWrittenPackage));
                                eftConnection.write(lastWrittenPackage);
                                // Two timers run per write: one for the ACK and one for the
                                // response. Either one firing calls reset().
                                timeoutHandler.activateTimer(TimeoutNames.AKNOWLEDGMENT);
                                timeoutHandler.activateTimer(TimeoutNames.COMMAND);
                            }
                            else if(FinancialCodes.contains(writingFrame.getFrame().getCode())){
                                Logger.Log(LogLevel.Debug, Util.bytesToHexString(lastWrittenPackage));
                                eftConnection.write(lastWrittenPackage);
                                timeoutHandler.activateTimer(TimeoutNames.AKNOWLEDGMENT);
                                timeoutHandler.activateTimer(TimeoutNames.FINANCIAL);
                            }
                            else{
                                Logger.Log(LogLevel.Debug, "We just wrote a strange frame");
                            }
                        }
                    }
                    catch (IOException e){
                        Logger.Log(LogLevel.Full, "Unable to write to socket.");
                        reset();
                        eftConnection.reconnect();
                        keepWriting = false;
                        eftConnection.stopThread();
                    }
                    catch (Exception e){
                        Logger.Log(LogLevel.Full, "Butterflies in the EftPostman: " + e.getMessage());
                    }
                }
                // The timers of this run are cancelled, so none can reset a later run.
                for (TimeoutNames name : TimeoutNames.values()) {
                    timeoutHandler.cancelTimer(name);
                }
                // Released exactly once per run, whether the loop was stopped from outside or by
                // the IOException handler.
                writerStopped.release();//Wakey wakey
                Logger.Log(LogLevel.Full, "Postman thread stopped");
            }
        });
    }

    /**
     * Keeps at most one Timer per name, and each Timer runs its own background thread.
     */
    class TimeoutHandler{
        private final HashMap<TimeoutNames, Timer> timers;
        public TimeoutHandler(){
            this.timers = new HashMap<TimeoutNames, Timer>();
        }

        /**
         * Synchronized because both the writing thread and callers reach it. Timer.cancel discards
         * the pending task, but a task already running finishes.
         */
        public synchronized void cancelTimer(TimeoutNames name){
            if(timers.containsKey(name)){
                timers.get(name).cancel();
                timers.remove(name);
            }
        }

        public synchronized void activateTimer(final TimeoutNames name){
            // Replaces any earlier timer of the same name so it cannot fire later. The monitor is
            // reentrant, so this nested call does not block.
            cancelTimer(name);
            Timer timeout = new Timer();
            timeout.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        // Runs on the Timer's thread, so the reset is queued for the writing
                        // thread. The fired Timer stays in the map until the next cancel or
                        // activate for that name.
                        addToReadQueue(Type.TimeoutExpired, null);
                    } catch (ConcurrentModificationException e) {
                        Logger.Log(LogLevel.Full, "Unable to cancel timer due to concurrent usage.");
                    }
                }
            }, name.getValue());
            timers.put(name, timeout);
        }
    }

}
