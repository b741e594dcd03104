// Stand-in for StickyHeaders' StickyHeaderHandler (com.brandongogetap:stickyheaders is not served): hands over the list's rows.
package com.brandongogetap.stickyheaders.exposed

interface StickyHeaderHandler {
    /** The rows shown, in adapter order; the ones that implement [StickyHeader] are headers. */
    fun getAdapterData(): List<*>
}
