/*
 * Runs a camera screen that decodes DATA_MATRIX codes and passes the decoded text to
 * QRcodeDetailActivity. onCreate connects a CodeScanner to the view, and the scanner's decode
 * callback moves to the UI thread to start the detail screen. Tapping the view starts the preview
 * again. onResume starts the preview and logs a screen view, while onPause releases the camera
 * first, so the preview runs only while the screen is in the foreground.
 */
package com.galbevel.studio.olotto

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result as ScanResult
import com.budiyev.android.codescanner.CodeScanner
import com.budiyev.android.codescanner.CodeScannerView
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.Arrays
import java.util.Collections

class CodeScan : AppCompatActivity() {

    private var scannerView: CodeScannerView? = null
    private var scannerController: CodeScanner? = null

    /**
     * setFormats receives this list, so DATA_MATRIX is the only symbology the scanner decodes.
     */
    private val supportedFormats = Collections.unmodifiableList(
        Arrays.asList(BarcodeFormat.DATA_MATRIX)
    )

    private fun onScanResult(scan: CodeScan, result: ScanResult) {
        // The decode callback may run off the main thread, so starting the next activity is posted
        // to the UI thread.
        scan.runOnUiThread {
            launchResultDetail(scan, result)
        }
    }

    private fun launchResultDetail(scan: CodeScan, result: ScanResult) {
        val intent = Intent(scan, QRcodeDetailActivity::class.java)
        // Prefixing "" means a null text is passed as the string "null" rather than as a null
        // extra.
        intent.putExtra("result", "" + result.getText())
        scan.startActivity(intent)
    }

    private fun restartScanning(scan: CodeScan, it: View) {
        // Does nothing if setup failed and the controller was never created.
        scan.scannerController?.startPreview()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.codeScan)

        val txt = findViewById<TextView>(R.id.toolbarTitle)
        txt.typeface = MyApplication.typeface

        // If any step fails, for example scannerView!! on a missing view, only a toast is shown
        // and scannerController may stay null; onPause and onResume check for null before using
        // it.
        try {
            scannerView = findViewById(R.id.scannerView)
            scannerView?.setFrameSize(0.3f)
            scannerController = CodeScanner(this, scannerView!!)
            scannerController?.setFormats(supportedFormats)
            scannerController?.setDecodeCallback { onScanResult(this, it) }

            scannerView?.setOnClickListener { restartScanning(this, it) }
        } catch (e: Exception) {
            Toast.makeText(this, "ไม่สามารถเชื่อมต่อกล้องได้ในขณะนี้", Toast.LENGTH_LONG).show()
        }
    }

    override fun onPause() {
        val sc = scannerController
        if (sc != null) {
            // Runs before super.onPause, paired with startPreview after super.onResume.
            sc.releaseResources()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        val sc = scannerController
        if (sc != null) {
            // onCreate never starts the preview, so this call starts it on the first resume and on
            // every later one.
            sc.startPreview()
        }
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "CodeScanScreen")
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "CodeScanActivity")
        MyApplication.analytics?.logEvent("screen_view", bundle)
    }
}
