/*
 * Sends the SDK's requests to the service with HttpURLConnection and decodes the replies with
 * clerkJson. Call configure first. Each endpoint method fixes a path and a deserializer and passes
 * them to request, which does the HTTP work on Dispatchers.IO. Before configure, reading the
 * lateinit fields throws inside request's try block, so the call returns a Failure rather than
 * crashing.
 */
package com.dradalin.api.network

import android.content.Context
import android.content.SharedPreferences
import com.dradalin.api.network.model.client.Client
import com.dradalin.api.network.model.error.ClerkErrorResponse
import com.dradalin.api.network.model.magiclink.NativeMagicLinkCompleteResponse
import com.dradalin.api.network.serialization.ClerkResult
import com.dradalin.api.signin.SignIn
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json

/** The SDK's JSON settings: snake_case names come through @SerialName, unknown keys are ignored. */
internal val clerkJson = Json { ignoreUnknownKeys = true }

private const val CLIENT_TOKEN = "client_token"

/**
 * The service calls: form-encoded fields in, JSON out, off the main thread. The client token that
 * the service hands out is kept in SharedPreferences and sent on every call.
 */
internal object ClerkApi {
  private lateinit var baseUrl: String
  private lateinit var preferences: SharedPreferences
  val magicLink = MagicLinkApi()

  fun configure(context: Context, baseUrl: String) {
    this.baseUrl = baseUrl
    // The token stored here outlives the in-memory state of Clerk, so a later initialize sends the
    // same client token again.
    preferences = context.getSharedPreferences("clerk", Context.MODE_PRIVATE)
  }

  /**
   * Passes no fields, so this is the only GET request.
   */
  suspend fun client() = request("v1/client", Client.serializer())

  suspend fun createSignIn(fields: Map<String, String>) =
    request("v1/client/sign_ins", SignIn.serializer(), fields)

  suspend fun attemptFirstFactor(signInId: String, fields: Map<String, String>) =
    request("v1/client/sign_ins/$signInId/attempt_first_factor", SignIn.serializer(), fields)

  /**
   * An empty map still makes this a POST, just with an empty body.
   */
  suspend fun setActiveSession(sessionId: String) =
    request("v1/client/sessions/$sessionId/touch", Client.serializer(), emptyMap())

  class MagicLinkApi internal constructor() {
    suspend fun complete(fields: Map<String, String>) =
      request("v1/client/native_magic_link/complete", NativeMagicLinkCompleteResponse.serializer(), fields)
  }

  /** A GET without [fields], else a POST of them; a non-2xx answer is a [ClerkErrorResponse]. */
  private suspend fun <T> request(
    path: String,
    deserializer: DeserializationStrategy<T>,
    fields: Map<String, String>? = null,
  ): ClerkResult<T, ClerkErrorResponse> =
    withContext(Dispatchers.IO) {
      try {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        // Nothing is sent until a token has been stored; after that, the stored value goes out
        // unchanged.
        preferences.getString(CLIENT_TOKEN, null)?.let { connection.setRequestProperty("Authorization", it) }
        if (fields != null) {
          connection.doOutput = true
          connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
          // Only values are URL-encoded, not keys: "identifier" to "a b@x" becomes
          // identifier=a+b%40x.
          val form = fields.entries.joinToString("&") { (key, value) -> key + "=" + URLEncoder.encode(value, "UTF-8") }
          connection.outputStream.use { it.write(form.toByteArray()) }
        }
        val succeeded = connection.responseCode in 200..299
        // A token in the reply replaces the stored one even on error replies; apply() writes it in
        // the background.
        connection.getHeaderField("Authorization")?.let { preferences.edit().putString(CLIENT_TOKEN, it).apply() }
        val body = (if (succeeded) connection.inputStream else connection.errorStream).bufferedReader().use { it.readText() }
        if (succeeded) {
          ClerkResult.Success(clerkJson.decodeFromString(deserializer, body))
        } else {
          // A non-2xx body that does not decode as ClerkErrorResponse throws, and the catch below
          // handles it.
          ClerkResult.apiFailure(clerkJson.decodeFromString(ClerkErrorResponse.serializer(), body))
        }
      } catch (e: Exception) {
        // Network errors, decoding errors and a missing configure all land here with a null error
        // and the exception attached.
        ClerkResult.Failure(null, e)
      }
    }
}
