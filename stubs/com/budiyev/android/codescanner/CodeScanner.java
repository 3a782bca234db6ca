// Stand-in for com.budiyev.android.codescanner.CodeScanner of the code-scanner library, which no
// registry here serves. There is no camera: frames handed to decodeFrame are decoded with zxing.
package com.budiyev.android.codescanner;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * Decodes camera frames while the preview runs. As in the library's default single scan mode, a
 * decoded code stops the preview; startPreview() scans again.
 */
public final class CodeScanner {
    private DecodeCallback decodeCallback;
    private boolean previewActive;

    // No camera is opened, so neither the context nor the view is needed here.
    public CodeScanner(Context context, CodeScannerView view) {
    }

    public void setDecodeCallback(DecodeCallback callback) {
        this.decodeCallback = callback;
    }

    public void startPreview() {
        previewActive = true;
    }

    public void releaseResources() {
        previewActive = false;
    }

    /**
     * Takes one camera frame. While the preview runs, a code found in it stops the preview and is
     * passed to the decode callback. Returns whether a code was decoded.
     */
    public boolean decodeFrame(Bitmap frame) {
        if (!previewActive) {
            return false;
        }
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        Result result;
        try {
            result = new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
        } catch (NotFoundException e) {
            return false;
        }
        previewActive = false;
        if (decodeCallback != null) {
            decodeCallback.onDecoded(result);
        }
        return true;
    }
}
