package com.dradalin.api.network.model.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The device's client at the service: its sessions and which one is active. */
@Serializable
data class Client(
  val sessions: List<Session> = emptyList(),
  @SerialName("last_active_session_id") val lastActiveSessionId: String? = null,
)

/**
 * A session without an id or a user makes the whole client body fail to decode.
 */
@Serializable data class Session(val id: String, val user: User)

@Serializable data class User(val id: String)
