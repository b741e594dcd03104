/*
 * One review row: position, title, shown answer, page key and question type.
 */
package info.obvobex.formslib.wizard.model

open class ReviewItem(
    val index: Int,
    var title: String?,
    var displayValue: String?,
    var pageKey: String?,
    val type: String = ""
)
