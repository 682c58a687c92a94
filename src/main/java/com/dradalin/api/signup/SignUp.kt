/*
 * Decodes a sign-up. The status must be one of the three snake_case strings; any other value fails
 * decoding.
 */
package com.dradalin.api.signup

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SignUp(val id: String, val status: Status) {
  @Serializable
  enum class Status {
    @SerialName("missing_requirements") MISSING_REQUIREMENTS,
    @SerialName("abandoned") ABANDONED,
    @SerialName("complete") COMPLETE,
  }
}
