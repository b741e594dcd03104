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
        // Size is read once, so listeners added during this pass are not called until the next
        // notification; the index check below skips slots past a list that shrank.
        val c = mListeners.size
        while (i < c) {
            // Listeners may unregister themselves while being notified
            if (i < mListeners.size) {
                try {
                    mListeners[i].onPageDataChanged(page)
                } catch (e: IndexOutOfBoundsException) {
                    e.printStackTrace()
                }
            }

            i++
        }
    }

    override fun onPageTreeChanged() {
        var i = 0
        // Same single size read and bounds guard as onPageDataChanged.
        val c = mListeners.size
        while (i < c) {
            if (i < mListeners.size) {
                try {
                    mListeners[i].onPageTreeChanged()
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
