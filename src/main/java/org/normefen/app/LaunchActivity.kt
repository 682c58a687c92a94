/*
 * Shows the app's launch screen: a splash that stays up until a minimum delay has passed and the
 * Clerk SDK reports it is initialized, followed by an email one-time-code sign-in. LaunchActivity
 * starts the SDK and hands NormeFenLaunchRoot a callback that finishes the activity. The root
 * decides between splash, sign-in form and that callback from two lifecycle-aware flows. The form
 * walks from the Email step to the Code step through signInWithOtp, verifyCode and setActive. All
 * of its progress lives in remembered Compose state, and that state is lost when the activity is
 * recreated.
 */
package org.normefen.app

import android.os.Bundle
import android.util.Patterns
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dradalin.api.Clerk
import com.dradalin.api.network.model.error.ClerkErrorResponse
import com.dradalin.api.network.serialization.ClerkResult
import com.dradalin.api.signin.SignIn
import com.dradalin.api.signin.verifyCode
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Palette shared by normeFenColorScheme, the splash and the sign-in form.
 */
private val NormeFenBlack = Color(0xFF090909)
private val NormeFenPanel = Color(0xFF18181D)
private val NormeFenMuted = Color(0xFFA6A6B2)
private val NormeFenPink = Color(0xFFFF2D87)

/** The launcher: initializes the SDK once per process, then shows the splash and sign-in. */
class LaunchActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on every onCreate, including recreation after a configuration change, and comes
        // before setContent so the root can gate on Clerk.isInitialized from its first frame.
        Clerk.initialize(applicationContext, getString(R.string.normefen_api_url))
        setContent {
            MaterialTheme(colorScheme = normeFenColorScheme) {
                // The rest of the program is not in this project: a signed-in user ends the launch.
                NormeFenLaunchRoot(onAuthenticated = ::finish)
            }
        }
    }
}

/**
 * Email shows the address field; Code shows the code field and is reached only after signInWithOtp
 * succeeds.
 */
private enum class NormeFenAuthStep { Email, Code }

/**
 * Material components read these roles, so Buttons get the pink primary fill with white content on
 * the near-black background.
 */
internal val normeFenColorScheme = darkColorScheme(
    primary = NormeFenPink,
    onPrimary = Color.White,
    background = NormeFenBlack,
    onBackground = Color.White,
    surface = NormeFenPanel,
    onSurface = Color.White,
)

@Composable
internal fun NormeFenLaunchRoot(
    onAuthenticated: () -> Unit,
) {
    // Both flows are collected only while the lifecycle is at least STARTED, and they drive every
    // branch below.
    val isInitialized by Clerk.isInitialized.collectAsStateWithLifecycle()
    val user by Clerk.userFlow.collectAsStateWithLifecycle()
    // Uses remember rather than rememberSaveable, so a recreated activity plays the splash again.
    var splashFinished by remember { mutableStateOf(false) }

    // Keep the splash on screen for a minimum time
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once per entry into composition, so the splash lasts at least
        // 1,450 ms; that covers the 650 ms logo fade with about 800 ms to spare, and lasts longer
        // if the SDK is slower.
        delay(1_450)
        splashFinished = true
    }

    // Both conditions must hold before any auth decision, so a late-initializing SDK never briefly
    // shows the form for a user it has not yet loaded.
    if (!splashFinished || !isInitialized) {
        NormeFenSplash()
        return
    }

    // With no user the form is shown; when userFlow holds a user the splash stays visible while
    // the callback runs.
    if (user == null) {
        NormeFenAuthentication(onAuthenticated = onAuthenticated)
    } else {
        // Keyed on the user id, so the callback fires once per distinct id rather than on every
        // recomposition.
        LaunchedEffect(user?.id) { onAuthenticated() }
        NormeFenSplash()
    }
}

/**
 * Fades and grows the logo and texts in once on entry.
 */
