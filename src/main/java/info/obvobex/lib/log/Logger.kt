/*
 * Logs messages at verbose, debug and warning level; a warning can carry its exception.
 */
package info.obvobex.lib.log

interface Logger {
    fun v(message: String)
    fun d(message: String)
    fun w(message: String, throwable: Throwable? = null)
}
