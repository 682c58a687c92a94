/*
 * Builds the form for the complete call and decodes its reply. The reply's shape decides its type:
 * a JSON object with a "ticket" key becomes a Ticket, and anything else must have a "sign_up"
 * object and becomes a SignUpResult.
 */
package com.dradalin.api.network.model.magiclink

import com.dradalin.api.signup.SignUp
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject

/** The form fields that complete an approved native magic-link flow. */
internal data class NativeMagicLinkCompleteRequest(
  val flowId: String,
  val approvalToken: String,
  val codeVerifier: String,
  val attestation: String?,
) {
  /**
   * listOfNotNull drops the attestation pair when it is null, so the form then has exactly three
   * fields.
   */
  fun toFields(): Map<String, String> =
    listOfNotNull(
        "flow_id" to flowId,
        "approval_token" to approvalToken,
        "code_verifier" to codeVerifier,
        attestation?.let { "attestation" to it },
      )
      .toMap()
}

/** The service completes a flow with a sign-in [Ticket] or, for a new account, a [SignUpResult]. */
@Serializable(with = NativeMagicLinkCompleteResponseSerializer::class)
internal sealed interface NativeMagicLinkCompleteResponse {
  @Serializable data class Ticket(val ticket: String) : NativeMagicLinkCompleteResponse

  @Serializable
  data class SignUpResult(@SerialName("sign_up") val signUp: SignUp) : NativeMagicLinkCompleteResponse
}

internal object NativeMagicLinkCompleteResponseSerializer :
  JsonContentPolymorphicSerializer<NativeMagicLinkCompleteResponse>(NativeMagicLinkCompleteResponse::class) {
  /**
   * {"ticket":"t"} gives a Ticket. An object with neither key takes the SignUpResult branch and
   * then fails to decode because "sign_up" is missing. A reply that is not a JSON object throws
   * when jsonObject is read.
   */
  override fun selectDeserializer(element: JsonElement) =
    if ("ticket" in element.jsonObject) {
      NativeMagicLinkCompleteResponse.Ticket.serializer()
    } else {
      NativeMagicLinkCompleteResponse.SignUpResult.serializer()
    }
}
