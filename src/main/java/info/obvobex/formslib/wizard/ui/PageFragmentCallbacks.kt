/*
 * Host activity contract: page lookup by key, which may yield null, plus a save request.
 */
package info.obvobex.formslib.wizard.ui

import info.obvobex.formslib.wizard.model.Page

interface PageFragmentCallbacks {
    fun onGetPage(key: String): Page?
    fun savePendingSurveyState()
}
