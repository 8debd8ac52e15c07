package com.drameto.desktop.account

import androidx.compose.material3.Text
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.drameto.desktop.TestAccount
import com.drameto.desktop.Tones
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The account gate's sign-up, pressed through its own fields and buttons against the account stand-in. */
class AccountGateTest {
    @Test
    fun `sign-up shows the new account's words without the line for a replaced phrase`() {
        TestAccount.start()
        val scene = ImageComposeScene(600, 1000) { KlangAccountGate { Text("in") } }
        fun nodes(): List<SemanticsNode> {
            scene.render()
            fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
            return scene.semanticsOwners.flatMap { all(it.rootSemanticsNode) }
        }
        fun texts() = nodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        fun node(text: String) = nodes().first { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }
        fun press(text: String) = node(text).config[SemanticsActions.OnClick].action!!()
        fun type(field: String, value: String) = node(field).config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        try {
            press("Create an account")
            type("Email", "gate@example.com")
            type("Password", "violet-harbour-lamp")
            // The typed email reads in the app's palette: light ink on the black page, not Material's default dark grey.
            val field = node("Email").boundsInRoot
            val shot = scene.render().toComposeImageBitmap().toPixelMap()
            assertTrue((field.left.toInt() until field.right.toInt()).any { x -> (field.top.toInt() until field.bottom.toInt()).any { y -> shot[x, y].luminance() > 0.5f } })
            press("Create account")
            assertTrue(Tones.waitFor { "Check your email" in texts() })
            type("Code", TestAccount.server.codeFor("gate@example.com")!!)
            press("Confirm")
            assertTrue(Tones.waitFor { "Your recovery words" in texts() })
            assertTrue(texts().any { it.startsWith("1. ") && it.contains("12. ") }, "${texts()}")
            assertFalse(texts().any { "old ones" in it }, "${texts()}")
        } finally {
            scene.close()
            DesktopAccountSync.current.close()
        }
    }
}
