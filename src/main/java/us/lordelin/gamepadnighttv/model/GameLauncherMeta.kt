/*
 * Per-game launch stats, defaulting to never played, zero plays and not a favorite.
 */
package us.lordelin.gamepadnighttv.model

data class GameLauncherMeta(
    val lastPlayedAt: Long? = null,
    val playCount: Int = 0,
    val isFavorite: Boolean = false,
)
