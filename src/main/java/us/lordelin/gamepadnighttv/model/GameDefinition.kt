/*
 * Describes one game as an immutable value; equality and copy() come from the data class and cover
 * every field.
 */
package us.lordelin.gamepadnighttv.model

/**
 * Only description, collections, releaseDate and heroTint may be omitted, and each defaults to
 * empty.
 */
data class GameDefinition(
    val slug: String,
    val title: String,
    val description: String = "",
    val categoryIds: List<String>,
    val collections: List<String> = emptyList(),
    val players: String,
    val genre: String,
    val sessionLength: String,
    val difficulty: String,
    val releaseDate: String = "",
    val heroTint: String = "",
    val supportsRemote: Boolean,
    val supportsGamepad: Boolean,
    val inputProfile: String,
    val entryAsset: String,
    val coverAsset: String,
    val iconAsset: String,
    val actions: List<String>,
)
