package info.obvobex.formslib.ui

import android.content.Intent
import androidx.fragment.app.Fragment

/**
 * Starts [ScanIdActivity] for a fragment, which gets the read text back in its onActivityResult as
 * the String extra [ScanIdActivity.RESULT_SCANNED_ID].
 */
class ScanIdBuilder private constructor(private val fragment: Fragment) {

    /** The document to read; it names the scanning screen */
    enum class ScanType { GT, SV }

    private var scanType = ScanType.GT
    private var requestCode = 0

    fun scanType(scanType: ScanType): ScanIdBuilder {
        this.scanType = scanType
        return this
    }

    fun requestCode(requestCode: Int): ScanIdBuilder {
        this.requestCode = requestCode
        return this
    }

    fun execute() {
        val intent = Intent(fragment.requireContext(), ScanIdActivity::class.java)
            .putExtra(ScanIdActivity.EXTRA_SCAN_TYPE, scanType)
        fragment.startActivityForResult(intent, requestCode)
    }

    companion object {
        fun forSupportFragment(fragment: Fragment): ScanIdBuilder {
            return ScanIdBuilder(fragment)
        }
    }
}
