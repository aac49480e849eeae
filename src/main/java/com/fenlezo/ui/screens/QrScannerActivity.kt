/*
 * Runs a continuous in-app QR scan and tries to parse each decoded text with KeyParser. On success
 * it returns the text and a display name as "key" and "name" extras with RESULT_OK, then finishes.
 * CaptureManager is built in onCreate and then receives each lifecycle callback, so it must exist
 * before onResume runs.
 */
package com.fenlezo.ui.screens

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.CaptureManager
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.fenlezo.R
import com.fenlezo.data.KeyParser

/**
 * Экран сканирования QR-кода внутри приложения (zxing-android-embedded
 * CaptureManager). Распознанный VLESS-ключ и его имя возвращаются
 * вызывающему экрану через setResult.
 */
class QrScannerActivity : Activity() {

    private lateinit var barcodeView: DecoratedBarcodeView
    private lateinit var capture: CaptureManager
    /**
     * Set before parsing and cleared only after a failed parse, so any callbacks arriving while a
     * result is being handled or the activity is finishing are ignored.
     */
    private var scanned = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_scanner)

        barcodeView = findViewById<DecoratedBarcodeView>(R.id.barcode_scanner)!!
        capture = CaptureManager(this, barcodeView)
        // Applies options from the launching intent and any saved state before decoding starts.
        capture.initializeFromIntent(intent, savedInstanceState)
        capture.decode()

        barcodeView.decodeContinuous(object : BarcodeCallback {
            override fun barcodeResult(result: BarcodeResult?) {
                if (scanned) return
                // A null result or null text is dropped without setting the flag.
                val text = result?.text ?: return
                // Codes that are not VLESS links fail to parse and are refused with the toast below.
                scanned = true
                val config = KeyParser.parse(text)
                if (config != null) {
                    // Used when the parsed config carries no name.
                    val name = config.name ?: "QR-ключ"
                    val data = Intent().apply {
                        putExtra("name", name)
                        // The scanned text itself is returned, not something rebuilt from config.
                        putExtra("key", text)
                    }
                    setResult(RESULT_OK, data)
                    finish()
                } else {
                    Toast.makeText(this@QrScannerActivity, "Не удалось распознать VLESS-ключ", Toast.LENGTH_SHORT).show()
                    // Clearing the flag lets the next decoded frame be parsed.
                    scanned = false
                }
            }

            override fun possibleResultPoints(resultPoints: List<ResultPoint>) {}
        })
    }

    override fun onResume() {
        super.onResume()
        capture.onResume()
    }

    override fun onPause() {
        super.onPause()
        capture.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        capture.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves scanner state, which initializeFromIntent reads back from savedInstanceState.
        capture.onSaveInstanceState(outState)
    }
}
