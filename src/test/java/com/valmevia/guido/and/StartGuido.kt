package com.valmevia.guido.and

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start: MainActivity as Robolectric, its host here, launches it, with the stand-in server
 * of stubs/ up. Prints what each tab shows; not part of the test run (see README).
 */
@RunWith(RobolectricTestRunner::class)
open class StartGuido {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    open fun picture(tab: String) = Unit

    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            (node.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList()).map { "[$it]" } +
            node.children.flatMap(::texts)

    @Test
    fun start() {
        awaitStubServer()
        for (tab in GuidoTab.entries) {
            rule.onNodeWithText(tab.label).performClick()
            println("== ${tab.label}")
            texts(rule.onRoot().fetchSemanticsNode()).forEach { println("  $it") }
            picture(tab.label)
        }
    }
}

/** The start on Linux x86_64, where native graphics loads: also saves target/start-<tab>.png. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartGuidoPictures : StartGuido() {
    override fun picture(tab: String) {
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start-$tab.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  saved target/start-$tab.png")
    }
}
