/*
 * Holds the pieces for finishing a native magic-link sign-in or sign-up: the stored pending flow
 * (code verifier plus whether it was started as a sign-in or a sign-up), the error and reason
 * codes, the result type, and a logger that writes one line per event. NativeMagicLink.complete
 * takes the pending flow from pendingFlow and hands it to a NativeMagicLinkCompletionRunner. The
 * runner gets three collaborators from the SDK: clearing pendingFlow, activating a session through
 * Clerk.auth.setActive, and Clerk.refreshClient. A caller must set pendingFlow before calling
 * complete.
 */
package com.dradalin.api.magiclink

import android.util.Log
import com.dradalin.api.Clerk
import com.dradalin.api.network.model.error.ClerkErrorResponse
import com.dradalin.api.network.serialization.ClerkResult

/** Gives a device attestation to send with a completion. */
internal fun interface NativeMagicLinkAttestationProvider {
  /**
   * A null result is allowed; NativeMagicLinkCompleteRequest.toFields leaves a null attestation
   * out of the form.
   */
  suspend fun attestation(): String?
}

/** The flow that the SDK stores while the person approves the emailed link. */
internal data class PendingNativeMagicLinkFlow(
  val codeVerifier: String,
  val state: PendingNativeMagicLinkState,
)

internal enum class PendingNativeMagicLinkState {
  SIGN_IN,
  SIGN_UP;

  /**
   * Lowercases the constant's name for log lines, so SIGN_UP gives "sign_up".
   */
  fun logName() = name.lowercase()
}

internal data class NativeMagicLinkError(val code: String)

/**
 * These codes are used twice: in log lines, and by toNativeMagicLinkError as the fallback when a
 * failure carries no service error code.
 */
internal enum class NativeMagicLinkReason(val code: String) {
  COMPLETE_FAILED("native_magic_link_complete_failed"),
  TICKET_SIGN_IN_FAILED("native_magic_link_ticket_sign_in_failed"),
  SESSION_ACTIVATION_FAILED("native_magic_link_session_activation_failed"),
}

/** The service's codes after which the flow can never complete: unknown, used, expired, wrong verifier. */
internal val clearPendingReasonCodes =
  setOf("flow_not_found", "flow_already_used", "flow_expired", "code_verifier_invalid")

/** The service's error code where the failure has one, else [reason]'s code. */
internal fun ClerkResult.Failure<*>.toNativeMagicLinkError(reason: NativeMagicLinkReason) =
  NativeMagicLinkError((error as? ClerkErrorResponse)?.errors?.firstOrNull()?.code ?: reason.code)

internal sealed interface NativeMagicLinkAuthResult {
  data class SignIn(val signIn: com.dradalin.api.signin.SignIn) : NativeMagicLinkAuthResult

  data class SignUp(val signUp: com.dradalin.api.signup.SignUp) : NativeMagicLinkAuthResult
}

internal object NativeMagicLinkLogger {
  fun completeApiStarted(state: PendingNativeMagicLinkState, hasAttestation: Boolean) =
    nativeMagicLinkInfo(
      "native_magic_link_complete_started",
      "state" to state.logName(),
      "attestation" to hasAttestation,
    )

  fun completeFailure(reasonCode: String) =
    nativeMagicLinkWarn("native_magic_link_complete_failure", "reason_code" to reasonCode)

  fun ticketExchangeSuccess(state: PendingNativeMagicLinkState, sessionId: String?) =
    nativeMagicLinkInfo(
      "native_magic_link_ticket_exchange_success",
      "state" to state.logName(),
      "session_id" to sessionId,
    )

  fun sessionActivationStarted(state: PendingNativeMagicLinkState, sessionId: String) =
    nativeMagicLinkInfo(
      "native_magic_link_session_activation_started",
      "state" to state.logName(),
      "session_id" to sessionId,
    )
}

/**
 * Info and warning lines share this tag, so one logcat filter shows the whole flow.
 */
private const val TAG = "NativeMagicLink"

internal fun nativeMagicLinkInfo(event: String, vararg fields: Pair<String, Any?>) {
  Log.i(TAG, logLine(event, fields))
}

internal fun nativeMagicLinkWarn(event: String, vararg fields: Pair<String, Any?>) {
  Log.w(TAG, logLine(event, fields))
}

/**
 * Joins the event name and each field as key=value, separated by spaces. For example, ("x",
 * "state" to "sign_in", "session_id" to null) gives "x state=sign_in session_id=null"; a null
 * value prints as the word null.
 */
private fun logLine(event: String, fields: Array<out Pair<String, Any?>>) =
  (listOf(event) + fields.map { (key, value) -> "$key=$value" }).joinToString(" ")

/** Completes the stored pending flow through the runner, with the SDK's own collaborators. */
internal object NativeMagicLink {
  // complete reads this field, and the runner's clearPendingFlow lambda sets it back to null.
  var pendingFlow: PendingNativeMagicLinkFlow? = null

  // Built once for the object. When setActive fails, the activation lambda turns the failure into
  // a NativeMagicLinkError that carries the service's first error code, or
  // native_magic_link_session_activation_failed when there is none.
  private val runner =
    NativeMagicLinkCompletionRunner(
      attestationProvider = null,
      clearPendingFlow = { pendingFlow = null },
      activateCreatedSession = { sessionId ->
        when (val result = Clerk.auth.setActive(sessionId)) {
          is ClerkResult.Success -> result
          is ClerkResult.Failure ->
            ClerkResult.apiFailure(result.toNativeMagicLinkError(NativeMagicLinkReason.SESSION_ACTIVATION_FAILED))
        }
      },
      refreshClientState = Clerk::refreshClient,
    )

  suspend fun complete(
    flowId: String,
    approvalToken: String,
  ): ClerkResult<NativeMagicLinkAuthResult, NativeMagicLinkError> {
    // Without a pending flow there is no code verifier to send, so this fails at once with
    // native_magic_link_complete_failed and the runner is never called.
    val pending =
      pendingFlow ?: return ClerkResult.apiFailure(NativeMagicLinkError(NativeMagicLinkReason.COMPLETE_FAILED.code))
    // The runner receives the flow as it was read here; any clearing of pendingFlow happens later,
    // through the lambda.
    return runner.complete(flowId, approvalToken, pending)
  }
}
