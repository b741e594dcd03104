/*
 * Converts formslib Form definitions to and from the summary models used by the repository.
 */
package info.obvobex.driverapp.data

import info.obvobex.formslib.data.Form
import info.obvobex.formslib.models.FormSummary
import info.obvobex.formslib.models.FormSummaryDAO

/**
 * The form id fills both id slots of the summary; the POI fields are not carried over.
 */
fun Form.toFormSummaryDAO() =
        FormSummaryDAO(
                id,
                id,
                title,
                description
        )

/**
 * The summary's serverID becomes the Form's id, so a stored form is keyed by its server id.
 */
fun FormSummary.toForm() =
        Form(
                serverID,
                title,
                description,
                checksum,
                json,
                deactivated,
                formType,
                poiIds,
                poiGroupIds,
        )
