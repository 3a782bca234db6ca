/*
 * Holds the mutable state of one connection: its ciphers, salt or session key, credentials,
 * address, sequence and timing fields, and a map of pending byte payloads. beginConnect and
 * disconnect move the connection between states and reset the relevant fields.
 */
package app.audiocall.state;

import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.security.SecureRandom;

import javax.crypto.Cipher;

public final class Session {
    public enum State {
        NOT_ENABLED,
        CONNECTING,
        CONNECTED
    }

    /**
     * Both ciphers are created without a key. They must be initialised before any use.
     */
    public final Cipher encryptCipher, decryptCipher;
    /**
     * A random 4-byte salt is generated once per instance. It stands in for the key until
     * sessionKey is set.
     */
    public final byte[] salt = new byte[4];
    public byte[] sessionKey;
    public byte[] nonce;
    public int version;

    public int port = -1;
    public int ackSequence = -1;
    public int lastSequence = -1;

    public InetAddress address;

    public long deadline;
    public long startTime;
    public long interval;
    public long lastActiveTime;

    public String alias = "";
    public String host = "";
    public String login = "";
    public String password = "";
    public boolean active;
    public boolean ready;
    public boolean secure;
    public boolean closed;
    public int retries;

    public State state = State.NOT_ENABLED;
    /**
     * Byte payloads keyed by an integer. beginConnect replaces the map, so references to the old
     * map keep its contents.
     */
    public HashMap<Integer, byte[]> pending = new HashMap<>();

    public Session() {
        try {
            encryptCipher = Cipher.getInstance("AES/CBC/NoPadding");
            decryptCipher = Cipher.getInstance("AES/CBC/NoPadding");
            new SecureRandom().nextBytes(salt);
        } catch (Throwable thrown) {
            // rethrow throws the original Throwable unchanged. The return exists only so the final
            // field assignments compile.
            throw rethrow(thrown);
        }
    }

    // ключ сессии (или соль, пока ключа нет) в виде hex-строки
    public final String sessionKeyHex(){
        byte[]result = sessionKey!= null ? sessionKey : salt;
        StringBuilder builder = new StringBuilder();
        for (byte b : result) {
            // A byte formatted with %02x becomes two unsigned hex digits, so -1 gives "ff" and the
            // 4-byte salt gives 8 characters.
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    // the password as the protocol hashes and keys with it: windows-1251 bytes, padded or cut to 16
    public final byte[] paddedPassword() {
        return Arrays.copyOf(password.getBytes(Charset.forName("windows-1251")), 16);
    }

    public final byte[] getSessionKey(){
        // This returns the stored array itself, not a copy.
        return sessionKey != null ? sessionKey : salt;
    }

    /**
     * Clears the key and pending payloads for a fresh handshake. Credentials, address and sequence
     * numbers are kept.
     */
    public final void beginConnect(){
        active = true;
        ready = false;
        secure = false;
        retries = 0;
        sessionKey = null;
        pending = new HashMap<>();
        state = State.CONNECTING;
    }

    /**
     * Clears the credentials and flags, but leaves sessionKey, pending, the sequence numbers and
     * the timing fields as they are.
     */
    public final void disconnect() {
        port = -1;
        login = "";
        password = "";
        host = "";
        ready = false;
        active = false;
        secure = false;
        state = State.NOT_ENABLED;
    }

    // пробрасывает проверяемое исключение без объявления throws
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
