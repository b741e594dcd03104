package info.obvobex.formslib.utils

/**
 * One photo of a picture answer, as the answer's JSON map holds it.
 */
class PhotoInfo(val uri: String?, val path: String?)
