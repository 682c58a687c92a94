package org.normefen.app

import android.content.Context
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dradalin.api.Clerk
import com.dradalin.api.network.serialization.ClerkResult
import com.dradalin.api.signin.SignIn
import com.dradalin.api.signin.verifyCode
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AuthServiceStandIn

@RunWith(RobolectricTestRunner::class)
class LaunchActivityTest {
  @get:Rule val rule = createEmptyComposeRule()
  private val url = ApplicationProvider.getApplicationContext<Context>().getString(R.string.normefen_api_url)
  private val service = AuthServiceStandIn(Uri.parse(url).port, listOf("ada@normefen.org"))

  @Before fun newProcess() {
    // Clearing all three values lets initialize run again and makes the activity see no user.
    Clerk.initialization = null
    Clerk.initialized.value = false
    Clerk.user.value = null
  }

  @After fun stopService() = service.stop()

  /**
   * Polls for up to 5000 ms and matches on a substring, so a prefix such as "We sent a code to" is
   * enough.
   */
  private fun waitForText(text: String) =
    rule.waitUntil(5_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

  @Test fun launchShowsSplashThenSignIn() {
    // Stopping the Compose clock holds the splash on screen at 1400 ms; turning autoAdvance back
    // on lets the screen move on to sign-in.
    rule.mainClock.autoAdvance = false
    ActivityScenario.launch(LaunchActivity::class.java)
    rule.mainClock.advanceTimeBy(1_400)
    rule.onNodeWithText("NormeFen").assertExists()
    rule.onNodeWithText("Imagine. Create. Play.").assertExists()
    rule.mainClock.autoAdvance = true
    waitForText("Welcome to NormeFen")
  }

  @Test fun signInWithEmailedCodeFinishesLaunch() {
    val scenario = ActivityScenario.launch(LaunchActivity::class.java)
    waitForText("Welcome to NormeFen")
    rule.onNode(hasSetTextAction()).performTextInput("ada@normefen.org")
    rule.onNodeWithText("Continue").performClick()
    waitForText("We sent a code to ada@normefen.org")
    rule.onNode(hasSetTextAction()).performTextInput(service.codes.getValue("ada@normefen.org"))
    rule.onNodeWithText("Sign in").performClick()
    var finishing = false
    // onActivity runs on the main thread; its result is copied into finishing so the waitUntil
    // condition can return it.
    rule.waitUntil(5_000) { scenario.onActivity { finishing = it.isFinishing }; finishing }
    assertNotNull(Clerk.userFlow.value)
  }

  @Test fun newLaunchOfSignedInUserSkipsSignIn() {
    Clerk.initialize(ApplicationProvider.getApplicationContext(), url)
    runBlocking {
      val signIn = (Clerk.auth.signInWithOtp { email = "ada@normefen.org" } as ClerkResult.Success<SignIn>).value
      val verified = signIn.verifyCode(service.codes.getValue("ada@normefen.org")) as ClerkResult.Success<SignIn>
      Clerk.auth.setActive(verified.value.createdSessionId!!)
    }
    // Clears only the in-memory state; the client token stays in the "clerk" preferences, so the
    // new launch presents the same client, which already has an active session.
    newProcess()
    val scenario = ActivityScenario.launch(LaunchActivity::class.java)
    var finishing = false
    rule.waitUntil(5_000) { scenario.onActivity { finishing = it.isFinishing }; finishing }
    // Checked after the activity has finished, so this shows the welcome screen is not present at
    // that point.
    assertTrue(rule.onAllNodesWithText("Welcome to NormeFen").fetchSemanticsNodes().isEmpty())
  }

  @Test fun emailAndCodeErrors() {
    ActivityScenario.launch(LaunchActivity::class.java)
    waitForText("Welcome to NormeFen")
    // "ada@" has no domain; the test expects the format error on the IME action.
    rule.onNode(hasSetTextAction()).performTextInput("ada@")
    rule.onNode(hasSetTextAction()).performImeAction()
    rule.onNodeWithText("Enter a valid email address.").assertExists()
    rule.onNode(hasSetTextAction()).performTextReplacement("nobody@normefen.org")
    rule.onNodeWithText("Continue").performClick()
    waitForText("Couldn't find your account.")
    rule.onNode(hasSetTextAction()).performTextReplacement("ada@normefen.org")
    rule.onNodeWithText("Continue").performClick()
    waitForText("We sent a code to")
    // Every '0' becomes '1' and every other digit becomes '0', so "042917" turns into "100000".
    // The result differs from the real code at every position and can never match it.
    val wrongCode = service.codes.getValue("ada@normefen.org").map { if (it == '0') '1' else '0' }.joinToString("")
    rule.onNode(hasSetTextAction()).performTextInput(wrongCode)
    rule.onNodeWithText("Sign in").performClick()
    waitForText("Incorrect code.")
    rule.onNodeWithText("We sent a code to ada@normefen.org").assertExists()
    rule.onNodeWithText("Use a different email").performClick()
    rule.onNodeWithText("Sign in to continue").assertExists()
  }
}
