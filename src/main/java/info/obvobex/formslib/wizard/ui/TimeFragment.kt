/*
 * Shows the page title and a time response. If the page already holds a response that parses as
 * milliseconds, that time is formatted and shown. Otherwise a progress bar shows for one second,
 * then the current time is shown and stored as both display text and value. Separately, onResume
 * and onPause measure how long the page stayed visible and put it into the page data.
 */
package info.obvobex.formslib.wizard.ui

import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.View
import android.widget.TextView
import info.obvobex.formslib.R
import info.obvobex.formslib.wizard.model.Page
import kotlinx.android.synthetic.main.fragment_page_time.*
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Responsible for creating the time pages. The response is the timestamp taken shortly after
 * the page is shown.
 */
class TimeFragment : BaseFragment<Page>() {

    /**
     * initTime is set in onResume and endTime in onPause; timer is their difference in
     * milliseconds, e.g. resumed at 10000 and paused at 12500 gives 2500.
     */
    private var initTime : Long = 0
    private var endTime : Long = 0
    private var timer : Long = 0
    private val updateHandler = Handler()

    override fun getItemViewId(): Int {
        return R.layout.fragment_page_time
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val page = page

        val pageTitle = view.findViewById<TextView>(android.R.id.title)
        pageTitle.text = page.title ?: ""
        pageTitle.movementMethod = ScrollingMovementMethod()

        val sdf = SimpleDateFormat("yyyy MMM dd, hh:mm aa", Locale.getDefault())

        progressBar.visibility = View.GONE
        var showValue = false

        // Load previous filled time
        val previousVal = page.responseValue
        // A null, empty or non-numeric value falls through with showValue false, so a new time is
        // taken.
        if (!TextUtils.isEmpty(previousVal)) {
            try {
                val prevMillis = java.lang.Long.parseLong(previousVal)
                txtTime.text = sdf.format(Date(prevMillis))
                showValue = true
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }
        }
        if (!showValue) {
            progressBar.visibility = View.VISIBLE
            txtTime.text = ""
            // The time is read when the delayed task runs, not when the view is built, so it is
            // about PROGRESS_TIME later; leaving before then drops the task in onDestroyView and
            // sets no response.
            updateHandler.postDelayed(Runnable {
                val millis = System.currentTimeMillis()
                val timeText = sdf.format(Date(millis))
                requireActivity().runOnUiThread {
                    progressBar.visibility = View.GONE
                    txtTime.text = timeText
                }
                page.setResponse(timeText, millis.toString())
            }, PROGRESS_TIME)
        }
    }

    override fun onDestroyView() {
        // The time not taken yet needs the view; a new view takes it again
        updateHandler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        initTime = System.currentTimeMillis()
        Log.d("TIMER", "onResume: $initTime")
    }

    override fun onPause() {
        super.onPause()
        endTime = System.currentTimeMillis()
        timer = endTime - initTime
        // Stores only the span from the latest onResume to this pause.
        page.data.putLong(Page.TIMER_KEY, timer)
        Log.d("TIMER", "onPause: $endTime - duration: $timer")
    }

    companion object {
        private const val PROGRESS_TIME: Long = 1000

        fun create(key: String): TimeFragment {
            return withKey(TimeFragment(), key)
        }
    }
}
