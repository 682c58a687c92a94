package com.dradalin.api

import android.content.Context
import com.dradalin.api.auth.Auth
import com.dradalin.api.network.ClerkApi
import com.dradalin.api.network.model.client.Client
import com.dradalin.api.network.model.client.User
import com.dradalin.api.network.serialization.ClerkResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** The auth SDK's entry: its initialization, the signed-in user and the auth calls. */
object Clerk {
  /**
   * Stays false until the first load has ended, whether or not that load got a client.
   */
  internal val initialized = MutableStateFlow(false)
  val isInitialized: StateFlow<Boolean> = initialized.asStateFlow()
  internal val user = MutableStateFlow<User?>(null)
  val userFlow: StateFlow<User?> = user.asStateFlow()
  val auth = Auth()
  internal var initialization: Job? = null

  /**
   * Loads the client from the service at [baseUrl], once per process. A failed load still ends
   * the initialization, with no user.
   */
  fun initialize(context: Context, baseUrl: String) {
    // A second call returns here even if the first load failed, and its baseUrl is ignored.
    if (initialization != null) return
    ClerkApi.configure(context, baseUrl)
    initialization =
      CoroutineScope(Dispatchers.IO).launch {
        // refreshClient gives failures back as a result and does not throw, so the line below is
        // always reached.
        refreshClient()
        initialized.value = true
      }
  }

  internal suspend fun refreshClient() {
    val result = ClerkApi.client()
    // On a failure the user keeps its last value.
    if (result is ClerkResult.Success) updateClient(result.value)
  }

  /** The user of the client's active session goes into [userFlow]. */
  internal fun updateClient(client: Client) {
    // A client with no last active session, or none that matches it, sets the user to null, which
    // signs the user out of userFlow.
    user.value = client.sessions.firstOrNull { it.id == client.lastActiveSessionId }?.user
  }
}
