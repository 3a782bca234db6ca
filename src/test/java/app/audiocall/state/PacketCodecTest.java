/*
 * Checks that PacketCodec places every field of an outgoing packet at a fixed offset and ends it
 * with a one-byte sum, and that it reads incoming packets back into Bundle keys with a SUM_CORRECT
 * flag. The first test fills a Bundle per packet type, encodes it and compares slices of the
 * result; encrypted bodies are decrypted with a fresh cipher built from the same key and zero IV.
 * The second test lays raw packets into 1000-byte buffers, writes the sum byte by hand and decodes
 * them. The sum, put, cipher and decrypt helpers hold the byte arithmetic both tests share.
 */
package app.audiocall.state;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** PacketCodec's field layout and checksums, as its header comment gives them. */
@RunWith(RobolectricTestRunner.class)
public class PacketCodecTest {
    private static final byte[] TOKEN = {1, 2, 3, 4};
    /**
     * The first byte, 0x91, is negative as a Java byte, so the copies and sums also run over a
     * value outside 0..127.
     */
    private static final byte[] SESSION = {(byte) 0x91, 0x22, 0x33, 0x44};

    @Test
    public void outgoingPacketsHaveTheirFieldsInPlaceAndEndWithTheSum() throws Exception {
        Bundle login = new Bundle();
        login.putString("LOGIN", "12345");
        login.putByteArray("TOKEN", TOKEN);
        // A null cipher is passed because LOGIN, PASSWORD and SESSION packets go out in plain
        // form.
        byte[] data = new PacketCodec(PacketCodec.MAGIC_LOGIN, login, null).data;
        // Four magic bytes, five login bytes at 4..8, four token bytes at 9..12, and the sum at
        // 15.
        assertEquals(16, data.length);
        assertArrayEquals("12345".getBytes(), Arrays.copyOfRange(data, 4, 9));
        assertArrayEquals(TOKEN, Arrays.copyOfRange(data, 9, 13));
        assertSum(data);

        Bundle password = new Bundle();
        byte[] digest = new byte[32];
        Arrays.fill(digest, (byte) 0x7F);
        password.putByteArray("TOKEN", TOKEN);
        password.putByteArray("PASSWORD_DIGEST", digest);
        data = new PacketCodec(PacketCodec.MAGIC_PASSWORD, password, null).data;
        // 41 = 4 magic + 4 token + 32 digest + 1 sum.
        assertEquals(41, data.length);
        assertArrayEquals(PacketCodec.MAGIC_PASSWORD, Arrays.copyOf(data, 4));
        assertArrayEquals(TOKEN, Arrays.copyOfRange(data, 4, 8));
        assertArrayEquals(digest, Arrays.copyOfRange(data, 8, 40));
        assertSum(data);

        Bundle session = new Bundle();
        session.putByteArray("SESSION_TOKEN", SESSION);
        data = new PacketCodec(PacketCodec.MAGIC_SESSION, session, null).data;
        // 9 = 4 magic + 4 session token + 1 sum.
        assertEquals(9, data.length);
        assertArrayEquals(SESSION, Arrays.copyOfRange(data, 4, 8));
        assertSum(data);

        // DOOR: flags bit 2 dismiss, bit 1 door opened, bit 0 handset; frame number big-endian
        Bundle door = new Bundle();
        door.putByteArray("SESSION_TOKEN", SESSION);
        door.putBoolean("DISMISS", true);
        door.putBoolean("HANDSET", true);
        door.putInt("IMAGE_NUMBER", 0x0102);
        data = new PacketCodec(PacketCodec.MAGIC_DOOR, door, cipher(Cipher.ENCRYPT_MODE)).data;
        // 25 = 4 magic + 4 session token + one 16-byte encrypted block + 1 sum.
        assertEquals(25, data.length);
        assertArrayEquals(SESSION, Arrays.copyOfRange(data, 4, 8));
        // Flags 5 = dismiss (4) + handset (1); IMAGE_NUMBER 0x0102 then follows as the bytes 1, 2.
        assertArrayEquals(new byte[]{5, 1, 2}, Arrays.copyOf(decrypt(data, 8, 16), 3));
        assertSum(data);

        // AUDIO: flags bit 2 door opened, bit 1 dialog, bit 0 handset; rate, number, 128 bytes of sound
        Bundle audio = new Bundle();
        byte[] sound = new byte[128];
        Arrays.fill(sound, (byte) 0x55);
        audio.putByteArray("SESSION_TOKEN", SESSION);
        audio.putBoolean("DOOR_OPENED", true);
        audio.putBoolean("DIALOG", true);
        audio.putByte("BPSX", (byte) 1);
        audio.putByte("NUMBER", (byte) 9);
        audio.putByteArray("AUDIO_DATA", sound);
        data = new PacketCodec(PacketCodec.MAGIC_AUDIO, audio, cipher(Cipher.ENCRYPT_MODE)).data;
        // 153 = 4 + 4 + 144 + 1; the 144-byte body is nine whole AES blocks, as NoPadding needs.
        assertEquals(153, data.length);
        byte[] block = decrypt(data, 8, 144);
        // Flags 6 = door opened (4) + dialog (2), then BPSX 1 and NUMBER 9; the sound follows at
        // block offsets 3..130.
        assertArrayEquals(new byte[]{6, 1, 9}, Arrays.copyOf(block, 3));
        assertArrayEquals(sound, Arrays.copyOfRange(block, 3, 131));
        assertSum(data);

        // TEXT: the message id is an int, as the decoder gives it, written big-endian
        Bundle text = new Bundle();
        text.putByteArray("SESSION_TOKEN", SESSION);
        text.putInt("MSG_ID", 0x0102);
        text.putByteArray("APARTMENT_NUMBER", new byte[]{0, 7});
        text.putByteArray("TEXT", "hello".getBytes());
        data = new PacketCodec(PacketCodec.MAGIC_TEXT, text, cipher(Cipher.ENCRYPT_MODE)).data;
        assertEquals(153, data.length);
        // The first five decrypted bytes must be 0, 0, 0, 1, 2; the last two are 0x0102 in
        // big-endian order.
        assertArrayEquals(new byte[]{0, 0, 0, 1, 2}, Arrays.copyOf(decrypt(data, 8, 144), 5));
        // Decoding the same bytes must give back the same int id.
        assertEquals(0x0102, new PacketCodec(data, cipher(Cipher.DECRYPT_MODE)).bundle.getInt("MSG_ID"));
        assertSum(data);
    }

