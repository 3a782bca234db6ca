/*
 * Feeds hand-built TEXT packets straight to PacketProcessor for sessions that are set up as
 * connected, then checks the acknowledgement left in the service's outBundle, the rows of the
 * Message table and the notification. connected() puts a Session into a server slot without
 * logging in, with both ciphers set to a fixed key and zero IV; text() encrypts a block with the
 * same key and adds the sum. rows() reads the table directly, decoding each text from Base64 and
 * then windows-1251.
 */
package app.audiocall.state;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.database.helper.tasks.DatabaseHolder;
import ru.solnorix.vdv.AppHost;
import ru.solnorix.vdv.ui.main.MainActivity;
import ru.solnorix.vdv.udp.UdpForegroundService;

/** TEXT packets as PacketProcessor takes them from a connected server. */
@RunWith(RobolectricTestRunner.class)
public class TextPacketTest {
    /**
     * Windows-1251 takes one byte per Cyrillic letter, so 128 letters fill exactly 128 bytes of
     * the block.
     */
    private static final Charset CP1251 = Charset.forName("windows-1251");
    private final SecretKeySpec key = new SecretKeySpec("secret0123456789".getBytes(), "AES");
    private final IvParameterSpec iv = new IvParameterSpec(new byte[16]);
    private UdpForegroundService service;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        MainActivity.setUp(AppHost.app());
        service = AppHost.service();
    }

    @Test
    public void partsAreAcknowledgedAndJoinedInOrderWhenAllHaveCome() throws Exception {
        Session session = connected(0, new byte[]{1, 2, 3, 4});
        // 128 bytes fit in the 136 bytes of the block that follow offset 8.
        String head = "А".repeat(128);
        text(session, 7, 1, 2, "конец");
        // Result 0 acknowledges a new part; here the second part, index 1, comes first.
        assertAck(0, 1, 7);
        text(session, 7, 1, 2, "конец"); // the same part again is acknowledged as a repeat
        // Result 2 marks a part that was already received.
        assertAck(2, 1, 7);
        text(session, 7, 0, 2, head);
        assertAck(0, 0, 7);

        assertTrue(AppHost.waitFor(5000, () -> rows().size() == 1));
        // The pause and the second count check that the finished message is stored only once.
        AppHost.waitFor(200, () -> false);
        assertEquals(1, rows().size());
        // The parts are joined by index, not by arrival order, and the stored text goes on past
        // the last letter with a zero byte.
        assertTrue(rows().get(0).startsWith(head + "конец\0"));
        // no client bound: the message is notified with the server's name
        Notification n = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(3);
        assertEquals("Server 1", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith(head + "конец"));
    }

    @Test
    public void aMessageIsStoredOncePerMessageIdAndServer() throws Exception {
        Session first = connected(0, new byte[]{1, 2, 3, -1});
        Session second = connected(1, new byte[]{1, 2, 4, -1}); // its key differs in one byte
        text(first, 9, 0, 1, "раз");
        text(first, 9, 0, 1, "раз"); // repeated by the intercom
        text(first, 10, 0, 1, "два");
        text(second, 9, 0, 1, "три"); // same id from another server
        // The wait, then the pause, give any extra row time to show up before the count is
        // checked.
        AppHost.waitFor(5000, () -> rows().size() == 3);
        AppHost.waitFor(200, () -> false);
        List<String> rows = rows();
        // Three rows: the repeat of id 9 from the first server is dropped, and id 9 from the
        // second server is stored.
        assertEquals(rows.toString(), 3, rows.size());
        assertTrue(rows.get(0).startsWith("раз\0") && rows.get(1).startsWith("два\0") && rows.get(2).startsWith("три\0"));
    }

    private Session connected(int slot, byte[] token) throws Exception {
        Session session = new Session();
        session.sessionKey = token;
        session.state = Session.State.CONNECTED;
        session.active = true;
        // A peer address and port, as a logged-in session has.
        session.address = InetAddress.getLoopbackAddress();
        session.port = 9;
        // The same key and IV as text() uses, so the processor can decrypt what it gets.
        session.encryptCipher.init(Cipher.ENCRYPT_MODE, key, iv);
        session.decryptCipher.init(Cipher.DECRYPT_MODE, key, iv);
        // Replaces whatever Session the slot held.
        service.callStateMachine.servers[slot] = session;
        return session;
    }

    /** A TEXT packet as the intercom sends it (PacketCodec's layout). */
    private void text(Session session, int msgId, int part, int parts, String chunk) throws Exception {
        byte[] block = new byte[144];
        // Fixed first byte, then part count, part index and the 16-bit id high byte first; bytes
        // 5..7 stay zero and the text starts at 8.
        block[0] = 1;
        block[1] = (byte) parts;
        block[2] = (byte) part;
        block[3] = (byte) (msgId >> 8);
        block[4] = (byte) msgId;
        byte[] bytes = chunk.getBytes(CP1251);
        System.arraycopy(bytes, 0, block, 8, bytes.length);
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, iv);
        // 153 = 4 magic + 4 session key + 144 encrypted + 1 sum.
        byte[] data = new byte[153];
        System.arraycopy(PacketCodec.MAGIC_TEXT, 0, data, 0, 4);
        System.arraycopy(session.sessionKey, 0, data, 4, 4);
        System.arraycopy(cipher.doFinal(block), 0, data, 8, 144);
        // The sum of bytes 0..151 wraps modulo 256 and is kept at 152.
        for (int i = 0; i < 152; i++) {
            data[152] += data[i];
        }
        // Handled on the test's thread, so assertAck can read outBundle as soon as this returns.
        PacketProcessor.INSTANCE.process(service, new DatagramPacket(data, data.length));
    }

    private void assertAck(int result, int part, int msgId) {
        // The service's sessionToken holds the SEND magic after it answers a part.
        assertArrayEquals(PacketCodec.MAGIC_SEND, service.callStateMachine.sessionToken);
        assertEquals(result, service.outBundle.getByte("RESULT"));
        assertEquals(part, service.outBundle.getByte("PART"));
        assertEquals(msgId, service.outBundle.getInt("MSG_ID"));
    }

    /** The stored texts, oldest first, decoded as Home shows them. */
    private static List<String> rows() {
        List<String> rows = new ArrayList<>();
        try (Cursor c = DatabaseHolder.sDatabase.getOpenHelper().getReadableDatabase()
                .query("SELECT text FROM Message ORDER BY id")) {
            while (c.moveToNext()) {
                // Each row holds the windows-1251 bytes Base64-encoded with no padding.
                rows.add(new String(Base64.decode(c.getString(0), Base64.NO_PADDING), CP1251));
            }
        }
        return rows;
    }
}