@Composable
private fun NormeFenSplash() {
    var visible by remember { mutableStateOf(false) }
    // Animates 0 to 1 alpha and 0.72 to 1 scale over 650 ms after visible flips.
    val alpha by animateFloatAsState(
        targetValue = if (visible) 1f else 0f,
        animationSpec = tween(durationMillis = 650),
        label = "logoAlpha",
    )
    val scale by animateFloatAsState(
        targetValue = if (visible) 1f else .72f,
        animationSpec = tween(durationMillis = 650),
        label = "logoScale",
    )

    // visible starts false and flips after the first frame; starting it true would show the final
    // state with no animation.
    LaunchedEffect(Unit) { visible = true }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(NormeFenBlack)
            .padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Scale and alpha come before the 34 dp corner clip on a 152 dp box.
        Image(
            painter = painterResource(id = R.drawable.normefen_app_icon),
            contentDescription = "NormeFen",
            modifier = Modifier
                .size(152.dp)
                .scale(scale)
                .alpha(alpha)
                .clip(RoundedCornerShape(34.dp)),
            contentScale = ContentScale.Crop,
        )
        Spacer(Modifier.height(24.dp))
        // The texts share the logo's alpha but not its scale.
        Text(
            text = "NormeFen",
            modifier = Modifier.alpha(alpha),
            color = Color.White,
            fontSize = 36.sp,
            fontWeight = FontWeight.Black,
        )
        Text(
            text = "Imagine. Create. Play.",
            modifier = Modifier.padding(top = 7.dp).alpha(alpha),
            color = NormeFenMuted,
            fontSize = 15.sp,
        )
    }
}

/**
 * Two-step email code sign-in whose state is local remembered state, so leaving composition
 * discards an in-progress sign-in.
 */
