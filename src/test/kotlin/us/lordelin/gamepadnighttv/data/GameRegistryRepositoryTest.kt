package us.lordelin.gamepadnighttv.data

import java.lang.reflect.InvocationTargetException
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import us.lordelin.gamepadnighttv.model.GameRegistry

@RunWith(RobolectricTestRunner::class)
class GameRegistryRepositoryTest {
    private val repository get() = GameRegistryRepository(RuntimeEnvironment.getApplication())

    private val bundled get() =
        JSONObject(RuntimeEnvironment.getApplication().assets.open("registry/games.json").bufferedReader().readText())

    private fun parse(json: String) = try {
        GameRegistryRepository::class.java.getDeclaredMethod("parse", String::class.java)
            .apply { isAccessible = true }.invoke(repository, json) as GameRegistry
    } catch (e: InvocationTargetException) {
        throw e.targetException
    }

    @Test
    fun missingOptionalFieldsTakeTheirDefaults() {
        val local = repository.loadLocal()
        val tileFlip = local.games.single { it.slug == "tile-flip" }
        assertEquals(listOf("", "", emptyList<String>()), listOf(tileFlip.releaseDate, tileFlip.heroTint, tileFlip.collections))

        val noFeatured = bundled.apply { remove("featured") }
        assertTrue(parse(noFeatured.toString()).featured.isEmpty())
    }

    @Test
    fun aGameMissingARequiredFieldFailsTheWholeRegistry() {
        val registry = bundled.apply { getJSONArray("games").getJSONObject(2).remove("entryAsset") }
        assertThrows(JSONException::class.java) { parse(registry.toString()) }
        assertThrows(JSONException::class.java) { parse("""{"games": []}""") }
    }
}
