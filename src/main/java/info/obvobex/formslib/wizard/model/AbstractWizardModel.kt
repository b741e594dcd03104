package info.obvobex.formslib.wizard.model

import android.os.Bundle
import android.util.Log

/**
 * Serves as the root of the page tree, where the top-level branch consists of top-level pages,
 * as defined in the onNewRootPageList() method.
 */
abstract class AbstractWizardModel : ModelCallbacks {
    private val mListeners = ArrayList<ModelCallbacks>()

    var mRootPageList: PageList = PageList()

    /**
     * Builds a new list on every read, holding only the pages on currently chosen branches.
     */
    val currentPageSequence: List<Page>
        get() {
            val flattened = ArrayList<Page>()
            mRootPageList.flattenCurrentPageSequence(flattened)
            return flattened
        }

    protected abstract fun onNewRootPageList(): PageList

    fun startRootPageList() {
        mRootPageList = onNewRootPageList()
    }

    override fun onPageDataChanged(page: Page?) {
        var i = 0
        // A copy is walked, so listeners added during this pass are not called until the next
        // notification, and one that unregisters moves no other out of its turn.
        val listeners = ArrayList(mListeners)
        val c = listeners.size
        while (i < c) {
            // Listeners may unregister themselves while being notified; those gone are skipped
            if (listeners[i] in mListeners) {
                try {
                    listeners[i].onPageDataChanged(page)
                } catch (e: IndexOutOfBoundsException) {
                    e.printStackTrace()
                }
            }

            i++
        }
    }

    override fun onPageTreeChanged() {
        var i = 0
        // Same copy and guard as onPageDataChanged.
        val listeners = ArrayList(mListeners)
        val c = listeners.size
        while (i < c) {
            if (listeners[i] in mListeners) {
                try {
                    listeners[i].onPageTreeChanged()
                } catch (e: IndexOutOfBoundsException) {
                    e.printStackTrace()
                }
            }

            i++
        }
    }

    fun findByKey(key: String): Page? {
        Log.d("FINDBYKEY", "START key: $key")
        Log.d("FINDBYKEY", "Structure: $mRootPageList")
        return mRootPageList.findByKey(key)
    }

    fun load(savedValues: Bundle) {
        for (key in savedValues.keySet()) {
            // Every saved key must match a page in the current tree and hold a Bundle; otherwise
            // this throws.
            mRootPageList.findByKey(key)?.resetData(savedValues.getBundle(key)!!)
                ?: throw IllegalStateException("Couldn't find page for key=$key")
        }
    }

    fun registerListener(listener: ModelCallbacks) {
        mListeners.add(listener)
    }

    fun save(): Bundle {
        val bundle = Bundle()
        for (page in currentPageSequence) {
            // Only pages in the current sequence are saved, so data on unchosen branches is not
            // kept.
            bundle.putBundle(page.key, page.data)
        }
        return bundle
    }

    fun unregisterListener(listener: ModelCallbacks) {
        mListeners.remove(listener)
    }
}
