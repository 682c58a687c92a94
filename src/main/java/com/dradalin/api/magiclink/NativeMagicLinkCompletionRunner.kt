/*
 * Finishes a native magic-link flow by sending the flow id, approval token, stored code verifier
 * and optional attestation to the complete endpoint, then branching on the pending state. For
 * sign-in, the returned ticket is exchanged for a SignIn, and any created session is activated
 * through the injected callback. For sign-up, the returned SignUp is passed back to the caller.
 * After the request, clearPendingFlow runs on every path except API failures whose code is not in
 * clearPendingReasonCodes. refreshClientState runs only after a successful activation.
 */
package com.dradalin.api.magiclink

import com.dradalin.api.Clerk
import com.dradalin.api.auth.AuthEvent
import com.dradalin.api.network.ClerkApi
import com.dradalin.api.network.model.magiclink.NativeMagicLinkCompleteRequest
import com.dradalin.api.network.model.magiclink.NativeMagicLinkCompleteResponse
import com.dradalin.api.network.serialization.ClerkResult
import com.dradalin.api.signin.SignIn
import com.dradalin.api.signup.SignUp

internal class NativeMagicLinkCompletionRunner(
  private val attestationProvider: NativeMagicLinkAttestationProvider?,
  private val clearPendingFlow: suspend () -> Unit,
  private val activateCreatedSession: suspend (String) -> ClerkResult<Unit, NativeMagicLinkError>,
  private val refreshClientState: suspend () -> Unit,
) {
  suspend fun complete(
    flowId: String,
    approvalToken: String,
    pending: PendingNativeMagicLinkFlow,
  ): ClerkResult<NativeMagicLinkAuthResult, NativeMagicLinkError> {
    // Attestation is null when no provider was injected, and the start log records only whether
    // one was sent.
    val attestation = attestationProvider?.attestation()
    val request =
      NativeMagicLinkCompleteRequest(
        flowId = flowId,
        approvalToken = approvalToken,
        codeVerifier = pending.codeVerifier,
        attestation = attestation,
      )
    NativeMagicLinkLogger.completeApiStarted(pending.state, attestation != null)
    return when (val response = ClerkApi.magicLink.complete(request.toFields())) {
      is ClerkResult.Failure -> handleCompleteApiFailure(response)
      is ClerkResult.Success -> completeFromResponse(response.value, pending.state)
    }
  }

  private suspend fun handleCompleteApiFailure(
    apiFailure: ClerkResult.Failure<*>
  ): ClerkResult<NativeMagicLinkAuthResult, NativeMagicLinkError> {
    val error = apiFailure.toNativeMagicLinkError(NativeMagicLinkReason.COMPLETE_FAILED)
    // Only failures whose mapped code is listed in clearPendingReasonCodes discard the pending
    // flow; any other API failure leaves it in place.
    if (error.code in clearPendingReasonCodes) {
      clearPendingFlow()
    }
    NativeMagicLinkLogger.completeFailure(error.code)
    return ClerkResult.apiFailure(error)
  }

  private suspend fun completeFromResponse(
    response: NativeMagicLinkCompleteResponse,
    state: PendingNativeMagicLinkState,
  ): ClerkResult<NativeMagicLinkAuthResult, NativeMagicLinkError> =
    when (state) {
      // A response type that does not match the pending state is treated as a failure, so a Ticket
      // during sign-up or a SignUpResult during sign-in clears the flow and returns
      // COMPLETE_FAILED.
      PendingNativeMagicLinkState.SIGN_IN ->
        when (response) {
          is NativeMagicLinkCompleteResponse.Ticket -> {
            nativeMagicLinkInfo(
              "native_magic_link_ticket_received",
              "state" to state.logName(),
            )
            completeSignInFromTicket(response.ticket)
          }
          is NativeMagicLinkCompleteResponse.SignUpResult -> handleUnexpectedCompleteResponse()
        }
      PendingNativeMagicLinkState.SIGN_UP ->
        when (response) {
          is NativeMagicLinkCompleteResponse.SignUpResult -> completeAfterSignUp(response.signUp)
          is NativeMagicLinkCompleteResponse.Ticket -> handleUnexpectedCompleteResponse()
        }
    }

  private suspend fun handleUnexpectedCompleteResponse():
    ClerkResult<NativeMagicLinkAuthResult, NativeMagicLinkError> {
    clearPendingFlow()
    val reasonCode = NativeMagicLinkReason.COMPLETE_FAILED.code
    nativeMagicLinkWarn("native_magic_link_complete_failure", "reason_code" to reasonCode)
    return ClerkResult.apiFailure(NativeMagicLinkError(reasonCode))
  }

  private suspend fun completeSignInFromTicket(
    ticket: String
  ): ClerkResult<NativeMagicLinkAuthResult, NativeMagicLinkError> {
    return when (val ticketResult = Clerk.auth.signInWithTicket(ticket = ticket)) {
      is ClerkResult.Failure -> {
        // A failed ticket exchange always clears the flow and is reported as TICKET_SIGN_IN_FAILED
        // unless the failure maps to its own code.
        clearPendingFlow()
        val error = ticketResult.toNativeMagicLinkError(NativeMagicLinkReason.TICKET_SIGN_IN_FAILED)
        NativeMagicLinkLogger.completeFailure(error.code)
        ClerkResult.apiFailure(error)
      }
      is ClerkResult.Success -> {
        val signIn = ticketResult.value
        NativeMagicLinkLogger.ticketExchangeSuccess(
          PendingNativeMagicLinkState.SIGN_IN,
          signIn.createdSessionId,
        )
        completeAfterTicketSignIn(signIn)
      }
    }
  }

  private suspend fun completeAfterTicketSignIn(
    signIn: SignIn
  ): ClerkResult<NativeMagicLinkAuthResult, NativeMagicLinkError> {
    val createdSessionId = signIn.createdSessionId
    // With no created session id, the sign-in is returned as a success without activating anything
    // or calling refreshClientState.
    if (createdSessionId == null) {
      clearPendingFlow()
      nativeMagicLinkInfo("native_magic_link_complete_success")
      return ClerkResult.Success(NativeMagicLinkAuthResult.SignIn(signIn))
    }
    NativeMagicLinkLogger.sessionActivationStarted(
      state = PendingNativeMagicLinkState.SIGN_IN,
      sessionId = createdSessionId,
    )
    return when (val result = activateCreatedSession(createdSessionId)) {
      is ClerkResult.Failure -> {
        clearPendingFlow()
        val error = result.error
        // If the activation failure carries no error, SESSION_ACTIVATION_FAILED's code is used for
        // both the warning and the returned error.
        val reasonCode = error?.code ?: NativeMagicLinkReason.SESSION_ACTIVATION_FAILED.code
        nativeMagicLinkWarn("native_magic_link_complete_failure", "reason_code" to reasonCode)
        ClerkResult.apiFailure(error ?: NativeMagicLinkError(reasonCode))
      }
      is ClerkResult.Success -> {
        // The pending flow is cleared before refreshClientState, so the refresh runs with no
        // pending flow left.
        clearPendingFlow()
        refreshClientState()
        nativeMagicLinkInfo("native_magic_link_complete_success")
        ClerkResult.Success(NativeMagicLinkAuthResult.SignIn(signIn))
      }
    }
  }

  private suspend fun completeAfterSignUp(
    signUp: SignUp
  ): ClerkResult<NativeMagicLinkAuthResult, NativeMagicLinkError> {
    clearPendingFlow()
    // SignUpCompleted is sent only for status COMPLETE; any other status still returns success
    // with the SignUp unchanged.
    if (signUp.status == SignUp.Status.COMPLETE) {
      Clerk.auth.send(AuthEvent.SignUpCompleted(signUp))
    }
    nativeMagicLinkInfo("native_magic_link_complete_success")
    return ClerkResult.Success(NativeMagicLinkAuthResult.SignUp(signUp))
  }
}
