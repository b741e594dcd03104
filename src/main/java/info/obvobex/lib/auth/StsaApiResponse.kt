package info.obvobex.lib.auth

/**
 * Base of every server reply: `{"success": …, "errorMsg": …}`. No-arg constructor and plain
 * defaults, so Gson fills it and its subclasses.
 */
open class StsaApiResponse {
    var success: Boolean = false
    var errorMsg: String? = null

    /** HTTP status of the reply that produced this object, 0 when unknown */
    @Transient
    var httpCode: Int = 0
        private set

    fun code(code: Int) {
        httpCode = code
    }
}
