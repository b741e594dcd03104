/*
 * Groups an id, a URI string, an optional file path, a type and a repetition number for a photo.
 */
package info.obvobex.formslib.models

class PhotoQuestionInfo(val id: Long,
                        val uriStr: String,
                        val path: String?,
                        val type: String,
                        val repetition: Int)
