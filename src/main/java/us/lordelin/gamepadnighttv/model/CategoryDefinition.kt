package us.lordelin.gamepadnighttv.model

/**
 * A shelf category from the registry; games name it by id in their categoryIds.
 */
data class CategoryDefinition(
    val id: String,
    val title: String,
)
