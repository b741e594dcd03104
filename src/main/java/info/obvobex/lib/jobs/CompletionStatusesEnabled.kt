package info.obvobex.lib.jobs

/**
 * Completion statuses for the current POI are enabled.
 * If the statuses are disabled, [source] specifies the reason, [poiName]
 * specifies the surrounding POI and [pendingFormsCount] specifies how many
 * forms are still to be finalized by the user.
 */
class CompletionStatusesEnabled(val enabled: Boolean,
                                     val source: Source,
                                     val poiName: String? = null,
                                     val pendingFormsCount: Int = 0) {
    /**
     * Only enabled() sets enabled to true. poiName is filled only for OUTSIDE_POI and
     * pendingFormsCount only for PENDING_FORMS.
     */
    companion object {
        /** Statuses enabled. */
        fun enabled() = CompletionStatusesEnabled(true, Source.NONE)
        /** Statuses disabled, we're still getting the current location. */
        fun gettingLocation() = CompletionStatusesEnabled(false, Source.GETTING_LOCATION)
        /** Statuses disabled, location outside of POI. */
        fun outsidePoi(poiName: String?) = CompletionStatusesEnabled(false, Source.OUTSIDE_POI, poiName)
        /** Statuses disabled, still some forms to be finalized. */
        fun pendingForms(count: Int) = CompletionStatusesEnabled(false, Source.PENDING_FORMS, pendingFormsCount = count)
    }

    /**
     * NONE goes with the enabled state; every other value gives the reason statuses are disabled.
     */
    enum class Source {
        NONE, GETTING_LOCATION, OUTSIDE_POI, PENDING_FORMS
    }
}
