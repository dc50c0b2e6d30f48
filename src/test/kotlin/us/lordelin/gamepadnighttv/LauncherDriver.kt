package us.lordelin.gamepadnighttv

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import us.lordelin.gamepadnighttv.launcher.MainActivity

/** Reads and clicks the launcher's Compose screen through its semantics tree, as a person sees it. */
class LauncherDriver(private val activity: Activity) {
    private fun root(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { root(group.getChildAt(it)) } }

    @OptIn(ExperimentalComposeUiApi::class)
    private fun nodes(): List<SemanticsNode> {
        val root = root(activity.window.decorView)!!
        // Robolectric draws no frames by itself, and Compose measures lazy rows when it draws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        root.measureAndLayoutForTest()
        shadowOf(Looper.getMainLooper()).idle()
        return root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false)
    }

    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }

    private fun SemanticsNode.texts(): List<String> = listOfNotNull(text()) + children.flatMap { it.texts() }

    private fun SemanticsNode.click() {
        generateSequence(this) { it.parent }.first { SemanticsActions.OnClick in it.config }
            .config[SemanticsActions.OnClick].action!!()
    }

    /** Every text on screen, in the order it is composed. */
    fun texts(): List<String> = nodes().mapNotNull { it.text() }

    /** The hero's game title, under its "Console Deck" label. */
    fun hero(): String = texts().let { it[it.indexOf("Console Deck") + 1] }

    /** The game titles of the section under [header], in its order. */
    fun section(header: String): List<String> =
        texts().dropWhile { it != header }.drop(1).takeWhile { it !in HEADERS && !it.matches(Regex("\\d+ Games?")) }.filter { it in TITLES }

    /** The texts of each card that shows [title], top to bottom; the hero's card comes first. */
    fun cards(title: String): List<List<String>> = cards(nodes(), title).map { it.texts() }

    private fun cards(nodes: List<SemanticsNode>, title: String) =
        nodes.filter { SemanticsActions.OnClick in it.config && it.children.any { child -> child.text() == title } }

    fun click(text: String) = nodes().first { it.text() == text }.click()

    fun clickCard(title: String) = cards(nodes(), title).first().click()

    fun clickFavoritePill(title: String) =
        cards(nodes(), title).first().children.first { SemanticsActions.OnClick in it.config }.click()

    companion object {
        /**
         * Starts MainActivity as the TV home screen does. Robolectric keeps AndroidX statics between
         * tests, and the view-model factory singleton would still hold an earlier test's Application.
         */
        fun start(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)): ActivityController<MainActivity> {
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }.set(null, null)
            return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        }

        const val SCREEN = "w1280dp-h1600dp"
        val HEADERS = setOf("Continue Playing", "Recently Added", "Party Mode")
        val TITLES = setOf("Star Catcher", "Reflex Race", "Tile Flip")
    }
}
