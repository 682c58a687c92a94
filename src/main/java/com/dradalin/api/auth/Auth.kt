package com.dradalin.api.auth

import com.dradalin.api.Clerk
import com.dradalin.api.network.ClerkApi
import com.dradalin.api.network.model.error.ClerkErrorResponse
import com.dradalin.api.network.serialization.ClerkResult
import com.dradalin.api.signin.SignIn
import com.dradalin.api.signup.SignUp
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Events that the SDK sends on [Auth.events]. */
sealed interface AuthEvent {
  data class SignUpCompleted(val signUp: SignUp) : AuthEvent
}

/** The auth calls of [Clerk.auth]. */
class Auth internal constructor() {
  /**
   * No replay and no buffer: emit suspends until every current collector has the event, and an
   * event sent while nobody collects is lost.
   */
  private val eventFlow = MutableSharedFlow<AuthEvent>()
  val events: SharedFlow<AuthEvent> = eventFlow.asSharedFlow()

  /** Starts an email-code sign-in: the service sends a one-time code to [OtpRequest.email]. */
  suspend fun signInWithOtp(block: OtpRequest.() -> Unit): ClerkResult<SignIn, ClerkErrorResponse> =
    ClerkApi.createSignIn(
      mapOf("strategy" to "email_code", "identifier" to OtpRequest().apply(block).email)
    )

  suspend fun signInWithTicket(ticket: String): ClerkResult<SignIn, ClerkErrorResponse> =
    ClerkApi.createSignIn(mapOf("strategy" to "ticket", "ticket" to ticket))

  /** Makes [sessionId] the client's active session, and its user [Clerk.userFlow]'s. */
  suspend fun setActive(sessionId: String): ClerkResult<Unit, ClerkErrorResponse> =
    when (val result = ClerkApi.setActiveSession(sessionId)) {
      is ClerkResult.Success -> {
        // The touch call answers with the whole client, so the user is read from it in the same
        // step.
        Clerk.updateClient(result.value)
        ClerkResult.Success(Unit)
      }
      is ClerkResult.Failure -> result
    }

  /**
   * Suspends until all current collectors of events have received the event.
   */
  suspend fun send(event: AuthEvent) = eventFlow.emit(event)

  class OtpRequest {
    // An email the block leaves unset is sent as an empty identifier.
    var email: String = ""
  }
}
