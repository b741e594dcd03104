/*
 * Shows a QR scan page: the title, the last scanned text ("..." when there is none) and a Scan
 * button. A click first makes sure the camera permission is held, asking the host through
 * permissionHandler when it is not, and a grant retries the click. The scan result returns through
 * onActivityResult, which shows the text, stores it on the page and saves the pending survey
 * state.
 */
package info.obvobex.formslib.wizard.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.google.zxing.integration.android.IntentIntegrator

import info.obvobex.formslib.R
import info.obvobex.formslib.wizard.model.QRScanPage
import info.obvobex.formslib.wizard.model.RequestPermissionListener

/**
 * QR code page: the Scan button opens ZXing's scanner, and the code's text is the answer.
 */
class QRScanFragment : BaseFragment<QRScanPage>(), RequestPermissionListener {

    override fun getItemViewId() = R.layout.fragment_page_qr_scan

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(android.R.id.title).apply {
            text = page.title.orEmpty()
            movementMethod = ScrollingMovementMethod()
        }
        // The placeholder stays until a first scan sets the answer.
        view.findViewById<TextView>(R.id.txtScanValue).text =
            if (TextUtils.isEmpty(page.responseDisplay)) "..." else page.responseDisplay
        view.findViewById<Button>(R.id.scanButton).setOnClickListener { handleScanCodeClick() }
    }

    private fun handleScanCodeClick() {
        // Registering first makes this fragment the one that receives the result of the request
        // below, since the handler passes results to the listener set last.
        permissionHandler.setRequestPermissionListener(this)
        if (!permissionHandler.hasPermission(Manifest.permission.CAMERA)) {
            permissionHandler.requestPermission(arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
        } else {
            IntentIntegrator.forSupportFragment(this)
                .setDesiredBarcodeFormats(IntentIntegrator.QR_CODE)
                .setPrompt(getString(R.string.scan_qr_code))
                .setBeepEnabled(false)
                .setOrientationLocked(false)
                .initiateScan()
        }
    }

    override fun onRequestPermission(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // A denial or an empty result does nothing; a grant repeats the click, which now finds the
        // permission and opens the scanner.
        if (requestCode == REQUEST_CAMERA && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            handleScanCodeClick()
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled scan gives no contents and leaves the answer as it was
        IntentIntegrator.parseActivityResult(requestCode, resultCode, data)?.contents
            ?.takeIf { it.isNotEmpty() }
            ?.let { scanned ->
                requireView().findViewById<TextView>(R.id.txtScanValue).text = scanned
                page.setResponse(scanned)
                callback.savePendingSurveyState()
            }
    }

    companion object {
        /**
         * Request code that ties the permission result back to this page.
         */
        private const val REQUEST_CAMERA = 3

        fun create(key: String): QRScanFragment {
            return withKey(QRScanFragment(), key)
        }
    }
}
