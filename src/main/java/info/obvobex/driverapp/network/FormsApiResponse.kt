/*
 * Plain holder of a success flag, available form ids and mutable form summaries; not a
 * StsaApiResponse.
 */
package info.obvobex.driverapp.network

import info.obvobex.formslib.models.FormSummary

data class FormsApiResponse(
    val success: Boolean,
    val availableFormIds: List<Long>,
    val forms: MutableList<FormSummary>)
