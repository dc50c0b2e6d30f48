package us.lordelin.gamepadnighttv.launcher

import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import us.lordelin.gamepadnighttv.data.GameLibraryStore
import us.lordelin.gamepadnighttv.model.GameDefinition
import us.lordelin.gamepadnighttv.model.GameRegistry

@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun game(slug: String, title: String = slug) = GameDefinition(
        slug = slug, title = title, categoryIds = emptyList(), players = "1", genre = "g", sessionLength = "1 min",
        difficulty = "Easy", supportsRemote = true, supportsGamepad = true, inputProfile = "dpad",
        entryAsset = "games/$slug/index.html", coverAsset = "", iconAsset = "", actions = emptyList(),
    )

    /** The view model as the launcher holds it, with its registry replaced as a registry update does. */
    @Suppress("UNCHECKED_CAST")
    private fun viewModelWith(featured: List<String>, vararg games: GameDefinition) = MainViewModel(app).also { viewModel ->
        val registry = MainViewModel::class.java.getDeclaredField("_registry").apply { isAccessible = true }
        (registry.get(viewModel) as MutableStateFlow<GameRegistry>).value = GameRegistry(featured, emptyList(), games.toList())
    }

    @Test
    fun heroFallsBackFromContinuePlayingToFeaturedToTheFirstGame() {
        val a = game("a")
        val b = game("b")
        val c = game("c")
        val featured = viewModelWith(listOf("gone", "c", "b"), a, b, c)
        assertEquals(listOf(c, b), featured.featuredGames())
        assertEquals(c, featured.heroGame())

        assertEquals(a, viewModelWith(listOf("gone"), a, b, c).heroGame())

        GameLibraryStore(app).markPlayed("b")
        assertEquals(b, viewModelWith(listOf("c"), a, b, c).heroGame())
    }

    @Test
    fun allGamesPutFavoritesFirstThenLastPlayedThenTitle() {
        val store = GameLibraryStore(app)
        store.markPlayed("old")
        Thread.sleep(2)
        store.markPlayed("new")
        store.toggleFavorite("zed")
        val viewModel = viewModelWith(emptyList(), game("old", "Old"), game("b", "Bravo"), game("zed", "Zed"), game("a", "Alpha"), game("new", "New"))

        assertEquals(listOf("Zed", "New", "Old", "Alpha", "Bravo"), viewModel.allGames().map { it.title })
    }
}
