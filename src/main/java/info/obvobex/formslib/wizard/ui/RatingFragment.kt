/*
 * Shows a rating page's title and a RatingBar preset from the stored answer, and stores each
 * change the user makes as the rating's text before saving the pending survey state.
 */
package info.obvobex.formslib.wizard.ui

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.RatingBar
import android.widget.TextView
import info.obvobex.formslib.R
import info.obvobex.formslib.wizard.model.RatingPage

/**
 * Star rating page. The rating is stored as its number, e.g. "4.0", which the review shows again
 * as stars.
 */
class RatingFragment : BaseFragment<RatingPage>() {

    override fun getItemViewId() = R.layout.fragment_page_rating

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(android.R.id.title).apply {
            text = page.title.orEmpty()
            movementMethod = ScrollingMovementMethod()
        }

        val ratingBar = view.findViewById<RatingBar>(R.id.ratingBar)
        // An empty or non-numeric answer leaves the bar at its layout default.
        page.responseValue.toFloatOrNull()?.let { ratingBar.rating = it }
        ratingBar.setOnRatingBarChangeListener { _, rating, fromUser ->
            if (fromUser) {
                // Float text, so three and a half stars are stored as "3.5".
                page.setResponse(rating.toString())
                callback.savePendingSurveyState()
            }
        }
    }

    companion object {
        fun create(key: String): RatingFragment {
            return withKey(RatingFragment(), key)
        }
    }
}
