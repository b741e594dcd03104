/*
 * Fills a wizard page's answer by scanning an identity document. The page question's subtype picks
 * both the label shown and the scanner. cr_id, gt_license and unknown subtypes launch a ZXing
 * PDF417 scan, while gt_id and sv_id launch the ScanIdBuilder flow. A tap on the scan button first
 * checks the camera permission through the shared permissionHandler, and the grant callback goes
 * back through the same click path. Each scanner answers in onActivityResult under its own request
 * code. There the text is parsed into a document model and written both to the txtScanValue view
 * and to page.setResponse, as display text plus stored value.
 */
package info.obvobex.formslib.wizard.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import com.google.zxing.BarcodeFormat
import com.google.zxing.integration.android.IntentIntegrator

import info.obvobex.formslib.R
import info.obvobex.formslib.models.ids.CRID
import info.obvobex.formslib.models.ids.DriverLicenseGT
import info.obvobex.formslib.ui.ScanIdActivity
import info.obvobex.formslib.ui.ScanIdBuilder
import info.obvobex.formslib.utils.IdParser
import info.obvobex.formslib.wizard.model.Page
import info.obvobex.formslib.wizard.model.RequestPermissionListener

import java.nio.charset.StandardCharsets

class IdScanFragment : BaseFragment<Page>(), RequestPermissionListener {

    /**
     * Request codes 1 and 2 keep the two scanners' results apart in onActivityResult, and VALUE is
     * the Bundle key for scanValue.
     */
    companion object {
        private const val VALUE = "id_value"
        private const val REQUEST_SCAN_ID = 1
        private const val REQUEST_SCAN_PDF417 = 2

        /**
         * Creates an instance through withKey, which receives the page key.
         */
        fun create(key: String): IdScanFragment {
            return withKey(IdScanFragment(), key)
        }
    }

