package info.obvobex.apirepository.model

/**
 * Outcome of sending a job: on success [id] is the job's id on the server.
 */
data class SendResult(val type: Type, val message: String = "", val id: Long? = null) {
    enum class Type {
        SUCCESS,
        /** Refused: sending it again as it is won't help */
        FAIL_MANUAL,
        /** Not sent now: try again later */
        FAIL_BACKOFF,
    }
}
