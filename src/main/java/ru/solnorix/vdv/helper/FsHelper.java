/*
 * Static file helpers for raw 16-bit audio and the app's text log. convertToWav puts a 44-byte PCM
 * WAVE header in front of a raw file's bytes, and builds that header with writeLittleEndianInt and
 * writeAscii. mergeInOut mixes the files set in inputFile1 and inputFile2 into mergedOutputFile,
 * so those fields must be set before the call. appendLog writes time-stamped lines to the file at
 * logPath, and writeToOutStream passes bytes to outStream only while outStreamEnabled is true.
 * startExtraction hands two Uris to ExtractFileService, which copies one to the other on its
 * worker thread and reports the result as a toast through ShowToastTask.
 */
package ru.solnorix.vdv.helper;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import app.logger.Logger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import lombok.SneakyThrows;

import ru.solnorix.vdv.R;

@SuppressWarnings({"WeakerAccess", "unused"})
public class FsHelper {

    // Path of the text log that appendLog opens on every call; it must name a writable file before
    // anything is logged.
    public static String logPath = "";

    public static String recordsDir = "";

    // Inputs of mergeInOut; both must point to readable files before it is called.
    public static File inputFile1;
    public static File inputFile2;
    // Where mergeInOut writes the mixed samples; an existing file there is overwritten, not
    // appended to.
    public static File mergedOutputFile;

    // Gate for writeToOutStream: while this is false, data passed to it is dropped and outStream
    // is never touched.
    public static boolean outStreamEnabled;
    public static DataOutputStream inStream;
    // Target of writeToOutStream; it must be open whenever outStreamEnabled is true.
    public static DataOutputStream outStream;

    // Lombok's SneakyThrows lets the IOExceptions from the reads and writes below leave the method
    // without a throws clause, so callers get them unchecked.
    @SneakyThrows
    public static void convertToWav(File inputFile, File outputFile) {

        int sampleRate = 8000;
        short FORMAT_TAG = 1;
        short channels = 1;
        short sampleSizeInBits = 16;
        // One mono 16-bit frame is 2 bytes, so blockAlign is 2 and avgBytesPerSecond is 8000 * 2 =
        // 16000.
        short blockAlign = (short) (channels * (sampleSizeInBits / 8));
        int avgBytesPerSecond = sampleRate * blockAlign;

        // The whole input is treated as sample data, and its length also fills both size fields of
        // the header.
        int bufferLength = (int) (inputFile.length());
        byte[] rawData = new byte[bufferLength];

        try (DataInputStream input = new DataInputStream(new FileInputStream(inputFile))) {
            input.read(rawData);
        }

        try (DataOutputStream output = new DataOutputStream(new FileOutputStream(outputFile))) {

            // WAVE header
            writeAscii(output, "RIFF");
            // The RIFF chunk size counts everything after this field: 4 bytes of WAVE, 24 of fmt
            // chunk and 8 of data chunk header, hence 36 plus the sample bytes; a 16000-byte input
            // gives 16036.
            writeLittleEndianInt(output, 36 + bufferLength);
            writeAscii(output, "WAVE");
            writeAscii(output, "fmt ");
            // Length of the fmt chunk body that follows: two 2-byte fields, two 4-byte fields and
            // two more 2-byte fields, 16 bytes in all.
            writeLittleEndianInt(output, 16);
            // write(int) keeps only the low 8 bits, so each short goes out low byte first, as WAVE
            // requires; FORMAT_TAG 1 becomes 01 00.
            output.write(FORMAT_TAG);
            output.write(FORMAT_TAG >> 8);
            output.write(channels);
            output.write(channels >> 8);
            writeLittleEndianInt(output, sampleRate);
            writeLittleEndianInt(output, avgBytesPerSecond);
            output.write(blockAlign);
            output.write(blockAlign >> 8);
            output.write(sampleSizeInBits);
            output.write(sampleSizeInBits >> 8);
            writeAscii(output, "data");
            writeLittleEndianInt(output, bufferLength);

            short[] audioData = new short[bufferLength / 2];
            ByteBuffer.wrap(rawData).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(audioData);
            ByteBuffer writer = ByteBuffer.allocate(audioData.length * 2);
            for (short s : audioData) {
                writer.putShort(s);
            }

            // Read the raw file again, looping until every byte has arrived
            final byte[] inBuffer = new byte[(int) inputFile.length()];
            // Scratch space for the follow-up reads; each chunk is copied into inBuffer right
            // after the bytes already read.
            final byte[] inBufferTmp = new byte[(int) inputFile.length()];
            int dataRead = 0;
            try (FileInputStream fileInput = new FileInputStream(inputFile)) {
                dataRead = fileInput.read(inBuffer, 0, inBuffer.length);
                if (dataRead < inBuffer.length) {
                    int missingData = inBuffer.length - dataRead;
                    // Example: a 1000-byte file read as 600, then 300, then 100 bytes lands at
                    // offsets 0, 600 and 900, because each copy starts at length minus missing.
                    while (missingData > 0) {
                        dataRead = fileInput.read(inBufferTmp, 0, missingData);
                        System.arraycopy(inBufferTmp, 0, inBuffer, inBuffer.length - missingData, dataRead);
                        missingData -= dataRead;
                    }
                }
            }

            // The bytes go out unchanged, so the input must already hold 16-bit little-endian mono
            // samples at 8000 Hz for the header to describe it.
            output.write(inBuffer);
        }
    }

