/*
 * Bundles categories and games, with featured kept as plain strings.
 */
package us.lordelin.gamepadnighttv.model

data class GameRegistry(
    val featured: List<String>,
    val categories: List<CategoryDefinition>,
    val games: List<GameDefinition>,
)
