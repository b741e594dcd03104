/*
 * Looks up a form's complete summary by server id through the forms repository.
 */
package info.obvobex.lib.jobs

import info.obvobex.formslib.models.FormSummary

internal suspend fun JobActivity.fetchFormSummary(formServerId: Long): FormSummary? {
    return formsModule.formsRepository.retrieveCompleteFormSummary(formServerId)
}