    @Test
    public void incomingPacketsAreReadFieldByFieldAndAWrongSumIsFlagged() throws Exception {
        // as the service receives them: at the start of a 1000-byte buffer
        byte[] result = new byte[1000];
        put(result, PacketCodec.MAGIC_RESULT, 0);
        put(result, TOKEN, 4);
        result[8] = 1;
        put(result, SESSION, 9);
        // The sum helper runs over the whole 1000-byte buffer, but every byte after the packet is
        // zero, so it equals the sum of bytes 0..30.
        result[31] = sum(result, 31);
        Bundle b = new PacketCodec(result, null).bundle;
        assertTrue(b.getBoolean("SUM_CORRECT"));
        assertArrayEquals(TOKEN, b.getByteArray("TOKEN"));
        assertEquals(1, b.getByte("RESULT"));
        assertArrayEquals(SESSION, b.getByteArray("SESSION_TOKEN"));
        result[31]++;
        // Raising the sum byte by one is enough to make the check fail.
        assertFalse(new PacketCodec(result, null).bundle.getBoolean("SUM_CORRECT"));

        byte[] hash = new byte[1000];
        put(hash, PacketCodec.MAGIC_HASH, 0);
        put(hash, TOKEN, 4);
        put(hash, SESSION, 8);
        // HASH is 13 bytes; its bytes 8..11 come out under HASH_SALT.
        hash[12] = sum(hash, 12);
        b = new PacketCodec(hash, null).bundle;
        assertTrue(b.getBoolean("SUM_CORRECT"));
        assertArrayEquals(TOKEN, b.getByteArray("TOKEN"));
        assertArrayEquals(SESSION, b.getByteArray("HASH_SALT"));

        byte[] door = new byte[1000];
        put(door, PacketCodec.MAGIC_DOOR, 0);
        put(door, SESSION, 4);
        // Plain block: flags 2 = door opened only, then IMAGE_NUMBER 7 as the big-endian bytes 0,
        // 7.
        put(door, cipher(Cipher.ENCRYPT_MODE).doFinal(new byte[]{2, 0, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}), 8);
        // The sum covers the encrypted bytes as sent, not the plain block.
        door[24] = sum(door, 24);
        b = new PacketCodec(door, cipher(Cipher.DECRYPT_MODE)).bundle;
        assertTrue(b.getBoolean("SUM_CORRECT"));
        assertArrayEquals(SESSION, b.getByteArray("SESSION_TOKEN"));
        assertTrue(b.getBoolean("DOOR_OPENED"));
        assertFalse(b.getBoolean("DISMISS") || b.getBoolean("HANDSET"));
        assertEquals(7, b.getInt("IMAGE_NUMBER"));

        byte[] audio = new byte[1000];
        byte[] block = new byte[144];
        // Flags 3 = dialog (2) + handset (1); 42 sits at offset 3, the first byte of AUDIO_DATA.
        block[0] = 3;
        block[3] = 42;
        put(audio, PacketCodec.MAGIC_AUDIO, 0);
        put(audio, SESSION, 4);
        put(audio, cipher(Cipher.ENCRYPT_MODE).doFinal(block), 8);
        // The sum is off by one, yet the asserts below show the fields are still decoded.
        audio[152] = (byte) (sum(audio, 152) + 1);
        b = new PacketCodec(audio, cipher(Cipher.DECRYPT_MODE)).bundle;
        assertFalse(b.getBoolean("SUM_CORRECT"));
        assertTrue(b.getBoolean("DIALOG") && b.getBoolean("HANDSET") && !b.getBoolean("DOOR_OPENED"));
        assertEquals(42, b.getByteArray("AUDIO_DATA")[0]);
    }

    private static Cipher cipher(int mode) throws Exception {
        // NoPadding takes only whole 16-byte blocks; a new Cipher on each call keeps CBC state
        // from carrying from one packet to the next.
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec("secret0000000000".getBytes(), "AES"), new IvParameterSpec(new byte[16]));
        return cipher;
    }

    private static byte[] decrypt(byte[] data, int from, int length) throws Exception {
        return cipher(Cipher.DECRYPT_MODE).doFinal(data, from, length);
    }

    /** The last byte is the sum of all the others. */
    private static void assertSum(byte[] data) {
        // The last index is left out of the sum it is compared with.
        assertEquals(sum(data, data.length - 1), data[data.length - 1]);
    }

    private static byte sum(byte[] data, int except) {
        byte sum = 0;
        for (int i = 0; i < data.length; i++) {
            // Byte addition wraps modulo 256, e.g. 0x91 + 0x7F = 0x110, which keeps 0x10.
            if (i != except) sum += data[i];
        }
        return sum;
    }

    private static void put(byte[] into, byte[] part, int at) {
        // arraycopy throws if part does not fit at that offset.
        System.arraycopy(part, 0, into, at, part.length);
    }
}