    // Writes value least significant byte first; write(int) drops all but the low 8 bits of each
    // shift, so 36 gives 24 00 00 00.
    public static void writeLittleEndianInt(DataOutputStream output, int value) throws IOException {
        output.write(value >> 0);
        output.write(value >> 8);
        output.write(value >> 16);
        output.write(value >> 24);
    }

    // Writes one byte per char by keeping its low 8 bits, which matches the text only for ASCII
    // tags such as RIFF.
    public static void writeAscii(DataOutputStream output, String value) throws IOException {
        for (int i = 0; i < value.length(); i++) {
            output.write(value.charAt(i));
        }
    }

    // Mixes inputFile1 and inputFile2, 16-bit little-endian samples, into mergedOutputFile. The
    // shorter input is zero-padded to the length of the longer one, and sizes are taken from
    // available().
    public static void mergeInOut() {
        try {
            FileInputStream is1 = new FileInputStream(inputFile1);
            FileInputStream is2 = new FileInputStream(inputFile2);
            int size1 = is1.available();
            int size2 = is2.available();

            int size = Math.max(size1, size2);
            // Zeros past the shorter file's end decode as sample 0, and mixing with 0 returns the
            // other sample unchanged, so the longer file's tail passes through as is.
            byte[] data = new byte[size];
            byte[] data1 = new byte[size];
            byte[] data2 = new byte[size];
            Arrays.fill(data1, (byte) 0);
            Arrays.fill(data2, (byte) 0);

            is1.read(data1, 0, size1);
            is2.read(data2, 0, size2);

            // Steps one 16-bit sample at a time; with an odd size the last byte has no partner and
            // stays 0 in the output.
            for (int index = 0; index + 1 < data.length; index += 2) {
                // Rebuilds a little-endian sample: the high byte keeps its sign and the low byte
                // is masked with 0xFF so it is not sign-extended. Bytes 00 80 give -32768 and
                // bytes FF 7F give 32767.
                short b1 = (short) (data1[index + 1] << 8 | data1[index] & 0xFF);
                short b2 = (short) (data2[index + 1] << 8 | data2[index] & 0xFF);

                // Each sample from -32768 to 32767 is shifted by 32768, so both fall between 0 and
                // 65535.
                int sample1 = b1 + 32768;
                int sample2 = b2 + 32768;

                // Mix both samples around the 32768 midpoint
                int mixed;
                // Both original samples are zero or above. Writing them as x and y, this branch
                // yields x + y - x*y/32768 after the final shift, rounded down; 16384 and 16384
                // give 24576.
                if ((sample1 >= 32768) && (sample2 >= 32768)) {
                    mixed = sample1 + sample2;
                    mixed *= 2;
                    mixed -= (int) ((long) sample1 * sample2 / 32768);
                    mixed -= 65536;
                } else {
                    // At least one sample is negative, and this yields x + y + x*y/32768 after the
                    // final shift, rounded down. -16384 with 0 gives -16384, and -32768 with any
                    // other sample gives -32768.
                    mixed = (int) ((long) sample1 * sample2 / 32768);
                }

                // Near-maximum pairs such as 32767 with 32767 reach 65536, which would wrap to
                // -32768 when stored in 16 bits; capping it keeps the result at 32767.
                if (mixed == 65536)
                    mixed = 65535;
                mixed -= 32768;

                // Stores the low byte, then the high byte; the byte casts keep just those 8 bits,
                // so -1 is written as FF FF.
                data[index] = (byte) mixed;
                data[index + 1] = (byte) (mixed >> 8);
            }

            // The output is opened only after every sample is mixed, so an IOException earlier in
            // the method leaves the file untouched.
            FileOutputStream fos = new FileOutputStream(mergedOutputFile);
            fos.write(data, 0, data.length);
            fos.close();

            is1.close();
            is2.close();

        } catch (FileNotFoundException e) {
            // Failures are logged and not rethrown, so the caller cannot tell from the call
            // whether mergedOutputFile was written.
            Logger.instance.log("FileSystemHelper", "Function mergeInOut. File not found exception: " + e.toString(),
                    Logger.Importance.HIGH, false);
        } catch (IOException e) {
            Logger.instance.log("FileSystemHelper", "Function mergeInOut. IO exception: " + e.toString(),
                    Logger.Importance.HIGH, false);
        }
    }

