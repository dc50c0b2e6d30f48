/*
 * Builds a GameRegistry of featured slugs, categories and games from JSON, read either from the
 * bundled asset registry/games.json or fetched with an HTTP GET. Both sources go through the same
 * parse. Categories, games and most game fields are required, and a missing or wrongly typed one
 * throws JSONException; featured, collections, description, releaseDate and heroTint are optional.
 * loadLocal lets any I/O or parse exception reach the caller, while loadRemote turns failures in
 * reading or parsing into null. loadRemote does blocking network I/O, so Android requires it to
 * run off the main thread.
 */
package us.lordelin.gamepadnighttv.data

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import us.lordelin.gamepadnighttv.model.CategoryDefinition
import us.lordelin.gamepadnighttv.model.GameDefinition
import us.lordelin.gamepadnighttv.model.GameRegistry

class GameRegistryRepository(private val context: Context) {
    fun loadLocal(): GameRegistry {
        val json = context.assets.open("registry/games.json").bufferedReader().use { it.readText() }
        return parse(json)
    }

    fun loadRemote(): GameRegistry? {
        val connection = URL(REMOTE_REGISTRY_URL).openConnection() as HttpURLConnection
        // The connect and read limits are four seconds each, so a slow server costs at most about
        // eight seconds before the call fails.
        connection.connectTimeout = 4000
        connection.readTimeout = 4000
        connection.requestMethod = "GET"
        // inputStream opens the connection, and HttpURLConnection throws from it on error status
        // codes, so network failures, HTTP errors and malformed JSON all end up as null here.
        return runCatching {
            connection.inputStream.bufferedReader().use { parse(it.readText()) }
        }.getOrNull().also {
            connection.disconnect()
        }
    }

    private fun parse(json: String): GameRegistry {
        val root = JSONObject(json)
        return GameRegistry(
            featured = root.optJSONArray("featured").toStringList(),
            categories = root.getJSONArray("categories").toCategoryList(),
            games = root.getJSONArray("games").toGameList()
        )
    }

    /**
     * The nullable receiver lets optJSONArray results be passed in directly, and an absent array
     * becomes an empty list.
     */
    private fun JSONArray?.toStringList(): List<String> {
        if (this == null) return emptyList()
        return buildList {
            for (index in 0 until length()) {
                add(getString(index))
            }
        }
    }

    private fun JSONArray.toCategoryList(): List<CategoryDefinition> = buildList {
        for (index in 0 until length()) {
            val obj = getJSONObject(index)
            add(CategoryDefinition(obj.getString("id"), obj.getString("title")))
        }
    }

    private fun JSONArray.toGameList(): List<GameDefinition> = buildList {
        for (index in 0 until length()) {
            // One element that is not an object, or that lacks a required field, makes the whole
            // registry fail to parse.
            val obj = getJSONObject(index)
            add(
                GameDefinition(
                    slug = obj.getString("slug"),
                    title = obj.getString("title"),
                    description = obj.optString("description", ""),
                    categoryIds = obj.getJSONArray("categoryIds").toStringList(),
                    collections = obj.optJSONArray("collections").toStringList(),
                    players = obj.getString("players"),
                    genre = obj.getString("genre"),
                    sessionLength = obj.getString("sessionLength"),
                    difficulty = obj.getString("difficulty"),
                    releaseDate = obj.optString("releaseDate", ""),
                    heroTint = obj.optString("heroTint", ""),
                    supportsRemote = obj.getBoolean("supportsRemote"),
                    supportsGamepad = obj.getBoolean("supportsGamepad"),
                    inputProfile = obj.getString("inputProfile"),
                    entryAsset = obj.getString("entryAsset"),
                    coverAsset = obj.getString("coverAsset"),
                    iconAsset = obj.getString("iconAsset"),
                    actions = obj.getJSONArray("actions").toStringList()
                )
            )
        }
    }

    companion object {
        const val REMOTE_REGISTRY_URL = "https://apk.vendor.example/gamepad-night-tv/games.json"
    }
}
