/*
 * Holds one job status read by Gson; workflowRole comes from the key workflow_role.
 */
package info.obvobex.apirepository.model

import com.google.gson.annotations.SerializedName

data class ApiJobStatus(val id: Long, val name: String, val color: String, @SerializedName("workflow_role") val workflowRole: Int)
