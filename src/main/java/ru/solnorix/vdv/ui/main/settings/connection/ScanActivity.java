/*
 * Scans a code with the camera and hands the lines of its text back to the launching screen as
 * connection details. onCreate asks for camera permission when needed; once it is granted,
 * startScanning opens the preview and registers a decode callback that launches a
 * ScanResultHandler coroutine on the main dispatcher. The handler splits the text on newlines and
 * either shows a toast or passes the lines to returnScanResult, which puts them into result extras
 * and finishes. The scanner is built lazily from scanView, so scanView must be set before the
 * first getScanner call.
 */
package ru.solnorix.vdv.ui.main.settings.connection;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleCoroutineScope;
import androidx.lifecycle.LifecycleOwnerKt;

import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;

import com.google.zxing.Result;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;

import java.util.List;

import ru.solnorix.vdv.R;
import app.logger.Logger;

/** Processes a decoded code on the main dispatcher. */
@DebugMetadata(c = "ru.solnorix.vdv.ui.main.settings.connection.ScanActivity$startScanning$2$1", f = "ScanActivity.kt", l = {}, m = "invokeSuspend")
final class ScanResultHandler extends SuspendLambda implements Function2<Object, Object, Object> {
    // These hold the decoded result and the activity to report to; create and invoke copy both
    // into each new instance.
    final Result result;
    final ScanActivity activity;

    // Arity 2 matches the Function2 it implements; onScanResult passes a null completion when it
    // launches this.
    ScanResultHandler(ScanActivity activity, Result result, Continuation completion) {
        super(2, completion);
        this.activity = activity;
        this.result = result;
    }

    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> completion) {
        return (Continuation<Unit>) (Continuation) new ScanResultHandler(this.activity, this.result, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // Builds a fresh instance bound to the given completion and runs its body at once; the
        // scope argument is not used.
        return new ScanResultHandler(this.activity, this.result, (Continuation) completion).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object outcome) {
        // Rethrows if the coroutine was resumed with a failure, before any toast or result is
        // produced.
        ResultKt.throwOnFailure(outcome);
        String text = this.result.getText();
        if (text == null) {
            ScanActivity.showScanFailed(this.activity);
        } else {
            // Kotlin split keeps empty pieces, and limit 0 means no limit, so a trailing newline
            // adds an empty last item: "a\nb\nc\n" gives four items and passes the check below.
            List lines = StringsKt.split(text, new String[]{"\n"}, false, 0);
            // Four lines are required for IP, port, login and password; "host\n8080\nuser" gives
            // three, so only the decode toast shows and the activity stays open for another
            // attempt.
            if (lines.size() < 4) {
                ScanActivity.showDecodeFailed(this.activity);
            } else {
                ScanActivity.returnScanResult(this.activity, lines);
            }
        }
        return Unit.INSTANCE;
    }
}

public final class ScanActivity extends AppCompatActivity {
    /**
     * Set in onCreate and cleared in onDestroy; the lazy scanner reads it when it is first built.
     */
    public CodeScannerView scanView;
    /**
     * Job of the most recent decode handler; each decode replaces it, and onDestroy cancels only
     * the one held here.
     */
    public Job scanJob;
    /**
     * Request code for the camera permission, matched again in onRequestPermissionsResult.
     */
    public final int cameraPermissionRequestCode;
    /**
     * Holds the CodeScanner that ScannerInitializer makes on the first getScanner call.
     */
    public final Lazy scannerDelegate;

    public ScanActivity() {
        this.cameraPermissionRequestCode = 100;
        // Creates the scanner lazily for the current scan view
        final class ScannerInitializer extends Lambda implements Function0 {
            ScannerInitializer() {
                super(0);
            }

            @Override
            public Object invoke() {
                CodeScannerView view = ScanActivity.this.scanView;
                // Throws if the scanner is first needed before onCreate has set scanView, or after
                // onDestroy has cleared it without the scanner ever having been built.
                Intrinsics.checkNotNull(view);
                return new CodeScanner(ScanActivity.this, view);
            }
        }
        this.scannerDelegate = LazyKt.lazy(new ScannerInitializer());
    }

