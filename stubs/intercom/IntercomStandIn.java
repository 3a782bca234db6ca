package intercom;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the intercom server (a device that commands a door), for runs and tests on this machine.
 * It is not the real intercom: a small UDP program on loopback that speaks the server's side of the packet
 * format described in PacketCodec's header comment. It answers LOGIN with HASH, checks PASSWORD and answers
 * RESULT, answers SESSION, and on command sends a multi-part TEXT message, call (DOOR) packets every second
 * until the client's handset flag is set, then AUDIO packets. It echoes the client's door-opened flag once, ends
 * the call on the dismiss flag or when the client's AUDIO packets drop the handset flag (hang-up), and prints
 * every packet it receives.
 *
 * Run: java -cp target/classes intercom.IntercomStandIn PORT LOGIN PASSWORD, then type
 * "text MESSAGE", "call", "end" or "quit".
 */
public final class IntercomStandIn implements AutoCloseable {

    static final byte[] LOGIN = {0x01, 0x23, 0x45, 0x67};
    static final byte[] RESULT = {0x32, 0x10, 0x76, 0x54};
    static final byte[] HASH = {(byte) 0xAF, 0x10, (byte) 0xED, 0x54};
    static final byte[] PASSWORD = {(byte) 0xFA, 0x10, (byte) 0xDE, 0x54};
    static final byte[] SESSION = {0x2A, (byte) 0xBC, 0x11, 0x22};
    static final byte[] AUDIO = {(byte) 0xFE, (byte) 0xDC, (byte) 0xBA, (byte) 0x98};
    static final byte[] DOOR = {0x78, 0x34, 0x33, 0x44};
    static final byte[] TEXT = {(byte) 0xDA, (byte) 0xC0, 0x5A, 0x6B};
    static final byte[] SEND = {0x0C, (byte) 0xAD, (byte) 0xB6, (byte) 0xA5};

    private final DatagramSocket socket;
    private final String login;
    private final byte[] key = new byte[16];
    private final SecureRandom random = new SecureRandom();
    private final ScheduledExecutorService timer = Executors.newScheduledThreadPool(2);
    private SocketAddress client;
    private byte[] token;
    private byte[] salt;
    private byte[] session;
    private boolean loginKnown;
    private Cipher encrypt;
    private Cipher decrypt;
    private int messageId;
    private volatile boolean doorOpened;
    private int audioHeard;
    private ScheduledFuture<?> call;
    private ScheduledFuture<?> audio;

