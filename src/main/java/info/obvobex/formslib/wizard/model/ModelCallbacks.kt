package info.obvobex.formslib.wizard.model

/**
 * Told when a page's answer changes (null: some page) and when a branch changes the page tree.
 */
interface ModelCallbacks {
    fun onPageDataChanged(page: Page?)
    fun onPageTreeChanged()
}