    // Appends a line in the form "dd.MM.yyyy HH:mm:ss -> text" to logPath. When the file does not
    // exist yet, a "Phone info" block from getPhoneInfo() is written once before the first entry.
    public static void appendLog(String text) {
        try {
            Date date = new Date();
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
            File file = new File(logPath);
            // This is checked before any FileWriter is made, because opening one creates the file
            // and the header would then never be written.
            if (!file.exists()) {
                // Append mode keeps earlier entries; each call opens and closes its own writer.
                FileWriter fileWriter = new FileWriter(logPath, true);
                fileWriter.append(String.format("Phone info:\n%s\n", getPhoneInfo()));
                fileWriter.append(String.format("%s -> %s\n", dateFormat.format(date), text));
                fileWriter.close();
            } else {
                FileWriter fileWriter = new FileWriter(logPath, true);
                fileWriter.append(String.format("%s -> %s\n", dateFormat.format(date), text));
                fileWriter.close();
            }

        } catch (IOException e) {
            // The error goes to Logger instead of the caller, and the entry is lost.
            Logger.instance.log("FileSystemHelper", "IOException: " + e.toString(),
                    Logger.Importance.HIGH, false);
        }
    }

    // Device maker, model and Android version for the head of a new log file.
    public static String getPhoneInfo() {
        return "Manufacturer: " + Build.MANUFACTURER + "\nModel: " + Build.MODEL
                + "\nAndroid: " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")";
    }

    // The INPUT and OUTPUT extra keys must match the ones onHandleIntent reads. IntentService
    // handles queued intents one at a time on its worker thread, so several extractions run in
    // call order.
    public static void startExtraction(Context context, Uri input, Uri output) {
        Intent intent = new Intent(context, ExtractFileService.class)
                .putExtra("INPUT", input)
                .putExtra("OUTPUT", output);
        context.startService(intent);
    }

    public static class ExtractFileService extends IntentService {

        /**
         * A Handler made without a Looper argument binds to the creating thread's Looper. The
         * service is created on the main thread, so toasts posted here show on the UI thread and
         * not on the worker.
         */
        public final Handler handler = new Handler();

        public ExtractFileService() {
            super("ExtractFileService");
        }

        @Override
        public void onHandleIntent(Intent intent) {
            // Names the worker thread so it can be told apart in logs and thread dumps.
            Thread.currentThread().setName("ExtractFileServiceThread");

            try {

                Uri from = intent.getParcelableExtra("INPUT");
                Uri to = intent.getParcelableExtra("OUTPUT");

                // The casts require the resolver to return file streams. Any other stream type
                // throws ClassCastException, which the IOException handler below does not catch.
                // Both streams are closed when the copy ends, and it reads until the end of the
                // input, however the provider splits it.
                try (FileInputStream fileInputStream = (FileInputStream) getContentResolver().openInputStream(from);
                     FileOutputStream fileOutputStream = (FileOutputStream) getContentResolver().openOutputStream(to)) {
                    byte[] buffer = new byte[8192];
                    int size;
                    while ((size = fileInputStream.read(buffer, 0, buffer.length)) > 0) {
                        fileOutputStream.write(buffer, 0, size);
                    }
                }

                // This is reached only after try-with-resources has closed both streams, so the
                // success toast follows a complete copy.
                handler.post(new ShowToastTask(this, getString(R.string.fileExtractionSuccessful)));

            } catch (IOException e) {
                Logger.instance.log("FileSystemHelper", "IO exception: " + e.toString(),
                        Logger.Importance.HIGH, false);
                handler.post(new ShowToastTask(this, getString(R.string.fileExtractionFailed)));
            }

        }
    }

    // Runnable that carries a context and a text for one long toast; posting it to a Handler makes
    // the toast on that Handler's thread.
    public static class ShowToastTask implements Runnable {

        public final Context context;
        public final String message;

        public ShowToastTask(Context context, String message) {
            this.context = context;
            this.message = message;
        }

        @Override
        public void run() {
            Toast.makeText(this.context, this.message, Toast.LENGTH_LONG).show();
        }
    }

    // Writes all of data to outStream when enabled. A write error is logged and otherwise ignored,
    // so the stream stays in use for later calls.
    public static void writeToOutStream(byte[] data) {
        if (!outStreamEnabled)
            return;

        try {
            outStream.write(data, 0, data.length);

        } catch (IOException e) {
            Logger.instance.log("FileSystemHelper", "Function writeToOutStream. IO exception: " + e.toString(),
                    Logger.Importance.HIGH, false);
        }
    }

}
