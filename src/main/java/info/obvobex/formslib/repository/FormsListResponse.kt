/*
 * The reply to a forms fetch: a success flag, the available ids and the summaries.
 */
package info.obvobex.formslib.repository

import info.obvobex.formslib.models.FormSummary

class FormsListResponse(
    val success: Boolean,
    val availableFormIds: List<Long>,
    val data: List<FormSummary>?,
)
