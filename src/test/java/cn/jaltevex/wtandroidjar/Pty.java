package cn.jaltevex.wtandroidjar;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Test device on a pseudo-terminal (natives in the libjni stand-in, stubs/native/comio.c): the SDK
 * opens {@link #path}; a thread keeps what it sends and, each time the bytes sent end a queued
 * command, answers with that command's reply, in queue order.
 */
class Pty implements AutoCloseable {
    static {
        System.loadLibrary("jni");
    }

    /**
     * Fills both descriptors and returns the path the code under test opens. The device thread
     * works on fds[0].
     */
    private static native String open(int[] fds);

    private static native byte[] read(int fd, int ms);

    private static native void write(int fd, byte[] data);

    private static native void close(int[] fds);

    private final int[] fds = new int[2];
    final String path = open(fds);
    private final ByteArrayOutputStream got = new ByteArrayOutputStream();
    private final List<byte[][]> answers = new ArrayList<>();
    private int scanned;
    private volatile boolean open = true;
    private final Thread device = new Thread(() -> {
        while (open) {
            // Waits at most 5 ms, so the loop sees open turn false soon after close().
            byte[] b = read(fds[0], 5);
            // Inside the lambda, this is the Pty, so this is the same lock that on(), sent() and
            // clear() hold.
            synchronized (this) {
                got.write(b, 0, b.length);
                byte[] all = got.toByteArray();
                // Only the head of the queue is searched, and only from scanned on. Replies go out
                // in queue order, and bytes already matched cannot match again.
                int at = answers.isEmpty() ? -1 : indexOf(all, answers.get(0)[0], scanned);
                if (at >= 0) {
                    scanned = at + answers.get(0)[0].length;
                    write(fds[0], answers.remove(0)[1]);
                }
            }
        }
    });

    Pty() {
        device.start();
    }

    /** Queues the reply to the next command that contains these bytes (hex). */
    synchronized Pty on(String command, String reply) {
        // The command is found anywhere in later traffic. It need not be a whole message.
        answers.add(new byte[][] {hex(command), hex(reply)});
        return this;
    }

    /** Sends bytes unasked, as a swipe does. */
    void send(String data) {
        write(fds[0], hex(data));
    }

    /** All bytes sent so far, as hex, after a short quiet time. */
    String sent() throws InterruptedException {
        // Gives the device thread time to take in bytes still in flight.
        Thread.sleep(100);
        synchronized (this) {
            StringBuilder s = new StringBuilder();
            for (byte b : got.toByteArray()) s.append(String.format("%02x ", b));
            return s.toString().trim();
        }
    }

    synchronized void clear() {
        got.reset();
        // scanned indexes into got, so it is reset with it.
        scanned = 0;
    }

    @Override
    public void close() throws InterruptedException {
        // The thread is stopped and joined before the descriptors close, so it never reads a
        // closed fd.
        open = false;
        device.join();
        close(fds);
    }

    static byte[] hex(String s) {
        // Blank input gives an empty array. Splitting an empty string would give one empty part,
        // which parseInt rejects.
        String[] parts = s.trim().isEmpty() ? new String[0] : s.trim().split("\\s+");
        byte[] b = new byte[parts.length];
        // The cast keeps the low 8 bits, so ff becomes -1.
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(parts[i], 16);
        return b;
    }

    private static int indexOf(byte[] all, byte[] part, int from) {
        for (int i = from; i + part.length <= all.length; i++) {
            int j = 0;
            while (j < part.length && all[i + j] == part[j]) j++;
            if (j == part.length) return i;
        }
        return -1;
    }
}
