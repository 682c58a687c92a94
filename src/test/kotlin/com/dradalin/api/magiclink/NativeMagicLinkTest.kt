package com.dradalin.api.magiclink

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.dradalin.api.Clerk
import com.dradalin.api.auth.AuthEvent
import com.dradalin.api.network.model.deleted.DeletedObject
import com.dradalin.api.network.clerkJson
import com.dradalin.api.network.serialization.ClerkResult
import com.dradalin.api.signup.SignUp
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.normefen.app.R
import org.robolectric.RobolectricTestRunner
import stubs.AuthServiceStandIn

@RunWith(RobolectricTestRunner::class)
class NativeMagicLinkTest {
  private val url = ApplicationProvider.getApplicationContext<Context>().getString(R.string.normefen_api_url)
  private val service = AuthServiceStandIn(Uri.parse(url).port, listOf("ada@normefen.org"))

  @Before fun initialize() {
    // initialize returns early while this is set, so it must be cleared for every test to load the
    // client again.
    Clerk.initialization = null
    Clerk.user.value = null
    Clerk.initialize(ApplicationProvider.getApplicationContext(), url)
    // Waits for the first client load, so the token and user state are settled before the test
    // runs.
    runBlocking { Clerk.initialization!!.join() }
  }

  @After fun stopService() = service.stop()

  private fun complete(email: String, state: PendingNativeMagicLinkState): ClerkResult<NativeMagicLinkAuthResult, NativeMagicLinkError> {
    NativeMagicLink.pendingFlow = PendingNativeMagicLinkFlow("verifier-1", state)
    val (flowId, approvalToken) = service.approveFlow(email, "verifier-1")
    return runBlocking { NativeMagicLink.complete(flowId, approvalToken) }
  }

  @Test fun signInFlowSignsInWithTicket() {
    val result = complete("ada@normefen.org", PendingNativeMagicLinkState.SIGN_IN)
    val signIn = ((result as ClerkResult.Success).value as NativeMagicLinkAuthResult.SignIn).signIn
    assertNotNull(signIn.createdSessionId)
    assertNotNull(Clerk.userFlow.value)
    assertNull(NativeMagicLink.pendingFlow)
  }

  @Test fun signUpFlowReturnsSignUpAndSendsEvent() = runBlocking {
    // Starting undispatched subscribes before complete runs. Events have no replay, so an event
    // emitted with no subscriber would be lost.
    val event = async(start = CoroutineStart.UNDISPATCHED) { Clerk.auth.events.first() }
    val result = complete("grace@normefen.org", PendingNativeMagicLinkState.SIGN_UP)
    val signUp = ((result as ClerkResult.Success).value as NativeMagicLinkAuthResult.SignUp).signUp
    assertEquals(SignUp.Status.COMPLETE, signUp.status)
    assertEquals(AuthEvent.SignUpCompleted(signUp), event.await())
  }

  @Test fun failuresClearOrKeepThePendingFlow() {
    NativeMagicLink.pendingFlow = PendingNativeMagicLinkFlow("verifier-1", PendingNativeMagicLinkState.SIGN_IN)
    val unknownFlow = runBlocking { NativeMagicLink.complete("flow_unknown", "approval_unknown") }
    assertEquals(NativeMagicLinkError("flow_not_found"), (unknownFlow as ClerkResult.Failure).error)
    assertNull(NativeMagicLink.pendingFlow)

    val mismatch = complete("ada@normefen.org", PendingNativeMagicLinkState.SIGN_UP)
    assertEquals(NativeMagicLinkReason.COMPLETE_FAILED.code, (mismatch as ClerkResult.Failure).error?.code)
    assertNull(NativeMagicLink.pendingFlow)

    NativeMagicLink.pendingFlow = PendingNativeMagicLinkFlow("verifier-1", PendingNativeMagicLinkState.SIGN_IN)
    val (flowId, approvalToken) = service.approveFlow("ada@normefen.org", "verifier-1")
    // With the server stopped, the request fails with no service error; the test expects the
    // generic code and the pending flow kept for a retry.
    service.stop()
    val unreachable = runBlocking { NativeMagicLink.complete(flowId, approvalToken) }
    assertEquals(NativeMagicLinkReason.COMPLETE_FAILED.code, (unreachable as ClerkResult.Failure).error?.code)
    assertNotNull(NativeMagicLink.pendingFlow)
  }

  @Test fun decodesDeletedObject() {
    // The extra key must not break decoding, which relies on clerkJson's ignoreUnknownKeys.
    val deleted = clerkJson.decodeFromString(DeletedObject.serializer(), """{"object":"session","id":"sess_1","deleted":true,"extra":1}""")
    assertEquals(DeletedObject("session", "sess_1", true), deleted)
  }
}
