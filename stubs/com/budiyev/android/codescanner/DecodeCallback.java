// Stand-in for com.budiyev.android.codescanner.DecodeCallback of the code-scanner library, which no
// registry here serves. Same name and member as the library's.
package com.budiyev.android.codescanner;

import com.google.zxing.Result;

/** Receives the code a CodeScanner has decoded. */
public interface DecodeCallback {
    void onDecoded(Result result);
}
