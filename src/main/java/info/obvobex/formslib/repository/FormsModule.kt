/*
 * Exposes a FormsRepository; each implementer chooses the instance it returns.
 */
package info.obvobex.formslib.repository

interface FormsModule {
    val formsRepository: FormsRepository
}
