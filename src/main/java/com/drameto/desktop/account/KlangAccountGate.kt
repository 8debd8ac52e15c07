/*
 * The account gate around the whole app window: the app shows once a Klang account is in place on
 * this PC. While the desktop sync is signed out (needsWelcome), or until a welcome flow that was
 * started reaches Done, the welcome sheet stands in its place, driven by WelcomeModel: sign in,
 * create an account (email code, then the 12 recovery words and one of them asked back), forgot
 * password, start over, pair with a phone (code and QR, then the check words), and the library
 * import ("Bringing"). A sign-out later brings the sheet back with a fresh flow.
 */
package com.drameto.desktop.account

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.desktop.DesktopTheme
import com.drameto.desktop.ui.K

/** Shows [content] once this PC is signed in to a Klang account; until then, the welcome flow. */
@Composable
fun KlangAccountGate(content: @Composable () -> Unit) {
    // The sync for this window; its signedIn flow decides both when the welcome sheet opens again
    // and when it may close.
    val sync = DesktopAccountSync.current
    val signedIn by sync.signedIn.collectAsState()
    // Decided once at the start; a sign-out later reopens it (below).
    var welcoming by remember { mutableStateOf(needsWelcome(sync)) }
    // Keyed on signedIn, this effect runs again each time sign-in flips. Only a change to signed
    // out sets welcoming; a change to signed in leaves it alone, so the Done check further down is
    // the only thing that closes the sheet.
    LaunchedEffect(signedIn) { if (!signedIn) welcoming = true }
    // Returning early keeps the scope and model below out of composition while the app shows, so
    // they are dropped and then built anew when the sheet reopens.
    if (!welcoming) return content()
    // Tied to the sheet's time in composition: any work the model launches in this scope is
    // cancelled once the sheet gives way to the app.
    val scope = rememberCoroutineScope()
    // A fresh flow each time the sheet opens, so a flow that ended in Done never shows again.
    val model = remember(sync) { WelcomeModel(sync, scope) }
    // Every new screen state from the model recomposes the gate and the sheet; the effect below
    // also runs again on each new state.
    val screen by model.screen.collectAsState()
    // Signing in is not the end: recovery words and the import come after it, so only Done
    // (with the account in place) lets the app through.
    LaunchedEffect(screen, signedIn) {
        // Both conditions are needed. Done while sync is still signed out keeps the sheet showing
        // "You're all set"; when signedIn then turns true, the effect runs again because it is a
        // key, and the app takes over.
        if (screen is WelcomeScreenState.Done && signedIn) welcoming = false
    }
    // Composed outside App(): its fields take the Material scheme of the palette in force, as the app's do.
    DesktopTheme { WelcomeSheet(model, screen) }
}

@Composable
private fun WelcomeSheet(model: WelcomeModel, screen: WelcomeScreenState) {
    // Covers the whole window and centres a 420dp column that scrolls when a screen is taller than
    // the window.
    Box(Modifier.fillMaxSize().background(K.window), contentAlignment = Alignment.Center) {
        Column(
            Modifier.width(420.dp).verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Each state class has its own screen, which reads error and busy from the state and
            // sends what was typed back through model calls.
            when (screen) {
                is WelcomeScreenState.SignIn -> SignIn(model, screen)
                is WelcomeScreenState.Create -> Create(model, screen)
                is WelcomeScreenState.Code -> Code(model, screen)
                is WelcomeScreenState.Recovery -> Recovery(model, screen)
                is WelcomeScreenState.Forgot -> Forgot(model, screen)
                is WelcomeScreenState.StartOver -> StartOver(model, screen)
                is WelcomeScreenState.Phone -> Phone(model, screen)
                is WelcomeScreenState.PhoneCheck -> PhoneCheck(model, screen)
                is WelcomeScreenState.PhoneFailed -> PhoneFailed(model, screen)
                is WelcomeScreenState.Bringing -> Bringing(screen)
                // Seen only while Done waits for signedIn; once both hold, the gate swaps in the
                // app.
                WelcomeScreenState.Done -> Title("You're all set")
            }
        }
    }
}

@Composable
private fun SignIn(model: WelcomeModel, s: WelcomeScreenState.SignIn) {
    // Typed values live in this screen, not in the model. Moving to another state class drops
    // them, so coming back starts empty.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    Title("Welcome to Klang")
    Note("Sign in to your Klang account to bring your library to this PC.")
    Field(email, { email = it }, "Email")
    Field(password, { password = it }, "Password", secret = true)
    Problem(s.error)
    // Disabled while the state reports busy, so a second press can't start another sign-in before
    // the model answers.
    Primary("Sign in", !s.busy) { model.signIn(email, password) }
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        Link("Create an account") { model.toCreate() }
        Link("Forgot password") { model.toForgot() }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        Link("Pair with your phone") { model.withPhone() }
        Link("Start over") { model.toStartOver() }
    }
}

@Composable
private fun Create(model: WelcomeModel, s: WelcomeScreenState.Create) {
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    Title("Create your account")
    Field(email, { email = it }, "Email")
    Field(password, { password = it }, "Password", secret = true)
    Problem(s.error)
    Primary("Create account", !s.busy) { model.create(email, password) }
    Link("Back") { model.back() }
}

@Composable
private fun Code(model: WelcomeModel, s: WelcomeScreenState.Code) {
    var code by remember { mutableStateOf("") }
    Title("Check your email")
    Note("Enter the code sent to ${s.email}.")
    Field(code, { code = it }, "Code")
    Problem(s.error)
    Primary("Confirm", !s.busy) { model.confirmCode(code) }
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        Link("Send a new code") { model.resendCode() }
        Link("Back") { model.back() }
    }
}

