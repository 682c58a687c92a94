/*
 * A missing errors key decodes as an empty list; each error must have a code, and its messages are
 * optional.
 */
package com.dradalin.api.network.model.error

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The body of the service's non-2xx answers. */
@Serializable
data class ClerkErrorResponse(val errors: List<Error> = emptyList()) {
  @Serializable
  data class Error(
    val code: String,
    val message: String? = null,
    @SerialName("long_message") val longMessage: String? = null,
  )
}
