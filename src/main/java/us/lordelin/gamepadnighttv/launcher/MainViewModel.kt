/*
 * Keeps the launcher's game registry and per-game metadata as state flows and builds the
 * home-screen lists from them. The registry starts from the local copy and is replaced only when a
 * background remote load returns a non-null result. Metadata is reread in full from the library
 * store after each favorite toggle or launch. Every list function reads the flows' current values,
 * so callers must ask again after a flow emits.
 */
package us.lordelin.gamepadnighttv.launcher

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import us.lordelin.gamepadnighttv.data.GameLibraryStore
import us.lordelin.gamepadnighttv.data.GameRegistryRepository
import us.lordelin.gamepadnighttv.model.GameDefinition
import us.lordelin.gamepadnighttv.model.GameLauncherMeta
import us.lordelin.gamepadnighttv.model.GameRegistry

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val registryRepository = GameRegistryRepository(application)
    private val libraryStore = GameLibraryStore(application)
    /**
     * Seeded from the local registry so the lists have data before the remote load finishes.
     */
    private val _registry = MutableStateFlow(registryRepository.loadLocal())
    private val _metadata = MutableStateFlow(loadMetadata())
    val registry: StateFlow<GameRegistry> = _registry.asStateFlow()
    val metadata: StateFlow<Map<String, GameLauncherMeta>> = _metadata.asStateFlow()

    init {
        viewModelScope.launch(Dispatchers.IO) {
            // A null remote result keeps the local registry unchanged.
            registryRepository.loadRemote()?.let { updated ->
                _registry.value = updated
            }
        }
    }

    /**
     * The result follows the order of the featured slugs and drops any slug with no matching game.
     * If two games share a slug, associateBy keeps the last one.
     */
    fun featuredGames(): List<GameDefinition> {
        val current = registry.value
        val map = current.games.associateBy { it.slug }
        return current.featured.mapNotNull { map[it] }
    }

    fun quickPlayGames(): List<GameDefinition> = registry.value.games.take(6)

    fun categoryGames(categoryId: String): List<GameDefinition> =
        registry.value.games.filter { categoryId in it.categoryIds }

    /**
     * Only games with a lastPlayedAt are kept, newest first, so the 0L fallback never applies
     * after the filter.
     */
    fun continuePlayingGames(): List<GameDefinition> =
        registry.value.games
            .filter { metadata.value[it.slug]?.lastPlayedAt != null }
            .sortedByDescending { metadata.value[it.slug]?.lastPlayedAt ?: 0L }

    /**
     * This is the last eight games in registry order, with the last one first.
     */
    fun recentlyAddedGames(): List<GameDefinition> =
        registry.value.games.asReversed().take(8)

    fun partyModeGames(): List<GameDefinition> =
        categoryGames("party")

    /**
     * Favorites come first, then the most recently played, with never-played games counting as 0.
     * Ties are sorted by title ascending.
     */
    fun allGames(): List<GameDefinition> =
        registry.value.games.sortedWith(
            compareByDescending<GameDefinition> { metadata.value[it.slug]?.isFavorite == true }
                .thenByDescending { metadata.value[it.slug]?.lastPlayedAt ?: 0L }
                .thenBy { it.title }
        )

    /**
     * The fallback order is the most recently played game, then the first featured game, then the
     * first game. The result is null only when the registry has no games.
     */
    fun heroGame(): GameDefinition? =
        continuePlayingGames().firstOrNull() ?: featuredGames().firstOrNull() ?: registry.value.games.firstOrNull()

    /**
     * A missing entry gives a default meta instead of null.
     */
    fun metaFor(slug: String): GameLauncherMeta =
        metadata.value[slug] ?: GameLauncherMeta()

    fun topScoreFor(slug: String): Int? =
        libraryStore.topScore(slug)

    fun isFavorite(slug: String): Boolean =
        metaFor(slug).isFavorite

    fun toggleFavorite(slug: String) {
        libraryStore.toggleFavorite(slug)
        // The whole map is reloaded so the flow emits a new value that reflects the store change.
        _metadata.value = loadMetadata()
    }

    fun markGameLaunched(game: GameDefinition) {
        libraryStore.markPlayed(game.slug)
        _metadata.value = loadMetadata()
    }

    private fun loadMetadata(): Map<String, GameLauncherMeta> = libraryStore.readAll()

    fun refreshMetadata() {
        _metadata.value = loadMetadata()
    }
}
