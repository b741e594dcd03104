package info.obvobex.formslib.wizard.model

/**
 * A page or a list of pages in the wizard's tree.
 */
interface PageTreeNode {
    fun findByKey(key: String): Page?
    fun flattenCurrentPageSequence(dest: ArrayList<Page>)
}
