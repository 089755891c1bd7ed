/*
 * Stand-in replacement for io.github.muntashirakon:libadb-android, which no registry serves here:
 * a small ADB host written from the public wire protocol, with only the members the app calls.
 * Packets are a 24-byte little-endian header (command, arg0, arg1, payload length, checksum,
 * magic = ~command) and a payload. connect sends CNXN, signs the device's AUTH token with
 * getPrivateKey() and waits for the device's CNXN; a reader thread then hands OKAY, WRTE and CLSE
 * to the stream they name. pair() is a plain stand-in for real pairing (SPAKE2 inside TLS): see there.
 */
package io.github.muntashirakon.adb;

import java.io.*;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import javax.crypto.Cipher;

import static java.nio.charset.StandardCharsets.UTF_8;

public abstract class AbsAdbConnectionManager {
    static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f, OKAY = 0x59414b4f,
            WRTE = 0x45545257, CLSE = 0x45534c43;
    private static final int VERSION = 0x01000001, MAX_PAYLOAD = 1 << 20, TOKEN = 1, SIGNATURE = 2;
    /** DER DigestInfo prefix for SHA-1: the device's 20-byte token is signed as a SHA-1 digest. */
    private static final byte[] SHA1_PREFIX = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03,
            0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};

    private record Packet(int command, int arg0, int arg1, byte[] data) {}

    final Map<Integer, AdbStream> streams = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final Object writeLock = new Object();
    private volatile Socket socket;
    private volatile OutputStream out;
    private volatile boolean connected;
    volatile int maxPayload = 4096;
    private int api;
    private String hostAddress;

    public void setApi(int api) { this.api = api; }

    public void setHostAddress(String host) { hostAddress = host; }

    /**
     * Plain stand-in for pairing (a real device runs SPAKE2 inside TLS): sends one text line
     * "PAIR <code> <modulus hex> <exponent hex> <device name>" with the RSA key of getCertificate()
     * and reads "OK" (the device trusts the key from then on) or "FAIL".
     */
    public boolean pair(String host, int port, String pairingCode) throws Exception {
        RSAPublicKey key = (RSAPublicKey) getCertificate().getPublicKey();
        try (Socket s = new Socket(host, port)) {
            s.setSoTimeout(15000);
            s.getOutputStream().write(("PAIR " + pairingCode.trim() + " " + key.getModulus().toString(16) + " "
                    + key.getPublicExponent().toString(16) + " " + getDeviceName() + "\n").getBytes(UTF_8));
            String answer = new BufferedReader(new InputStreamReader(s.getInputStream(), UTF_8)).readLine();
            return "OK".equals(answer);
        }
    }

    /** CNXN, then AUTH with the host key; false when the device asks again (the key is not trusted). */
    public synchronized boolean connect(String host, int port) throws Exception {
        if (socket != null) disconnect();
        Socket s = new Socket(host, port);
        try {
            s.setSoTimeout(15000);
            s.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            socket = s;
            out = s.getOutputStream();
            send(CNXN, VERSION, MAX_PAYLOAD, "host::\0".getBytes(UTF_8));
            boolean signed = false;
            while (true) {
                Packet p = read(in);
                if (p.command == AUTH && p.arg0 == TOKEN) {
                    // A second token means the signature was refused; no RSAPUBLICKEY prompt is sent.
                    if (signed) { disconnect(); return false; }
                    send(AUTH, SIGNATURE, 0, sign(p.data));
                    signed = true;
                } else if (p.command == CNXN) {
                    maxPayload = Math.max(256, Math.min(p.arg1, MAX_PAYLOAD));
                    s.setSoTimeout(0);
                    connected = true;
                    Thread reader = new Thread(() -> readLoop(s, in), "adb-reader");
                    reader.setDaemon(true);
                    reader.start();
                    return true;
                }
            }
        } catch (Exception e) {
            disconnect();
            throw e;
        }
    }

    public boolean isConnected() { Socket s = socket; return connected && s != null && !s.isClosed(); }

    /** Closes the socket and ends every open stream (their reads return -1). */
    public void disconnect() throws Exception { shutdown(); }

    private void shutdown() throws IOException {
        connected = false;
        Socket s = socket;
        socket = null;
        for (AdbStream stream : streams.values()) stream.onClose();
        streams.clear();
        if (s != null) s.close();
    }

    /** Opens "shell:cmd" or "exec:cmd" and waits for the device's OKAY. */
    public AdbStream openStream(String destination) throws Exception {
        if (!isConnected()) throw new IOException("Not connected");
        AdbStream stream = new AdbStream(this, nextId.getAndIncrement());
        streams.put(stream.localId, stream);
        send(OPEN, stream.localId, 0, (destination + "\0").getBytes(UTF_8));
        stream.awaitOpen();
        return stream;
    }

    protected abstract PrivateKey getPrivateKey();

    protected abstract Certificate getCertificate();

    protected abstract String getDeviceName();

    /** RSA PKCS#1 v1.5 over SHA-1 DigestInfo + token; encrypting with a private key gives that signature. */
    private byte[] sign(byte[] token) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, getPrivateKey());
        cipher.update(SHA1_PREFIX);
        return cipher.doFinal(token);
    }

    private void readLoop(Socket s, DataInputStream in) {
        try {
            while (true) {
                Packet p = read(in);
                AdbStream stream = streams.get(p.arg1);
                if (stream == null) continue;
                if (p.command == OKAY) stream.onOkay(p.arg0);
                else if (p.command == WRTE) {
                    stream.onData(p.data);
                    send(OKAY, p.arg1, p.arg0, null);
                } else if (p.command == CLSE) {
                    streams.remove(p.arg1);
                    stream.onClose();
                }
            }
        } catch (IOException e) {
            // The device or disconnect() closed the socket.
        } finally {
            if (socket == s) try { shutdown(); } catch (IOException ignored) {}
        }
    }

    void send(int command, int arg0, int arg1, byte[] data) throws IOException {
        int length = data == null ? 0 : data.length, sum = 0;
        for (int i = 0; i < length; i++) sum += data[i] & 0xff;
        ByteBuffer b = ByteBuffer.allocate(24 + length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(command).putInt(arg0).putInt(arg1).putInt(length).putInt(sum).putInt(~command);
        if (length > 0) b.put(data);
        synchronized (writeLock) {
            OutputStream o = out;
            if (o == null) throw new IOException("Not connected");
            o.write(b.array());
            o.flush();
        }
    }

    private static Packet read(DataInputStream in) throws IOException {
        byte[] header = new byte[24];
        in.readFully(header);
        ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        int command = b.getInt(), arg0 = b.getInt(), arg1 = b.getInt(), length = b.getInt();
        if (b.getInt(20) != ~command || length < 0 || length > MAX_PAYLOAD) throw new IOException("Bad ADB packet");
        byte[] data = new byte[length];
        in.readFully(data);
        return new Packet(command, arg0, arg1, data);
    }
}
