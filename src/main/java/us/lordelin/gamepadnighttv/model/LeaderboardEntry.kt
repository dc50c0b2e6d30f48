/*
 * One recorded score; only label has a default, the empty string.
 */
package us.lordelin.gamepadnighttv.model

data class LeaderboardEntry(
    val score: Int,
    val label: String = "",
    val recordedAt: Long,
)