@Composable
private fun Recovery(model: WelcomeModel, s: WelcomeScreenState.Recovery) {
    // Keyed on s.ask: when the model asks for a different word, the typed text resets to empty.
    var typed by remember(s.ask) { mutableStateOf("") }
    Title("Your recovery words")
    Note("Write these 12 words down. They are the only way back in if you forget your password.")
    Text(
        s.words.mapIndexed { i, w -> "${i + 1}. $w" }.joinToString("   "),
        color = K.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
    )
    // The label names the word position taken from the state; the words above are numbered from 1.
    Field(typed, { typed = it }, "Word ${s.ask}")
    Problem(s.error)
    // Always enabled: this state carries no busy flag for the button to follow.
    Primary("Confirm", true) { model.confirmWord(typed) }
}

@Composable
private fun Forgot(model: WelcomeModel, s: WelcomeScreenState.Forgot) {
    var email by remember { mutableStateOf("") }
    var words by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    Title("Forgot password")
    Note("Your 12 recovery words let you set a new password.")
    Field(email, { email = it }, "Email")
    Field(words, { words = it }, "Recovery words")
    Field(password, { password = it }, "New password", secret = true)
    Problem(s.error)
    Primary("Set new password", !s.busy) { model.recover(email, words, password) }
    Link("Back") { model.back() }
}

@Composable
private fun StartOver(model: WelcomeModel, s: WelcomeScreenState.StartOver) {
    // Prefilled once from the state's email. A later change to s.email does not overwrite what the
    // user has typed, since remember has no key.
    var email by remember { mutableStateOf(s.email) }
    var code by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    Title("Start over")
    Note("Without your recovery words, the account starts again empty. A code to your email confirms it.")
    // codeSent splits the screen into two steps: first the email and Send code, then code and new
    // password. In the second step the note shows s.email from the state, not the typed field.
    if (!s.codeSent) {
        Field(email, { email = it }, "Email")
        Problem(s.error)
        Primary("Send code", !s.busy) { model.sendStartOverCode(email) }
    } else {
        Note("Enter the code sent to ${s.email} and a new password.")
        Field(code, { code = it }, "Code")
        Field(password, { password = it }, "New password", secret = true)
        Problem(s.error)
        Primary("Start over", !s.busy) { model.startOver(code, password) }
    }
    Link("Back") { model.back() }
}

@Composable
private fun Phone(model: WelcomeModel, s: WelcomeScreenState.Phone) {
    Title("Pair with your phone")
    Note("In Klang on your phone, open the account page and scan this code, or type it in.")
    Image(rememberLinkQr(s.qr), contentDescription = "Pairing code", modifier = Modifier.size(220.dp))
    // The same code as the QR, shown large for typing it in by hand.
    Text(s.code, color = K.ink, fontSize = 24.sp, fontWeight = FontWeight.Bold)
    Link("Back") { model.back() }
}

@Composable
private fun PhoneCheck(model: WelcomeModel, s: WelcomeScreenState.PhoneCheck) {
    Title("Check the words")
    Note("Make sure your phone shows these same words.")
    Text(s.words.joinToString("  "), color = K.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
    // The answer goes to the model either way: true from this button, false from the link below.
    Primary("They match", true) { model.wordsMatch(true) }
    Link("They don't match") { model.wordsMatch(false) }
    Link("Back") { model.back() }
}

@Composable
private fun PhoneFailed(model: WelcomeModel, s: WelcomeScreenState.PhoneFailed) {
    Title("Pairing didn't work")
    Problem(s.error)
    // Calls the same model entry as the sign-in screen's pairing link, so a failed pairing starts
    // over from a new code.
    Primary("Try again", true) { model.withPhone() }
    Link("Back") { model.back() }
}

@Composable
private fun Bringing(s: WelcomeScreenState.Bringing) {
    Title("Bringing your library")
    // One label and one bar per step in the progress map. For a step named FOO_BAR with 3 of 10
    // done, the label reads "Foo bar · 3 of 10" and the bar stands at 0.3.
    s.progress.steps.values.forEach { p ->
        Note(p.step.name.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() } +
            if (p.total > 0) " · ${p.done} of ${p.total}" else "")
        // A total of 0 gives no count in the label and an empty bar, which also keeps the fraction
        // from dividing by zero.
        LinearProgressIndicator(
            progress = { if (p.total > 0) p.done.toFloat() / p.total else 0f },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

@Composable
private fun Title(text: String) = Text(text, color = K.ink, fontSize = 24.sp, fontWeight = FontWeight.Bold)

@Composable
private fun Note(text: String) = Text(text, color = K.ink2, fontSize = 14.sp)

@Composable
private fun Problem(error: String?) {
    // A null error draws nothing, so every screen can call Problem whether or not there is an
    // error.
    if (error != null) Text(error, color = K.coral, fontSize = 13.sp)
}

/**
 * Single-line and full width. A secret field only masks how the text is drawn; value and onChange
 * still carry the plain text.
 */
@Composable
private fun Field(value: String, onChange: (String) -> Unit, label: String, secret: Boolean = false) =
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else
            androidx.compose.ui.text.input.VisualTransformation.None,
    )

/**
 * Full width, so each screen's main action spans the 420dp column.
 */
@Composable
private fun Primary(text: String, enabled: Boolean, onClick: () -> Unit) =
    Button(onClick, Modifier.fillMaxWidth(), enabled = enabled) { Text(text) }

/**
 * A text-only button in the accent colour, used for the secondary moves between screens.
 */
@Composable
private fun Link(text: String, onClick: () -> Unit) = TextButton(onClick) { Text(text, color = K.coral) }
