package com.dradalin.api.signin

import com.dradalin.api.network.ClerkApi
import com.dradalin.api.network.model.error.ClerkErrorResponse
import com.dradalin.api.network.serialization.ClerkResult
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A sign-in attempt; [createdSessionId] is set once it has created a session. */
@Serializable
data class SignIn(
  val id: String,
  @SerialName("created_session_id") val createdSessionId: String? = null,
)

/** Attempts the emailed one-time [code] on this sign-in and returns the updated sign-in. */
suspend fun SignIn.verifyCode(code: String): ClerkResult<SignIn, ClerkErrorResponse> =
  ClerkApi.attemptFirstFactor(id, mapOf("strategy" to "email_code", "code" to code))
