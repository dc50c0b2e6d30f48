package us.lordelin.gamepadnighttv.data

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GameLibraryStoreTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun aBoardKeepsTheBestTenBestFirst() {
        val store = GameLibraryStore(app)
        (1..11).forEach { store.submitScore("a", it * 10, "round $it") }
        store.submitScore("a", 20, "ties the tenth")
        store.submitScore("b", 5)

        val board = store.leaderboard("a")
        assertEquals((11 downTo 2).map { it * 10 }, board.map { it.score })
        assertEquals("round 11", board.first().label)
        assertFalse(board.any { it.label == "ties the tenth" })
        assertEquals(110, store.topScore("a"))
        assertEquals(null, store.topScore("none"))
    }

    @Test
    fun storedBoardsThatDoNotParseReadAsEmpty() {
        app.getSharedPreferences("launcher_meta", Context.MODE_PRIVATE).edit().putString("leaderboard_root", "{not json").commit()
        val store = GameLibraryStore(app)
        assertTrue(store.leaderboard("a").isEmpty())

        store.submitScore("a", 7)
        assertEquals(listOf(7), store.leaderboard("a").map { it.score })
    }

    @Test
    fun slugsWithUnderscoresSurviveAndSlugsBackToDefaultsAreHidden() {
        val store = GameLibraryStore(app)
        store.markPlayed("star_catcher_2")
        assertTrue(store.toggleFavorite("play_count_x"))
        assertEquals(setOf("star_catcher_2", "play_count_x"), store.readAll().keys)
        assertEquals(1, store.readAll().getValue("star_catcher_2").playCount)

        assertFalse(store.toggleFavorite("play_count_x"))
        assertEquals(setOf("star_catcher_2"), store.readAll().keys)
    }
}