    public IntercomStandIn(int port, String login, String password) throws Exception {
        this.login = login;
        byte[] pw = password.getBytes(Charset.forName("windows-1251"));
        System.arraycopy(pw, 0, key, 0, Math.min(pw.length, 16));
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        Thread receiver = new Thread(this::receiveLoop, "IntercomStandIn");
        receiver.setDaemon(true);
        receiver.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.out.println("usage: IntercomStandIn PORT LOGIN PASSWORD");
            return;
        }
        try (IntercomStandIn server = new IntercomStandIn(Integer.parseInt(args[0]), args[1], args[2])) {
            System.out.println("listening on 127.0.0.1:" + server.getPort() + "; commands: text MESSAGE | call | end | quit");
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null && !line.equals("quit"); ) {
                if (line.startsWith("text ")) server.sendText(line.substring(5));
                else if (line.equals("call")) server.startCall();
                else if (line.equals("end")) server.endCall();
            }
        }
    }

    /** Sends the text in 128-byte parts, numbered from 0, all with one message id. */
    public synchronized int sendText(String text) throws Exception {
        return sendText(text, ++messageId);
    }

    /** Sends the text under the given message id, as the intercom repeats a message it had no answer for. */
    public synchronized int sendText(String text, int id) throws Exception {
        byte[] bytes = text.getBytes(Charset.forName("windows-1251"));
        int parts = Math.max(1, (bytes.length + 127) / 128);
        for (int part = 0; part < parts; part++) {
            byte[] block = new byte[144];
            block[0] = 1;
            block[1] = (byte) parts;
            block[2] = (byte) part;
            block[3] = (byte) (id >> 8);
            block[4] = (byte) id;
            System.arraycopy(bytes, part * 128, block, 8, Math.min(128, bytes.length - part * 128));
            send(encrypted(TEXT, block, 153));
        }
        return id;
    }

    /** Sends a call packet every second until the call ends. */
    public synchronized void startCall() {
        endCall();
        doorOpened = false;
        call = timer.scheduleAtFixedRate(() -> sendDoor(false, false), 0, 1, TimeUnit.SECONDS);
    }

    public synchronized void endCall() {
        if (call != null) call.cancel(false);
        if (audio != null) audio.cancel(false);
        call = null;
        audio = null;
    }

    public synchronized boolean inCall() {
        return call != null;
    }

    /** How many AUDIO packets the client sent with its handset up (its microphone). */
    public synchronized int audioHeard() {
        return audioHeard;
    }

    private void sendDoor(boolean dismiss, boolean opened) {
        byte[] block = new byte[16];
        block[0] = (byte) ((dismiss ? 4 : 0) | (opened ? 2 : 0));
        block[2] = 1; // image number 1
        send(encrypted(DOOR, block, 25));
    }

    /** 128 bytes of a 400 Hz tone, 8 kHz 16-bit little-endian, per packet. */
    private void sendAudio() {
        byte[] block = new byte[144];
        block[0] = 2;
        for (int i = 0; i < 64; i++) {
            short sample = (short) (8000 * Math.sin(2 * Math.PI * 400 * i / 8000.0));
            block[3 + 2 * i] = (byte) sample;
            block[4 + 2 * i] = (byte) (sample >> 8);
        }
        send(encrypted(AUDIO, block, 153));
    }

    private void receiveLoop() {
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                handle(Arrays.copyOf(packet.getData(), packet.getLength()), packet.getSocketAddress());
            } catch (Exception e) {
                if (!socket.isClosed()) System.out.println("error: " + e);
            }
        }
    }

    private synchronized void handle(byte[] data, SocketAddress from) throws Exception {
        byte[] magic = Arrays.copyOf(data, 4);
        if (Arrays.equals(magic, LOGIN)) {
            client = from;
            token = Arrays.copyOfRange(data, 9, 13);
            salt = randomBytes(4);
            String user = new String(data, 4, 5, Charset.forName("windows-1251")).trim();
            loginKnown = user.equals(login);
            System.out.println("<- LOGIN login=" + user + " token=" + hex(token));
            byte[] out = new byte[13];
            put(out, 0, HASH, token, salt);
            send(withSum(out));
        } else if (Arrays.equals(magic, PASSWORD)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(key);
            byte[] expected = md.digest(salt);
            boolean ok = loginKnown && Arrays.equals(expected, Arrays.copyOfRange(data, 8, 40));
            System.out.println("<- PASSWORD digest " + (ok ? "correct" : "wrong"));
            session = randomBytes(4);
            byte[] out = new byte[32];
            put(out, 0, RESULT, token);
            out[8] = (byte) (ok ? 0 : 1);
            System.arraycopy(session, 0, out, 9, 4);
            send(withSum(out));
            if (ok) {
                byte[] iv = new byte[16];
                put(iv, 0, session, Arrays.copyOf(key, 8), session);
                encrypt = Cipher.getInstance("AES/CBC/NoPadding");
                decrypt = Cipher.getInstance("AES/CBC/NoPadding");
                encrypt.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
                decrypt.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            }
        } else if (Arrays.equals(magic, SESSION)) {
            System.out.println("<- SESSION " + hex(Arrays.copyOfRange(data, 4, 8)));
            send(data.clone());
        } else if (decrypt == null) {
            System.out.println("<- " + data.length + " bytes before login: " + hex(data));
        } else if (Arrays.equals(magic, SEND)) {
            byte[] block = decrypt.doFinal(data, 8, 32);
            System.out.println("<- SEND msgId=" + (((block[3] & 0xFF) << 8) | (block[4] & 0xFF)) + " part=" + block[2] + " of " + block[1]);
        } else if (Arrays.equals(magic, DOOR) || Arrays.equals(magic, AUDIO)) {
            boolean door = Arrays.equals(magic, DOOR);
            byte flags = decrypt.doFinal(data, 8, door ? 16 : 144)[0];
            boolean handset = (flags & 1) != 0;
            boolean opened = (flags & (door ? 2 : 4)) != 0;
            boolean dismiss = door && (flags & 4) != 0;
            System.out.println("<- " + (door ? "DOOR" : "AUDIO") + " handset=" + handset + " door=" + opened + " dismiss=" + dismiss);
            if (!door && handset) audioHeard++;
            if (opened && !doorOpened) {
                doorOpened = true;
                sendDoor(false, true);
            }
            if (dismiss) {
                if (call != null) sendDoor(true, false); // confirms the dismiss of this call once
                endCall();
            } else if (!door && !handset && audio != null) {
                endCall(); // the client hung up: its audio packets lost the handset flag
            } else if (handset && call != null && audio == null) {
                call.cancel(false); // the handset is up: talk with audio packets, no more ringing
                audio = timer.scheduleAtFixedRate(this::sendAudio, 0, 8, TimeUnit.MILLISECONDS);
            }
        } else {
            System.out.println("<- unknown " + hex(data));
        }
    }

    private byte[] encrypted(byte[] magic, byte[] block, int length) {
        try {
            byte[] out = new byte[length];
            put(out, 0, magic, session, encrypt.doFinal(block));
            return withSum(out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized void send(byte[] data) {
        try {
            if (client != null) socket.send(new DatagramPacket(data, data.length, client));
        } catch (Exception e) {
            System.out.println("send failed: " + e);
        }
    }

    /** The last byte is the sum of all the others. */
    static byte[] withSum(byte[] data) {
        byte sum = 0;
        for (int i = 0; i < data.length - 1; i++) sum += data[i];
        data[data.length - 1] = sum;
        return data;
    }

    private static void put(byte[] into, int offset, byte[]... parts) {
        for (byte[] part : parts) {
            System.arraycopy(part, 0, into, offset, part.length);
            offset += part.length;
        }
    }

    private byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    @Override
    public void close() {
        endCall();
        timer.shutdownNow();
        socket.close();
    }
}
