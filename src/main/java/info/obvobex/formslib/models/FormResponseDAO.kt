package info.obvobex.formslib.models

/**
 * A stored form response: its name and when it was filled.
 */
open class FormResponseDAO(
    var name: String? = null,
    var timestamp: Long = 0,
)
