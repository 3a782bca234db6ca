/*
 * Checks FsHelper's two recording steps through its static file fields. mergeInOut reads
 * inputFile1 and inputFile2 and writes mergedOutputFile, so each case sets those three fields
 * before the call. convertToWav takes its source and target files as arguments. The helper write
 * puts bytes into a fresh file in a temporary folder that JUnit deletes after each test.
 */
package ru.solnorix.vdv.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** The two steps that turn a recorded conversation into its WAV file: the mix and the header. */
public class RecordingTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void theMixKeepsEachSideWhereTheOtherIsSilentAndTheLongerLength() throws Exception {
        // The in side is 5 bytes long and the out side is 8 bytes long, so the mix must be 8 bytes
        // long.
        FsHelper.inputFile1 = write("in", new byte[] {10, -10, 100, -100, 7});
        FsHelper.inputFile2 = write("out", new byte[] {0, 0, 0, 0, 0, 0, 50, -50});
        FsHelper.mergedOutputFile = new File(dir.getRoot(), "merged");
        FsHelper.mergeInOut();
        // The first five bytes come from the in side, because out is 0 there; byte 6 is 0, because
        // in has ended and out is silent; the last two bytes are out's 50 and -50.
        assertArrayEquals(new byte[] {10, -10, 100, -100, 7, 0, 50, -50}, Files.readAllBytes(FsHelper.mergedOutputFile.toPath()));

        // loud 16-bit samples on both sides, 20000 each, mix to 27793 and -20000s to -27793
        FsHelper.inputFile1 = write("in", new byte[] {0x20, 0x4E, (byte) 0xE0, (byte) 0xB1});
        // Both sides hold the same two samples: bytes 0x20 0x4E are 20000 little-endian, and 0xE0
        // 0xB1 are -20000.
        FsHelper.inputFile2 = write("out", new byte[] {0x20, 0x4E, (byte) 0xE0, (byte) 0xB1});
        FsHelper.mergeInOut();
        ByteBuffer mixed = ByteBuffer.wrap(Files.readAllBytes(FsHelper.mergedOutputFile.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(27793, mixed.getShort(0));
        assertEquals(-27793, mixed.getShort(2));
    }

    @Test
    public void theWavHeaderDescribesItsData() throws Exception {
        byte[] pcm = new byte[1000];
        // Half silence and half 0x7f bytes, so the data after the header can be told apart from
        // zero filling.
        Arrays.fill(pcm, 500, 1000, (byte) 0x7f);
        File wav = new File(dir.getRoot(), "call.wav");
        FsHelper.convertToWav(write("call", pcm), wav);

        byte[] data = Files.readAllBytes(wav.toPath());
        ByteBuffer header = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(data, 0, 4, StandardCharsets.US_ASCII));
        // The RIFF size is the file length minus 8: the 44-byte header less 8 is 36, plus 1000
        // data bytes.
        assertEquals(36 + 1000, header.getInt(4));
        assertEquals("WAVEfmt ", new String(data, 8, 8, StandardCharsets.US_ASCII));
        assertEquals(16, header.getInt(16));
        assertEquals(1, header.getShort(20)); // PCM
        assertEquals(1, header.getShort(22)); // mono
        assertEquals(8000, header.getInt(24));
        // 8000 samples a second × 2 bytes × 1 channel gives 16000, which matches the block align
        // of 2 and the 16 bits checked below.
        assertEquals(16000, header.getInt(28)); // bytes a second
        assertEquals(2, header.getShort(32));
        assertEquals(16, header.getShort(34));
        assertEquals("data", new String(data, 36, 4, StandardCharsets.US_ASCII));
        assertEquals(1000, header.getInt(40));
        // The PCM bytes follow the 44-byte header unchanged.
        assertArrayEquals(pcm, Arrays.copyOfRange(data, 44, data.length));
    }

    private File write(String name, byte[] bytes) throws Exception {
        File file = new File(dir.getRoot(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }
}
