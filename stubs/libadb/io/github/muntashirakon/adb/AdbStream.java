/*
 * Stand-in replacement for libadb-android's AdbStream (see AbsAdbConnectionManager): one ADB
 * stream. Device WRTEs are queued for the input, which ends (-1) after the device's CLSE; each
 * output write becomes WRTE packets, each sent only after the device's OKAY for the previous one.
 * Closing the input or output views does nothing; close() sends CLSE.
 */
package io.github.muntashirakon.adb;

import java.io.*;
import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Keeps one ADB stream's state under its own monitor: the manager's reader thread calls onOkay,
 * onData and onClose, each of which updates that state and calls notifyAll, waking readers waiting
 * on the queue, writers waiting for the device's OKAY, and awaitOpen, which returns once the
 * device's OKAY gives a nonzero remote id and throws if the stream closes first.
 */
public class AdbStream implements Closeable {
    private final AbsAdbConnectionManager manager;
    final int localId;
    private int remoteId;
    private boolean ready, remoteClosed, closed;
    private final ArrayDeque<byte[]> queue = new ArrayDeque<>();
    private int headPos;

    private final InputStream input = new InputStream() {
        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return AdbStream.this.read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException { return AdbStream.this.read(b, off, len); }
    };

    private final OutputStream output = new OutputStream() {
        @Override
        public void write(int b) throws IOException { write(new byte[]{(byte) b}, 0, 1); }

        @Override
        public void write(byte[] b, int off, int len) throws IOException { AdbStream.this.write(b, off, len); }
    };

    AdbStream(AbsAdbConnectionManager manager, int localId) { this.manager = manager; this.localId = localId; }

    public InputStream openInputStream() { return input; }

    public OutputStream openOutputStream() { return output; }

    @Override
    public void close() throws IOException {
        boolean send;
        synchronized (this) {
            send = !closed && !remoteClosed && remoteId != 0;
            closed = true;
            notifyAll();
        }
        manager.streams.remove(localId);
        if (send && manager.isConnected()) manager.send(AbsAdbConnectionManager.CLSE, localId, remoteId, null);
    }

    synchronized void onOkay(int remote) { remoteId = remote; ready = true; notifyAll(); }

    synchronized void onData(byte[] data) { if (data.length > 0) queue.add(data); notifyAll(); }

    synchronized void onClose() { remoteClosed = true; notifyAll(); }

    synchronized void awaitOpen() throws IOException {
        while (remoteId == 0 && !remoteClosed) await();
        if (remoteId == 0) throw new IOException("Stream refused by the device");
    }

    private synchronized int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) return 0;
        while (queue.isEmpty() && !remoteClosed && !closed) await();
        byte[] head = queue.peek();
        if (head == null || closed) return -1;
        int n = Math.min(len, head.length - headPos);
        System.arraycopy(head, headPos, b, off, n);
        headPos += n;
        if (headPos == head.length) {
            queue.poll();
            headPos = 0;
        }
        return n;
    }

    private void write(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            int n = Math.min(len, manager.maxPayload);
            synchronized (this) {
                while (!ready && !remoteClosed && !closed) await();
                if (remoteClosed || closed) throw new IOException("Stream closed");
                ready = false;
            }
            manager.send(AbsAdbConnectionManager.WRTE, localId, remoteId, Arrays.copyOfRange(b, off, off + n));
            off += n;
            len -= n;
        }
    }

    private void await() throws IOException {
        try {
            wait();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
        }
    }
}
