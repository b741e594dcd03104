package info.obvobex.lib.jobs

/**
 * How a field error shows: hidden, shown, or shown and shaken when it is already visible.
 */
enum class ShakeableErrorState {
    SHOW, HIDE, SHOW_OR_SHAKE
}
