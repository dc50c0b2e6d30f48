/*
 * Stores per-game launcher data (last played time, play count, favorite flag) and per-game score
 * leaderboards in one private SharedPreferences file. Each slug's data sits in three flat keys
 * named by kind prefix plus slug; readAll rebuilds the slug set from those keys, and markPlayed
 * and toggleFavorite read the current value, change it and write it back through writeMeta. All
 * leaderboards live in a single JSON string that maps each slug to an array of entries;
 * submitScore parses it, adds the new entry and writes the whole object back. Every write uses
 * apply, so it reaches disk asynchronously.
 */
package us.lordelin.gamepadnighttv.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import us.lordelin.gamepadnighttv.model.GameLauncherMeta
import us.lordelin.gamepadnighttv.model.LeaderboardEntry

class GameLibraryStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun readAll(): Map<String, GameLauncherMeta> {
        // Any of the three prefixes counts, and toSet merges duplicates, so "play_count_snake_run"
        // and "favorite_snake_run" yield a single slug "snake_run".
        val slugs = prefs.all.keys
            .filter { it.startsWith(KEY_LAST_PLAYED_PREFIX) || it.startsWith(KEY_PLAY_COUNT_PREFIX) || it.startsWith(KEY_FAVORITE_PREFIX) }
            // Strip the whole key prefix so slugs containing '_' stay intact
            .map { key ->
                when {
                    key.startsWith(KEY_LAST_PLAYED_PREFIX) -> key.removePrefix(KEY_LAST_PLAYED_PREFIX)
                    key.startsWith(KEY_PLAY_COUNT_PREFIX) -> key.removePrefix(KEY_PLAY_COUNT_PREFIX)
                    else -> key.removePrefix(KEY_FAVORITE_PREFIX)
                }
            }
            .toSet()

        // Missing keys fall back to 0 or false. A stored lastPlayedAt of 0 becomes null again,
        // matching how writeMeta stores null. Slugs whose values are all defaults are dropped,
        // such as one that was never played and had its favorite toggled back off.
        return slugs.associateWith { slug ->
            GameLauncherMeta(
                lastPlayedAt = prefs.getLong("$KEY_LAST_PLAYED_PREFIX$slug", 0L).takeIf { it > 0L },
                playCount = prefs.getInt("$KEY_PLAY_COUNT_PREFIX$slug", 0),
                isFavorite = prefs.getBoolean("$KEY_FAVORITE_PREFIX$slug", false)
            )
        }.filterValues { it.lastPlayedAt != null || it.playCount > 0 || it.isFavorite }
    }

    fun markPlayed(slug: String) {
        // Every call scans all preferences through readAll just to get one slug; an unknown slug
        // starts from the default meta.
        val meta = readAll()[slug] ?: GameLauncherMeta()
        writeMeta(slug, meta.copy(lastPlayedAt = System.currentTimeMillis(), playCount = meta.playCount + 1))
    }

    fun toggleFavorite(slug: String): Boolean {
        val meta = readAll()[slug] ?: GameLauncherMeta()
        val updated = meta.copy(isFavorite = !meta.isFavorite)
        writeMeta(slug, updated)
        return updated.isFavorite
    }

    fun submitScore(slug: String, score: Int, label: String = "") {
        val board = parseLeaderboardRoot()
        val current = board.optJSONArray(slug) ?: JSONArray()
        current.put(
            JSONObject()
                .put("score", score)
                .put("label", label)
                .put("recordedAt", System.currentTimeMillis())
        )
        // The new entry is appended before sorting, so if it ranks below the current ten it is cut
        // right away. The sort is stable, so on a tied score the older entries stay ahead of the
        // new one.
        val updated = leaderboardFromJson(current).sortedByDescending { it.score }.take(10)
        // Re-serializing drops array items that are not objects and fills in missing fields with
        // defaults.
        val normalized = JSONArray()
        updated.forEach { entry ->
            normalized.put(
                JSONObject()
                    .put("score", entry.score)
                    .put("label", entry.label)
                    .put("recordedAt", entry.recordedAt)
            )
        }
        board.put(slug, normalized)
        prefs.edit().putString(KEY_LEADERBOARD_ROOT, board.toString()).apply()
    }

    fun leaderboard(slug: String): List<LeaderboardEntry> {
        val board = parseLeaderboardRoot()
        val arr = board.optJSONArray(slug) ?: JSONArray()
        return leaderboardFromJson(arr).sortedByDescending { it.score }
    }

    /**
     * Returns null when the slug has no entries; otherwise it equals the first entry of
     * leaderboard.
     */
    fun topScore(slug: String): Int? = leaderboard(slug).maxOfOrNull { it.score }

    private fun writeMeta(slug: String, meta: GameLauncherMeta) {
        // All three keys are written on every call, so a null lastPlayedAt is saved as 0.
        prefs.edit()
            .putLong("$KEY_LAST_PLAYED_PREFIX$slug", meta.lastPlayedAt ?: 0L)
            .putInt("$KEY_PLAY_COUNT_PREFIX$slug", meta.playCount)
            .putBoolean("$KEY_FAVORITE_PREFIX$slug", meta.isFavorite)
            .apply()
    }

    private fun parseLeaderboardRoot(): JSONObject {
        // A missing or unparsable string yields an empty object, so the next submitScore
        // overwrites the bad data with only the new board.
        val raw = prefs.getString(KEY_LEADERBOARD_ROOT, null) ?: return JSONObject()
        return runCatching { JSONObject(raw) }.getOrDefault(JSONObject())
    }

    private fun leaderboardFromJson(array: JSONArray): List<LeaderboardEntry> {
        val items = mutableListOf<LeaderboardEntry>()
        for (index in 0 until array.length()) {
            // Items that are not objects are skipped; a missing field falls back to 0 or an empty
            // string.
            val item = array.optJSONObject(index) ?: continue
            items += LeaderboardEntry(
                score = item.optInt("score", 0),
                label = item.optString("label", ""),
                recordedAt = item.optLong("recordedAt", 0L)
            )
        }
        return items
    }

    companion object {
        private const val PREFS_NAME = "launcher_meta"
        private const val KEY_LAST_PLAYED_PREFIX = "last_played_"
        private const val KEY_PLAY_COUNT_PREFIX = "play_count_"
        private const val KEY_FAVORITE_PREFIX = "favorite_"
        private const val KEY_LEADERBOARD_ROOT = "leaderboard_root"
    }
}
