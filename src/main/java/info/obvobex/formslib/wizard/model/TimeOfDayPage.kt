package info.obvobex.formslib.wizard.model

import androidx.fragment.app.Fragment
import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.wizard.ui.TimeOfDayFragment

/**
 * A time of day, stored as seconds of the day in UTC.
 */
class TimeOfDayPage(callbacks: ModelCallbacks, question: QuestionDef) : Page(callbacks, question) {

    override fun createFragment(): Fragment {
        return TimeOfDayFragment.create(key)
    }

    override fun clone(): Page {
        return TimeOfDayPage(mCallbacks, mQuestion)
    }
}