@Composable
private fun NormeFenAuthentication(
    onAuthenticated: () -> Unit,
) {
    var email by remember { mutableStateOf("") }
    var verificationCode by remember { mutableStateOf("") }
    var activeSignIn by remember { mutableStateOf<SignIn?>(null) }
    var authStep by remember { mutableStateOf(NormeFenAuthStep.Email) }
    var isLoading by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    // The trimmed address is used for validation, the request and the Code-step subtitle.
    val normalizedEmail = email.trim()
    val emailIsValid = Patterns.EMAIL_ADDRESS.matcher(normalizedEmail).matches()
    // Since input is filtered to at most six digits, this effectively means exactly six digits.
    val codeIsValid = verificationCode.trim().length >= 6

    // The isLoading guard matters because the keyboard Done action still calls this while the
    // button is disabled; loading is ignored silently, and only an invalid address sets a message.
    fun beginEmailSignIn() {
        if (!emailIsValid || isLoading) {
            if (!emailIsValid) errorMessage = "Enter a valid email address."
            return
        }

        focusManager.clearFocus()
        isLoading = true
        errorMessage = null
        // The scope belongs to this composition, so the request is cancelled if the form leaves
        // composition.
        scope.launch {
            when (val result = Clerk.auth.signInWithOtp { this.email = normalizedEmail }) {
                is ClerkResult.Success -> {
                    // On success the SignIn is kept for verifyEmailCode, the form moves to the
                    // Code step and any old code is cleared.
                    activeSignIn = result.value
                    authStep = NormeFenAuthStep.Code
                    verificationCode = ""
                }
                is ClerkResult.Failure -> errorMessage = result.toUserMessage()
            }
            // Reached after either branch, so the button re-enables on success and on failure.
            isLoading = false
        }
    }

    // Chain: verifyCode, then createdSessionId, then setActive, then onAuthenticated; each early
    // exit resets isLoading. A null activeSignIn with a valid code returns without a message.
    fun verifyEmailCode() {
        val signIn = activeSignIn
        if (signIn == null || !codeIsValid || isLoading) {
            if (!codeIsValid) errorMessage = "Enter the verification code from your email."
            return
        }

        focusManager.clearFocus()
        isLoading = true
        errorMessage = null
        scope.launch {
            val verifiedSignIn = when (val verificationResult = signIn.verifyCode(verificationCode.trim())) {
                is ClerkResult.Failure -> {
                    errorMessage = verificationResult.toUserMessage()
                    isLoading = false
                    return@launch
                }
                is ClerkResult.Success -> verificationResult.value
            }

            // The verified SignIn replaces the pending one, so a retry after a later failure
            // starts from it.
            activeSignIn = verifiedSignIn
            val createdSessionId = verifiedSignIn.createdSessionId
            // Verification can succeed without producing a session; the user stays on the Code
            // step with a message.
            if (createdSessionId == null) {
                errorMessage = "Sign in needs another step. Please try again."
                isLoading = false
                return@launch
            }

            // Only a successfully activated session reaches onAuthenticated.
            when (val sessionResult = Clerk.auth.setActive(createdSessionId)) {
                is ClerkResult.Success -> onAuthenticated()
                is ClerkResult.Failure -> errorMessage = sessionResult.toUserMessage()
            }
            isLoading = false
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(NormeFenBlack)
            .padding(horizontal = 28.dp, vertical = 36.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(id = R.drawable.normefen_app_icon),
            contentDescription = "NormeFen",
            modifier = Modifier
                .size(96.dp)
                .clip(RoundedCornerShape(24.dp)),
            contentScale = ContentScale.Crop,
        )
        Text(
            text = "Welcome to NormeFen",
            modifier = Modifier.fillMaxWidth().padding(top = 22.dp),
            color = Color.White,
            fontSize = 28.sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center,
        )
        // In the Code step the email field is hidden but email keeps its value, which this
        // subtitle shows.
        Text(
            text = if (authStep == NormeFenAuthStep.Email) {
                "Sign in to continue"
            } else {
                "We sent a code to $normalizedEmail"
            },
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp, bottom = 24.dp),
            color = NormeFenMuted,
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
        )

        if (authStep == NormeFenAuthStep.Email) {
            // Every edit clears the previous error so stale messages don't linger.
            OutlinedTextField(
                value = email,
                onValueChange = {
                    email = it
                    errorMessage = null
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Email") },
                placeholder = { Text("name@example.com") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Email,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = { beginEmailSignIn() }),
            )
            Spacer(Modifier.height(16.dp))
            // Enabled only for a valid address while idle; the spinner replaces the label during
            // the request.
            Button(
                onClick = ::beginEmailSignIn,
                enabled = emailIsValid && !isLoading,
                modifier = Modifier.fillMaxWidth().height(52.dp),
            ) {
                if (isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text("Continue", fontWeight = FontWeight.Bold)
                }
            }
        } else {
            // Pasting "Code: 987-654" keeps digits only and leaves "987654"; anything past six
            // digits is dropped.
            OutlinedTextField(
                value = verificationCode,
                onValueChange = {
                    verificationCode = it.filter(Char::isDigit).take(6)
                    errorMessage = null
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Verification code") },
                placeholder = { Text("123456") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.NumberPassword,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = { verifyEmailCode() }),
            )
            Spacer(Modifier.height(16.dp))
            Button(
                onClick = ::verifyEmailCode,
                enabled = codeIsValid && !isLoading,
                modifier = Modifier.fillMaxWidth().height(52.dp),
            ) {
                if (isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text("Sign in", fontWeight = FontWeight.Bold)
                }
            }
            // Returns to the Email step and drops the pending SignIn but keeps the typed address
            // for editing.
            TextButton(
                onClick = {
                    authStep = NormeFenAuthStep.Email
                    activeSignIn = null
                    verificationCode = ""
                    errorMessage = null
                },
                enabled = !isLoading,
            ) {
                Text("Use a different email")
            }
        }

        // One shared error slot shown under whichever step is active.
        errorMessage?.let { message ->
            Text(
                text = message,
                modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
                color = Color(0xFFFF7A9F),
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Prefers the first API error's non-blank longMessage, then the throwable's non-blank localized
 * message, then a generic line; a response with an empty errors list falls through to the
 * throwable.
 */
private fun ClerkResult.Failure<*>.toUserMessage(): String {
    val response = error as? ClerkErrorResponse
    return response?.errors?.firstOrNull()?.longMessage?.takeIf { it.isNotBlank() }
        ?: throwable?.localizedMessage?.takeIf { it.isNotBlank() }
        ?: "Could not sign in. Check your connection and try again."
}
