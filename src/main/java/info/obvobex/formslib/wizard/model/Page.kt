/*
 * Page holds one question's answer in a Bundle, under a value key and a display key. setResponse
 * or resetData changes that Bundle and then reports the change through mCallbacks. key joins the
 * optional parent key with the question id, and findByKey and flattenCurrentPageSequence use it to
 * treat each page as a leaf of the page tree. getJsonResponses and getReviewItems turn the stored
 * answer, plus the time added by addTime, into output records. Subclasses supply the fragment that
 * edits the page and a clone.
 */
package info.obvobex.formslib.wizard.model

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import androidx.fragment.app.Fragment
import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.models.QuestionResponse
import org.json.JSONArray
import org.json.JSONException
import java.util.Locale
import java.util.concurrent.TimeUnit

abstract class Page(
    var mCallbacks: ModelCallbacks,
    val mQuestion: QuestionDef
) : PageTreeNode {
    /**
     * Position used only in review items; set through the chainable setIndex.
     */
    protected var index = 0
    protected var id = 0

    final var data = Bundle()

    private var mParentKey: String? = null

    var title: String?

    open var mRequired = false

    /**
     * Milliseconds summed by addTime and sent as the response duration.
     */
    var time: Long = 0

    init {
        title = mQuestion.text
        id = mQuestion.id
    }

    abstract fun createFragment(): Fragment

    abstract fun clone(): Page

    /**
     * With parent key "7" and id 3 this gives "7:3"; with no parent it gives "3".
     */
    val key: String
        get() = if (mParentKey != null) "$mParentKey:$id" else "$id"

    val responseValue: String
        get() = data.getString(RESPONSE_VALUE, "")

    val responseDisplay: String
        get() = data.getString(RESPONSE_DISPLAY, "")

    /**
     * A value that was never stored reads as "", so an unanswered page counts as incomplete.
     */
    open fun isCompleted(): Boolean{
        return !TextUtils.isEmpty(responseValue)
    }

   @Throws(JSONException::class)
   open fun getJsonResponses(): JSONArray{
       val responseValue = responseValue
       val responseDisplay = responseDisplay
       return JSONArray().put(
           QuestionResponse(id)
               .setResponseValue(responseValue)
               .setResponseDisplay(responseDisplay)
               .setDuration(time)
               .setType(mQuestion.type)
               .toJsonObject())
    }



    val isRequired: Boolean
        get() = mRequired

    fun setParentKey(parentKey: String) {
        mParentKey = parentKey
    }

    override fun findByKey(key: String): Page? {
        Log.d("FINDBYKEY", "Page > $this > ${this.key} - key: $key")
        return if (this.key == key) this else null
    }

    override fun flattenCurrentPageSequence(dest: ArrayList<Page>) {
        dest.add(this)
    }

    open fun getReviewItems(dest: ArrayList<ReviewItem>) {
        dest.add(ReviewItem(index, title, responseDisplay, key, mQuestion.type))
    }

    fun resetData(data: Bundle) {
        this.data = data
        notifyDataChanged()
    }

    open fun notifyDataChanged() {
        mCallbacks.onPageDataChanged(this)
    }

    fun setIndex(index: Int): Page {
        this.index = index
        return this
    }

    fun setRequired(required: Boolean): Page {
        this.mRequired = required
        return this
    }

    override fun toString(): String {
        return "{$id,$title}"
    }

    /**
     * Logging example: a total of 125000 ms gives 2 minutes, and 125 - 120 = 5 seconds, so "02
     * min, 05 sec".
     */
    fun addTime(time: Long){
        this.time += time

        val timeString = String.format(
            Locale.getDefault(),
            "%02d min, %02d sec",
            TimeUnit.MILLISECONDS.toMinutes(this.time),
            TimeUnit.MILLISECONDS.toSeconds(this.time) -
                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(this.time))
        )

        Log.d("PAGETIME", "QuestionDef $id time: $timeString")
    }

    /**
     * When value is omitted the display text is stored as the value too, so setResponse("Yes")
     * stores "Yes" under both keys.
     */
    fun setResponse(display: String, value:String? = null){
        data.putString(RESPONSE_DISPLAY, display)
        data.putString(RESPONSE_VALUE, value ?: display)
        notifyDataChanged()
    }

    companion object {
        const val RESPONSE_DISPLAY = "response_display"
        const val RESPONSE_VALUE = "response_value"
        const val TIMER_KEY = "timer"
    }
}