    /**
     * Survives recreation through the VALUE Bundle key, read in onCreate and written in
     * onSaveInstanceState.
     */
    private var scanValue: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            scanValue = savedInstanceState.getString(VALUE)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A null value writes nothing, so getString later returns null and the field stays null.
        scanValue?.let { outState.putString(VALUE, it) }
    }

    override fun getItemViewId(): Int {
        return R.layout.fragment_page_id_scan
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val title = view.findViewById<TextView>(android.R.id.title)
        title.text = page.title
        // Lets a long question title scroll inside its TextView.
        title.movementMethod = ScrollingMovementMethod()

        val idType = requireView().findViewById<TextView>(R.id.subtype)

        // Unknown or missing subtypes fall back to the gt_id label, while handleScanCodeClick
        // sends them to the PDF417 scanner.
        val text = when(page.mQuestion.subtype){
            "cr_id" -> {
                getString(R.string.id_cr)
            }
            "gt_id" -> {
                getString(R.string.id_gt)
            }
            "sv_id" -> {
                getString(R.string.id_sv)
            }
            "gt_license" -> {
                getString(R.string.driver_license_gt)
            }
            else -> {
                getString(R.string.id_gt)
            }
        }

        idType.text = text

        val responseDisplay = page.responseDisplay
        // TextUtils.isEmpty treats null and an empty string alike, so a page with no answer yet
        // shows the "..." placeholder.
        if(!TextUtils.isEmpty(responseDisplay)) {
            requireView().findViewById<TextView>(R.id.txtScanValue).text = responseDisplay
        } else {
            requireView().findViewById<TextView>(R.id.txtScanValue).text = "..."
        }

        val scanButton = requireView().findViewById<Button>(R.id.scanButton)
        scanButton.setOnClickListener { handleScanCodeClick() }
    }

    private fun handleScanCodeClick(){

        // The listener is set on each tap so that the permission result is routed back to this
        // fragment.
        permissionHandler.setRequestPermissionListener(this)
        // Without the camera permission nothing is launched here; onRequestPermission calls this
        // method again once request code 3 is granted.
        if (!permissionHandler.hasPermission(Manifest.permission.CAMERA)) {
            // 3 is the camera permission request code
            permissionHandler.requestPermission(arrayOf(Manifest.permission.CAMERA), 3)

        } else {
            // cr_id, gt_license and any other subtype use the ZXing PDF417 scanner, while gt_id
            // and sv_id use the ScanIdBuilder scanner.
            when(page.mQuestion.subtype){
                "cr_id" -> {
                    capturePDF417Code()
                }
                "gt_id" -> {
                    readCodeWithMLKit()
                }
                "sv_id" -> {
                    readCodeWithMLKit()
                }
                "gt_license" -> {
                    capturePDF417Code()
                }
                else -> {
                    capturePDF417Code()
                }
            }
        }
    }

    /**
     * Starts the ScanIdBuilder scanner under REQUEST_SCAN_ID. The scan type is GT for gt_id and SV
     * otherwise, which in practice means sv_id, since only those two subtypes reach this method.
     */
    private fun readCodeWithMLKit(){
        ScanIdBuilder
            .forSupportFragment(this@IdScanFragment)
            .scanType(
                if (page.mQuestion.subtype == "gt_id") {
                    ScanIdBuilder.ScanType.GT
                } else {
                    ScanIdBuilder.ScanType.SV
                }
            )
            .requestCode(REQUEST_SCAN_ID)
            .execute()
    }

    /**
     * Only the first grant result is checked, which matches the single CAMERA permission asked for
     * with code 3. A denial or an empty array, as from an interrupted request, does nothing.
     */
    override fun onRequestPermission(requestCode: Int, permissions: Array<String>,grantResults: IntArray) {
        if (requestCode == 3 && (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            handleScanCodeClick()
        }
    }

    /**
     * Limits ZXing to PDF_417, turns the beep off, lets the scan screen rotate, and tags the
     * result with REQUEST_SCAN_PDF417.
     */
    private fun capturePDF417Code(){

        IntentIntegrator.forSupportFragment(this@IdScanFragment)
            .setDesiredBarcodeFormats("PDF_417")
            .setPrompt(getString(R.string.scan_qr_code))
            .setBeepEnabled(false)
            .setOrientationLocked(false)
            .setRequestCode(REQUEST_SCAN_PDF417)
            .initiateScan()
    }

    /**
     * Results are routed by request code, and any other code is ignored.
     */
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        when (requestCode) {

            REQUEST_SCAN_ID -> {
                // A cancelled scan leaves the current answer untouched.
                if (resultCode != Activity.RESULT_OK) return

                // A missing intent or extra becomes an empty string, which the blank check below
                // drops.
                val scanned = data?.getStringExtra(ScanIdActivity.RESULT_SCANNED_ID) ?: ""

                if (scanned.isNotBlank()) {
                    // IdParser turns the raw text into an object with responseDisplay and
                    // responseValue, or returns null when it cannot read it.
                    val id = IdParser.parseResult(scanned)
                    Log.d("ID_SCAN", "RESULT: $scanned")
                    if (id != null) {
                        requireView().findViewById<TextView>(R.id.txtScanValue).text =
                            id.responseDisplay
                        page.setResponse(
                            id.responseDisplay,
                            id.responseValue
                        )
                        Log.d("ID_SCAN", "RESULT: ${id.responseValue}")
                    } else {
                        // Unparsed result: keep the raw scanned value
                        requireView().findViewById<TextView>(R.id.txtScanValue).text = scanned
                        page.setResponse(scanned, scanned)
                    }
                }
            }

            REQUEST_SCAN_PDF417 -> {
                val scanResults =
                    IntentIntegrator.parseActivityResult(IntentIntegrator.REQUEST_CODE, resultCode, data)
                Log.d("CRID", "scanResults: $scanResults")

                // A null result or empty contents, as with a cancelled scan, ends here without any
                // message.
                scanResults?.contents?.takeIf { it.isNotEmpty() }?.let { scanned ->

                    if (scanResults.formatName ==
                        BarcodeFormat.PDF_417.name
                    ) {

                        // The PDF417 text is parsed according to subtype. The stored response
                        // pairs a short display field with the model's full toString as the value.
                        when (page.mQuestion.subtype) {

                            "cr_id" -> {
                                // CRID.parse takes bytes, so the text is turned back into bytes
                                // with ISO-8859-1, which maps each char from 0 to 255 to one byte
                                // of the same value.
                                val crid =
                                    CRID.parse(
                                        scanned.toByteArray(
                                            StandardCharsets.ISO_8859_1
                                        )
                                    )

                                // On success the id is shown and stored as the display text; a
                                // null parse shows a toast and keeps the old answer.
                                if (crid != null) {
                                    requireView().findViewById<TextView>(R.id.txtScanValue).text = crid.id
                                    page.setResponse(crid.id, crid.toString())
                                } else {
                                    Toast.makeText(
                                        requireActivity(),
                                        R.string.error_reading_pdf417_code,
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            }

                            "gt_license" -> {
                                // The licence parser works on the text directly; its
                                // documentNumber becomes the display text.
                                val docLicense =
                                    DriverLicenseGT.parse(scanned)

                                if (docLicense != null) {
                                    requireView().findViewById<TextView>(R.id.txtScanValue).text = docLicense.documentNumber
                                    page.setResponse(
                                        docLicense.documentNumber,
                                        docLicense.toString()
                                    )
                                } else {
                                    Toast.makeText(
                                        requireActivity(),
                                        R.string.error_reading_pdf417_code,
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            }
                        }
                    } else {
                        // Reached when the scanned format is not PDF_417; it gets the same toast
                        // as a failed parse.
                        Toast.makeText(
                            requireActivity(),
                            R.string.error_reading_pdf417_code,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }
    }
}
