/*
 * A job type the API returns, with its id and name.
 */
package info.obvobex.apirepository.model

data class ApiJobType(val id: Long, val name: String)
