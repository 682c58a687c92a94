// A stand-in for the hosted auth service that the SDK (com.dradalin.api) talks to, which can't be
// had here: a JDK HTTP server on localhost with its state in memory. It knows the accounts it is
// started with, hands out client tokens, "emails" each sign-in's random 6-digit code by printing it
// and keeping it in [codes], makes sessions, and completes native magic-link flows that
// [approveFlow] approves in place of the person who taps the emailed link.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class AuthServiceStandIn(port: Int, accounts: Collection<String>) {
  private class ServiceError(val status: Int, val code: String, val longMessage: String) : Exception(code)

  private class Client(val sessionIds: MutableList<String> = mutableListOf(), var activeSessionId: String? = null)

  private class SignInAttempt(val email: String, val code: String?, var createdSessionId: String? = null)

  private class Flow(val email: String, val codeVerifier: String, val approvalToken: String) {
    val expiresAt = System.currentTimeMillis() + 10 * 60_000
    var used = false
  }

  private val userIds = accounts.associateWith { newId("user") }.toMutableMap()
  private val clients = mutableMapOf<String, Client>()
  private val signIns = mutableMapOf<String, SignInAttempt>()
  private val sessionEmails = mutableMapOf<String, String>()
  private val tickets = mutableMapOf<String, String>()
  private val flows = mutableMapOf<String, Flow>()

  /** The last code "emailed" to each address. */
  val codes = ConcurrentHashMap<String, String>()

  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

  init {
    server.createContext("/v1/client") { synchronized(this) { handle(it) } }
    server.start()
  }

  fun stop() = server.stop(0)

  /** Approves a flow for [email] and [codeVerifier]; gives its flow id and approval token. */
  @Synchronized
  fun approveFlow(email: String, codeVerifier: String): Pair<String, String> {
    val flowId = newId("flow")
    val flow = Flow(email, codeVerifier, newId("approval"))
    flows[flowId] = flow
    return flowId to flow.approvalToken
  }

  private fun handle(exchange: HttpExchange) {
    val fields =
      exchange.requestBody.reader().readText().split("&").filter { it.isNotEmpty() }.associate {
        it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
      }
    var token = exchange.requestHeaders.getFirst("Authorization")
    if (token == null || token !in clients) {
      token = newId("client")
      clients[token] = Client()
      exchange.responseHeaders.add("Authorization", token)
    }
    val path = exchange.requestURI.path.removePrefix("/v1/client").split("/").filter { it.isNotEmpty() }
    val (status, body) =
      try {
        200 to route(clients.getValue(token), path, fields)
      } catch (e: ServiceError) {
        e.status to
          buildJsonObject {
            put("errors", buildJsonArray {
              add(buildJsonObject {
                put("code", e.code)
                put("message", e.code.replace('_', ' '))
                put("long_message", e.longMessage)
              })
            })
          }
      }
    val bytes = body.toString().toByteArray()
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
  }

  private fun route(client: Client, path: List<String>, fields: Map<String, String>): JsonObject =
    when {
      path.isEmpty() -> clientJson(client)
      path == listOf("sign_ins") -> createSignIn(client, fields)
      path.size == 3 && path[0] == "sign_ins" && path[2] == "attempt_first_factor" ->
        attemptCode(client, path[1], fields["code"])
      path.size == 3 && path[0] == "sessions" && path[2] == "touch" -> {
        if (path[1] !in client.sessionIds) throw ServiceError(404, "session_not_found", "No session ${path[1]} on this client.")
        client.activeSessionId = path[1]
        clientJson(client)
      }
      path == listOf("native_magic_link", "complete") -> completeFlow(client, fields)
      else -> throw ServiceError(404, "resource_not_found", "Nothing is served at ${path.joinToString("/")}.")
    }

  private fun createSignIn(client: Client, fields: Map<String, String>): JsonObject {
    val signInId = newId("sign_in")
    when (fields["strategy"]) {
      "email_code" -> {
        val email = fields["identifier"].orEmpty()
        if (email !in userIds) throw ServiceError(422, "form_identifier_not_found", "Couldn't find your account.")
        val code = "%06d".format(Random.nextInt(1_000_000))
        codes[email] = code
        println("[auth stand-in] mail to $email: your NormeFen code is $code")
        signIns[signInId] = SignInAttempt(email, code)
      }
      "ticket" -> {
        val email = tickets.remove(fields["ticket"]) ?: throw ServiceError(422, "ticket_invalid", "This ticket is invalid or was used.")
        signIns[signInId] = SignInAttempt(email, null, createSession(client, email))
      }
      else -> throw ServiceError(422, "strategy_invalid", "Unsupported sign-in strategy.")
    }
    return signInJson(signInId)
  }

  private fun attemptCode(client: Client, signInId: String, code: String?): JsonObject {
    val signIn = signIns[signInId] ?: throw ServiceError(404, "sign_in_not_found", "No sign-in $signInId.")
    if (signIn.code == null || code != signIn.code) throw ServiceError(422, "form_code_incorrect", "Incorrect code. Check your email and try again.")
    signIn.createdSessionId = signIn.createdSessionId ?: createSession(client, signIn.email)
    return signInJson(signInId)
  }

  private fun completeFlow(client: Client, fields: Map<String, String>): JsonObject {
    val flow = flows[fields["flow_id"]] ?: throw ServiceError(404, "flow_not_found", "This link is not known.")
    if (flow.used) throw ServiceError(409, "flow_already_used", "This link was already used.")
    if (System.currentTimeMillis() > flow.expiresAt) throw ServiceError(410, "flow_expired", "This link has expired.")
    if (fields["approval_token"] != flow.approvalToken) throw ServiceError(403, "approval_token_invalid", "This link was not approved.")
    if (fields["code_verifier"] != flow.codeVerifier) throw ServiceError(403, "code_verifier_invalid", "This link was opened on another device.")
    flow.used = true
    if (flow.email in userIds) {
      val ticket = newId("ticket")
      tickets[ticket] = flow.email
      return buildJsonObject { put("ticket", ticket) }
    }
    userIds[flow.email] = newId("user")
    val sessionId = createSession(client, flow.email)
    return buildJsonObject {
      putJsonObject("sign_up") {
        put("id", newId("sign_up"))
        put("status", "complete")
        put("created_session_id", sessionId)
      }
    }
  }

  private fun createSession(client: Client, email: String): String {
    val sessionId = newId("sess")
    sessionEmails[sessionId] = email
    client.sessionIds += sessionId
    return sessionId
  }

  private fun signInJson(signInId: String) = buildJsonObject {
    val signIn = signIns.getValue(signInId)
    put("id", signInId)
    put("status", if (signIn.createdSessionId == null) "needs_first_factor" else "complete")
    put("created_session_id", signIn.createdSessionId)
  }

  private fun clientJson(client: Client) = buildJsonObject {
    put("sessions", buildJsonArray {
      client.sessionIds.forEach { sessionId ->
        add(buildJsonObject {
          put("id", sessionId)
          putJsonObject("user") { put("id", userIds.getValue(sessionEmails.getValue(sessionId))) }
        })
      }
    })
    put("last_active_session_id", client.activeSessionId)
  }

  private fun newId(prefix: String) = prefix + "_" + UUID.randomUUID().toString().replace("-", "")
}
