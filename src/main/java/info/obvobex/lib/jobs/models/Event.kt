package info.obvobex.lib.jobs.models

/**
 * A LiveData value that is to be handled once, such as a toast.
 */
class Event<out T>(private val content: T) {
    private var handled = false

    /** The content the first time it is read, null after that */
    val contentIfNotHandled: T?
        get() = if (handled) null else content.also { handled = true }
}
