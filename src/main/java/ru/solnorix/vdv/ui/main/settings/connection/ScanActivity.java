package ru.solnorix.vdv.ui.main.settings.connection;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.budiyev.android.codescanner.CodeScannerView;

import d.b.k.j_2;
import d.o.p;
import d.w.t;

import f.c.c.n;

import g.f_2;
import g.m.j.a.h_2;
import g.o.b.k_2;

import h.a.f0;
import h.a.u1.m;
import h.a.x0;

import java.util.List;

import ru.solnorix.vdv.R;
import app.logger.Logger;

/** Processes a decoded code on the main dispatcher. */
@g.m.j.a.e_2(c = "ru.solnorix.vdv.ui.main.settings.connection.ScanActivity$startScanning$2$1", f = "ScanActivity.kt", l = {}, m = "invokeSuspend")
final class ScanResultHandler extends h_2 implements g.o.a.p {
    // The decoded code, kept so the handler can be rebuilt for a new completion with the same
    // input.
    final n result;
    final ScanActivity activity;

    ScanResultHandler(ScanActivity activity, n result, g.m.d_2 completion) {
        super(2, completion);
        this.activity = activity;
        this.result = result;
    }

    @Override
    public final g.m.d_2<g.j_2> b(Object value, g.m.d_2<?> completion) {
        return (g.m.d_2<g.j_2>) (g.m.d_2) new ScanResultHandler(this.activity, this.result, completion);
    }

    @Override
    public final Object a(Object scope, Object completion) {
        return new ScanResultHandler(this.activity, this.result, (g.m.d_2) completion).c(g.j_2.a);
    }

    @Override
    public final Object c(Object outcome) {
        t.d(outcome);
        String text = this.result.a;
        // With no text, the activity stays open. The user can tap the scan view to try again.
        if (text == null) {
            ScanActivity.showScanFailed(this.activity);
        } else {
            List lines = g.t.k_2.a(text, new String[]{"\n"}, false, 0, 6);
            // Fewer than four lines cannot fill IP, port, login and password, so the code is
            // rejected and nothing is returned.
            if (lines.size() < 4) {
                ScanActivity.showDecodeFailed(this.activity);
            } else {
                ScanActivity.returnScanResult(this.activity, lines);
            }
        }
        return g.j_2.a;
    }
}

public final class ScanActivity extends j_2 {
    public CodeScannerView scanView;
    public x0 scanJob;
    public final int cameraPermissionRequestCode;
    public final g.b scannerDelegate;

    public ScanActivity() {
        // Must match the request code checked in onRequestPermissionsResult.
        this.cameraPermissionRequestCode = 100;
        // Creates the scanner lazily for the current scan view
        final class ScannerInitializer extends k_2 implements g.o.a.a {
            ScannerInitializer() {
                super(0);
            }

            @Override
            public Object b() {
                Object unused = f.b.a.a.b.J;
                CodeScannerView view = ScanActivity.this.scanView;
                g.o.b.j_2.a(view);
                return new f.b.a.a.b(ScanActivity.this, view);
            }
        }
        this.scannerDelegate = new f_2(new ScannerInitializer(), null, 2);
    }

    public final f.b.a.a.b getScanner() {
        return (f.b.a.a.b) this.scannerDelegate.getValue();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scan);
        this.scanView = findViewById(R.id.scanView);
        ((Button) findViewById(R.id.btBackToSettings)).setOnClickListener(view -> onCancelClicked(this, view));
        // Without camera permission, scanning starts only once onRequestPermissionsResult reports
        // a grant.
        if (d.h.e.a.a(this, "android.permission.CAMERA") == -1) {
            d.h.d.a.a(this, new String[]{"android.permission.CAMERA"}, this.cameraPermissionRequestCode);
        } else {
            startScanning();
        }
    }

    public final void startScanning() {
        getScanner().d();
        CodeScannerView codeScannerView = this.scanView;
        if (codeScannerView != null) {
            // Tapping the view repeats the start call, which is how a failed or rejected scan is
            // retried.
            codeScannerView.setOnClickListener(view -> onRescanClicked(this, view));
        }
        getScanner().a(decoded -> onScanResult(this, decoded));
    }

    public static final void onRescanClicked(ScanActivity scanActivity, View view) {
        scanActivity.getScanner().d();
    }

    public static final void onCancelClicked(ScanActivity scanActivity, View view) {
        scanActivity.finish();
    }

    public static final void returnScanResult(ScanActivity scanActivity, List<String> list) {
        String str = (String) list.get(0);
        String str2 = (String) list.get(1);
        String str3 = (String) list.get(2);
        String str4 = (String) list.get(3);

        // The phone is optional. PHONE is put as null when there is no fifth line.
        String str5 = (4 <= t.a(list) ? list.get(4) : null);
        Intent intent = new Intent();
        intent.putExtra("IP", str);
        intent.putExtra("PORT", str2);
        intent.putExtra("LOGIN", str3);
        intent.putExtra("PASSWORD", str4);
        intent.putExtra("PHONE", str5);
        // Only IP, port and login are logged. The password and phone are left out.
        Logger.debugOnly(Logger.INSTANCE, "ScanActivity", "Scanned values: " + str + "\n" + str2 + "\n" + str3, null, false, 12);
        // The caller must check for 101, not RESULT_OK.
        scanActivity.setResult(101, intent);
        scanActivity.finish();
    }

    @Override
    public void onPause() {
        getScanner().a();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        x0 x0Var = this.scanJob;
        if (x0Var != null) {
            t.a(x0Var, null, 1, null);
        }
        this.scanJob = null;
        this.scanView = null;
        super.onDestroy();
    }

    public static final void onScanResult(ScanActivity scanActivity, n nVar) {
        d.o.k_2 scope = p.a(scanActivity);
        f0 dispatchers = f0.a;
        // Each result replaces scanJob, so onDestroy only sees the latest handler.
        scanActivity.scanJob = t.a(scope, m.c, null, new ScanResultHandler(scanActivity, nVar, null), 2, null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] strArr, int[] iArr) {
        super.onRequestPermissionsResult(requestCode, strArr, iArr);
        if (requestCode == this.cameraPermissionRequestCode) {
            // An empty result array, as from an interrupted request, counts as a denial and closes
            // the screen.
            if (iArr.length > 0 && iArr[0] == 0) {
                startScanning();
            } else {
                finish();
            }
        }
    }

    public static final void showDecodeFailed(ScanActivity scanActivity) {
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(scanActivity, scanActivity.getString(R.string.failedToDecodeDataError), 1).show();
    }

    public static final void showScanFailed(ScanActivity scanActivity) {
        Toast.makeText(scanActivity, scanActivity.getString(R.string.failedToScanCodeError), 1).show();
    }
}
