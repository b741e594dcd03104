/*
 * PageList is an ordered list of pages that is also a tree node. Each lookup, flatten and JSON
 * call walks the pages in list order and delegates to each one. The JSON getters join each page's
 * response array into one flat array. A JSONException from one page is printed, and the loop goes
 * on with the next page.
 */
package info.obvobex.formslib.wizard.model

import android.util.Log
import org.json.JSONArray
import org.json.JSONException

class PageList(vararg pages: Page) : ArrayList<Page>(), PageTreeNode {
    init {
        addAll(listOf(*pages))
    }

    /**
     * For example, page A with one response and page B with three give four objects: A's first,
     * then B's in B's own order.
     */
    val jsonResponses: JSONArray get() {
        val jsonArray = JSONArray()

        for (page in this) {
            try {
                val repeatedJsonArray = page.getJsonResponses()

                if (repeatedJsonArray.length() > 0) {
                    for (i in 0 until repeatedJsonArray.length()) {
                        jsonArray.put(repeatedJsonArray.getJSONObject(i))
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
        return jsonArray
    }

    /**
     * Each page is rebuilt through its own clone. The subclasses shown build a clone from
     * callbacks and question only, so answers, time and parent key start empty.
     */
    override fun clone(): PageList {
        super.clone()

        val clone = PageList()
        for (page in this) {
            clone.add(page.clone())
        }
        return clone
    }

    /**
     * The first match in list order wins; returns null when no page matches.
     */
    override fun findByKey(key: String): Page? {
        for (page in this) {
            Log.d("FINDBYKEY", "Page > $page")
            val found = page.findByKey(key)
            if (found != null) {
                return found
            }
        }
        return null
    }

    override fun flattenCurrentPageSequence(dest: ArrayList<Page>) {
        for (page in this) {
            page.flattenCurrentPageSequence(dest)
        }
    }

    /**
     * Two pages give "[{3,Name},{4,Age}]", and an empty list gives "[]".
     */
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("[")
        for (page in this) {
            sb.append("$page,")
        }
        // Drop the trailing separator
        if (isNotEmpty()) sb.setLength(sb.length - 1)
        sb.append("]")
        return sb.toString()
    }

    /**
     * Builds the same flattened, page-ordered array as jsonResponses.
     */
    val jsonResponsesToSend: JSONArray get() {
        val jsonArray = JSONArray()

        for (page in this) {
            try {
                val repeatedJsonArray = page.getJsonResponses()

                if (repeatedJsonArray.length() > 0) {
                    for (i in 0 until repeatedJsonArray.length()) {
                        jsonArray.put(repeatedJsonArray.getJSONObject(i))
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
        return jsonArray
    }
}