    public final CodeScanner getScanner() {
        return (CodeScanner) this.scannerDelegate.getValue();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scan);
        this.scanView = findViewById(R.id.scanView);
        ((Button) findViewById(R.id.btBackToSettings)).setOnClickListener(view -> onCancelClicked(this, view));
        // -1 is PERMISSION_DENIED; in that case scanning waits for onRequestPermissionsResult
        // instead of starting here.
        if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") == -1) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.CAMERA"}, this.cameraPermissionRequestCode);
        } else {
            startScanning();
        }
    }

    public final void startScanning() {
        // The first getScanner call builds the scanner, which is why scanView must already be set.
        getScanner().startPreview();
        CodeScannerView codeScannerView = this.scanView;
        if (codeScannerView != null) {
            // Tapping the preview restarts it, which is the way to try again after a failure
            // toast.
            codeScannerView.setOnClickListener(view -> onRescanClicked(this, view));
        }
        // Each decoded code goes to onScanResult, which moves the handling into a coroutine.
        getScanner().setDecodeCallback(decoded -> onScanResult(this, decoded));
    }

    public static final void onRescanClicked(ScanActivity scanActivity, View view) {
        scanActivity.getScanner().startPreview();
    }

    public static final void onCancelClicked(ScanActivity scanActivity, View view) {
        scanActivity.finish();
    }

    public static final void returnScanResult(ScanActivity scanActivity, List<String> list) {
        // ScanResultHandler has already checked for at least four items; any lines after the fifth
        // are ignored.
        String str = (String) list.get(0);
        String str2 = (String) list.get(1);
        String str3 = (String) list.get(2);
        String str4 = (String) list.get(3);

        // The fifth line is optional: with five lines getLastIndex is 4, so 4 <= 4 picks it; with
        // four lines it is 3 and PHONE is null.
        String str5 = (4 <= CollectionsKt.getLastIndex(list) ? list.get(4) : null);
        Intent intent = new Intent();
        intent.putExtra("IP", str);
        intent.putExtra("PORT", str2);
        intent.putExtra("LOGIN", str3);
        intent.putExtra("PASSWORD", str4);
        intent.putExtra("PHONE", str5);
        // Only the first three values are written to the log.
        Logger.debugOnly$default(Logger.instance, "ScanActivity", "Scanned values: " + str + "\n" + str2 + "\n" + str3, null, false, 12);
        // Result code 101 and the extras go back to the launching screen before the activity
        // closes.
        scanActivity.setResult(101, intent);
        scanActivity.finish();
    }

    @Override
    public void onPause() {
        // Frees the camera on every pause; this class restarts the preview only from startScanning
        // and from taps on the scan view.
        getScanner().releaseResources();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Job x0Var = this.scanJob;
        if (x0Var != null) {
            // Cancels a handler that is still pending, so it does not toast or finish a destroyed
            // activity.
            x0Var.cancel(null);
        }
        this.scanJob = null;
        this.scanView = null;
        super.onDestroy();
    }

    public static final void onScanResult(ScanActivity scanActivity, Result nVar) {
        LifecycleCoroutineScope scope = LifecycleOwnerKt.getLifecycleScope(scanActivity);
        Dispatchers dispatchers = Dispatchers.INSTANCE;
        // Launches on the activity's lifecycle scope and the main dispatcher, where the toasts and
        // finish run; the job is kept for onDestroy.
        scanActivity.scanJob = BuildersKt.launch(scope, Dispatchers.getMain(), CoroutineStart.DEFAULT, new ScanResultHandler(scanActivity, nVar, null));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] strArr, int[] iArr) {
        super.onRequestPermissionsResult(requestCode, strArr, iArr);
        if (requestCode == this.cameraPermissionRequestCode) {
            // An empty grant array, as on a cancelled request, or any result other than
            // PERMISSION_GRANTED (0) closes the screen.
            if (iArr.length > 0 && iArr[0] == 0) {
                startScanning();
            } else {
                finish();
            }
        }
    }

    public static final void showDecodeFailed(ScanActivity scanActivity) {
        // Duration 1 is Toast.LENGTH_LONG, as in showScanFailed.
        Toast.makeText(scanActivity, scanActivity.getString(R.string.failedToDecodeDataError), 1).show();
    }

    public static final void showScanFailed(ScanActivity scanActivity) {
        Toast.makeText(scanActivity, scanActivity.getString(R.string.failedToScanCodeError), 1).show();
    }
}
