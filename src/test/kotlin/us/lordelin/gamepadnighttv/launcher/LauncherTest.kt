package us.lordelin.gamepadnighttv.launcher

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import us.lordelin.gamepadnighttv.LauncherDriver
import us.lordelin.gamepadnighttv.data.GameLibraryStore
import us.lordelin.gamepadnighttv.game.GameHostActivity

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = LauncherDriver.SCREEN)
class LauncherTest {
    private val store get() = GameLibraryStore(RuntimeEnvironment.getApplication())

    @Test
    fun storedPlaysScoresAndFavoritesShowOnStartAndAfterAGame() {
        store.submitScore("star-catcher", 1200)
        store.markPlayed("star-catcher")
        store.toggleFavorite("star-catcher")
        val controller = LauncherDriver.start()
        val launcher = LauncherDriver(controller.get())

        assertEquals("Star Catcher", launcher.hero())
        assertTrue("best 1200 · played 1x · resume ready · favorite" in launcher.cards("Star Catcher")[0])
        assertEquals(listOf("Star Catcher"), launcher.section("Continue Playing"))
        assertEquals(listOf("Reflex Race"), launcher.section("Party Mode"))
        assertEquals(listOf("Tile Flip", "Reflex Race", "Star Catcher"), launcher.section("Recently Added"))

        Thread.sleep(2)
        store.markPlayed("tile-flip")
        controller.pause().resume()

        assertEquals("Tile Flip", launcher.hero())
        assertEquals(listOf("Tile Flip", "Star Catcher"), launcher.section("Continue Playing"))
        assertTrue("played 1x · resume ready" in launcher.cards("Tile Flip")[0])
    }

    @Test
    fun heroButtonAndCardPillToggleTheFavoriteOnScreen() {
        val launcher = LauncherDriver(LauncherDriver.start().get())

        launcher.click("Favorite")
        assertTrue(store.readAll().getValue("reflex-race").isFavorite)
        assertTrue("Unfavorite" in launcher.texts())
        assertTrue(launcher.cards("Reflex Race").all { "Favorite" in it && "favorite" in it })

        launcher.clickFavoritePill("Tile Flip")
        assertEquals(listOf("Reflex Race", "Tile Flip", "Star Catcher"), launcher.section("3 Games"))
        assertTrue(launcher.cards("Tile Flip").all { "Favorite" in it })

        launcher.click("Unfavorite")
        assertFalse(store.readAll().containsKey("reflex-race"))
        assertTrue(launcher.cards("Reflex Race").all { "Add favorite" in it && "favorite" !in it })
        assertEquals(listOf("Tile Flip", "Reflex Race", "Star Catcher"), launcher.section("3 Games"))
    }

    @Test
    fun playNowAndACardClickStartTheGameHostForThatGame() {
        val activity = LauncherDriver.start().get()
        val launcher = LauncherDriver(activity)

        launcher.click("Play now")
        val hero = shadowOf(activity).nextStartedActivity
        assertEquals(GameHostActivity::class.java.name, hero.component!!.className)
        assertEquals("reflex-race", hero.getStringExtra(GameHostActivity.EXTRA_GAME_SLUG))
        assertEquals("games/reflex-race/index.html", hero.getStringExtra(GameHostActivity.EXTRA_ENTRY_ASSET))

        launcher.clickCard("Star Catcher")
        val card = shadowOf(activity).nextStartedActivity
        assertEquals("star-catcher", card.getStringExtra(GameHostActivity.EXTRA_GAME_SLUG))
        assertEquals("games/star-catcher/index.html", card.getStringExtra(GameHostActivity.EXTRA_ENTRY_ASSET))
    }
}
