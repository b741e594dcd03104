/*
 * Gives access to a Logger, or null when there is none.
 */
package info.obvobex.lib.log

interface LogModule {
    val logger: Logger?
}
