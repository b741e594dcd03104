package info.obvobex.formslib.wizard.model

/**
 * One option of a choice page with the pages that follow when it is chosen.
 */
class Branch(val choice: String, val value: String, val childPageList: PageList) {
    override fun toString(): String {
        return "$choice($value): $childPageList"
    }
}
