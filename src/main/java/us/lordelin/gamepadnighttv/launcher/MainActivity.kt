/*
 * Shows the game library launcher and starts games from it. MainActivity sets LauncherScreen as
 * its Compose content and calls refreshMetadata on each resume. It starts GameHostActivity with
 * the chosen game's slug and entry asset as extras. LauncherScreen subscribes to MainViewModel's
 * registry and metadata flows, then lays out a hero banner and four horizontal shelves in one
 * vertical list; empty shelves render nothing. The cards, pills and buttons each track their own
 * focus state to restyle themselves for D-pad navigation. metaSummary joins each game's score,
 * play count, resume and favorite status into one line.
 */
package us.lordelin.gamepadnighttv.launcher

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import us.lordelin.gamepadnighttv.game.GameHostActivity
import us.lordelin.gamepadnighttv.model.GameDefinition

class MainActivity : ComponentActivity() {
    /**
     * viewModels() ties MainViewModel to this activity, so the same instance survives
     * configuration changes.
     */
    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            // Every play path, from the hero buttons or from any card, reaches this lambda. Both
            // extras are built from the chosen GameDefinition.
            LauncherScreen(viewModel = viewModel) { game ->
                startActivity(
                    Intent(this, GameHostActivity::class.java)
                        .putExtra(GameHostActivity.EXTRA_GAME_SLUG, game.slug)
                        .putExtra(GameHostActivity.EXTRA_ENTRY_ASSET, game.entryAsset),
                )
            }
        }
    }

    /**
     * Runs on every return to the foreground, including after GameHostActivity closes, so the
     * metadata the shelves read can be reloaded.
     */
    override fun onResume() {
        super.onResume()
        viewModel.refreshMetadata()
    }
}

@Composable
private fun LauncherScreen(viewModel: MainViewModel, openGame: (GameDefinition) -> Unit) {
    // collectAsState makes this screen recompose whenever either flow emits, and each
    // recomposition re-runs the viewModel lookups below. Both states are read here, in this scope.
    val registry = viewModel.registry.collectAsState().value
    // The value is thrown away. Only the subscription matters, because per-game metadata is later
    // read through viewModel calls such as metaFor and topScoreFor, not from this value.
    viewModel.metadata.collectAsState().value
    // These lists are not remembered, so each recomposition asks the view model for them again.
    val heroGame = viewModel.heroGame()
    val continuePlaying = viewModel.continuePlayingGames()
    val recentlyAdded = viewModel.recentlyAddedGames()
    val partyModeGames = viewModel.partyModeGames()
    val allGames = viewModel.allGames()
    // The same FocusRequester is kept across recompositions and is attached to the hero's Play now
    // button.
    val focusRequester = remember { FocusRequester() }

    MaterialTheme {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = Color.White,
        ) {
            // Each section is one lazy item. rememberLazyListState keeps the vertical scroll
            // position across recompositions.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(18.dp),
                contentPadding = PaddingValues(18.dp),
                state = rememberLazyListState(),
            ) {
                item {
                    HeroSection(
                        game = heroGame,
                        isFavorite = heroGame?.let { viewModel.isFavorite(it.slug) } ?: false,
                        metadataLine = heroGame?.let { metaSummary(viewModel, it) } ?: "Import games or confirm the seed manifest resolves.",
                        onPlay = openGame,
                        onToggleFavorite = { viewModel.toggleFavorite(it.slug) },
                        focusRequester = focusRequester,
                    )
                }

                item {
                    Section(
                        title = "Continue Playing",
                        subtitle = "Pick up the last thing you launched without digging through the shelf.",
                        games = continuePlaying,
                        viewModel = viewModel,
                        openGame = openGame,
                    )
                }

                item {
                    Section(
                        title = "Recently Added",
                        subtitle = "New imports and fresh arrivals for the ROM host library.",
                        games = recentlyAdded,
                        viewModel = viewModel,
                        openGame = openGame,
                    )
                }

                item {
                    Section(
                        title = "Party Mode",
                        subtitle = "Instant launch targets for a quick couch session with a family or friends.",
                        games = partyModeGames,
                        viewModel = viewModel,
                        openGame = openGame,
                    )
                }

                item {
                    Section(
                        title = if (registry.games.size == 1) "1 Game" else "${registry.games.size} Games",
                        subtitle = "Full shelf with storage source, profile, and launch metadata.",
                        games = allGames,
                        viewModel = viewModel,
                        openGame = openGame,
                    )
                }
            }
        }
    }
}

@Composable
private fun HeroSection(
    game: GameDefinition?,
    isFavorite: Boolean,
    metadataLine: String,
    onPlay: (GameDefinition) -> Unit,
    onToggleFavorite: (GameDefinition) -> Unit,
    focusRequester: FocusRequester,
) {
    // With no hero game, nothing is emitted and the first shelf becomes the top of the list.
    if (game == null) return

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(
                Brush.horizontalGradient(
                    listOf(Color(0xFFE8F0FF), Color(0xFFF8FBFF)),
                ),
            )
            .border(1.dp, Color(0xFFD7E4F3), RoundedCornerShape(18.dp))
            .padding(28.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all the width left after the spacer and the fixed-size
        // large card.
        Column(
            modifier = Modifier.weight(1f),
        ) {
            Text(
                text = "Console Deck",
                color = Color(0xFF48657E),
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.height(10.dp))
            Text(
                text = game.title,
                color = Color(0xFF102131),
                fontSize = 34.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(8.dp))
            // Joins genre, session length and player count with middle dots, in that order.
            Text(
                text = "${game.genre} · ${game.sessionLength} · ${game.players}",
                color = Color(0xFF52677B),
                fontSize = 17.sp,
            )
            if (game.description.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = game.description,
                    color = Color(0xFF365066),
                    fontSize = 15.sp,
                    lineHeight = 20.sp,
                )
            }
            if (metadataLine.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = metadataLine,
                    color = Color(0xFF1C5D8C),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            Spacer(Modifier.height(16.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The Play button and the large card beside it both call onPlay with the same
                // game.
                HeroActionButton(
                    label = "Play now",
                    modifier = Modifier.focusRequester(focusRequester),
                    onClick = { onPlay(game) },
                )
                HeroActionButton(
                    label = if (isFavorite) "Unfavorite" else "Favorite",
                    onClick = { onToggleFavorite(game) },
                )
            }
            Spacer(Modifier.height(12.dp))
            Text(
                text = "${if (game.supportsRemote) "remote+gamepad" else "gamepad only"} · ${game.difficulty}",
                color = Color(0xFF48657E),
                fontSize = 14.sp,
            )
        }
        Spacer(Modifier.width(24.dp))
        // The hero game appears again as a large card, so the banner offers two play targets and
        // two favorite toggles for one game.
        GameCard(
            game = game,
            isFavorite = isFavorite,
            metadataLine = metadataLine,
            onClick = { onPlay(game) },
            onToggleFavorite = { onToggleFavorite(game) },
            large = true,
        )
    }
}

@Composable
private fun HeroActionButton(
    label: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // isFocused drives the fill, border and text colors. onFocusChanged sits before focusable in
    // the chain, so it observes that focus target.
    var isFocused by remember { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }
    TextButton(
        onClick = onClick,
        modifier = modifier
            .clip(RoundedCornerShape(999.dp))
            .background(if (isFocused) Color(0xFF0B57D0) else Color(0xFFEDF4FF))
            .border(
                width = 1.dp,
                color = if (isFocused) Color(0xFF0B57D0) else Color(0xFFD4E0F2),
                shape = RoundedCornerShape(999.dp),
            )
            .onFocusChanged { state -> isFocused = state.isFocused }
            .focusable(interactionSource = interactionSource)
            .padding(horizontal = 6.dp),
    ) {
        Text(
            text = label,
            color = if (isFocused) Color.White else Color(0xFF183B5B),
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
private fun Section(
    title: String,
    subtitle: String,
    games: List<GameDefinition>,
    viewModel: MainViewModel,
    openGame: (GameDefinition) -> Unit,
) {
    // An empty list hides the whole section, heading and subtitle included.
    if (games.isEmpty()) return

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, color = Color(0xFF102131), fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = Color(0xFF5A7288), fontSize = 14.sp)
        }

        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Keys must be unique within one LazyRow, so the same slug appearing twice in a list
            // would fail. The "section-" prefix is shared by all rows.
            items(games, key = { game -> "section-${game.slug}" }) { game ->
                GameCard(
                    game = game,
                    isFavorite = viewModel.isFavorite(game.slug),
                    metadataLine = metaSummary(viewModel, game),
                    onClick = { openGame(game) },
                    onToggleFavorite = { viewModel.toggleFavorite(game.slug) },
                    large = false,
                )
            }
        }
    }
}

@Composable
private fun GameCard(
    game: GameDefinition,
    isFavorite: Boolean,
    metadataLine: String,
    onClick: () -> Unit,
    onToggleFavorite: () -> Unit,
    large: Boolean,
) {
    // A large card is 320×210 dp and a shelf card is 270×176 dp.
    val width = if (large) 320.dp else 270.dp
    val height = if (large) 210.dp else 176.dp
    var isFocused by remember { mutableStateOf(false) }
    // Focus animates the card to 3% larger, so a 270 dp card draws about 278 dp wide. Scaling does
    // not change the layout size, so neighboring cards do not move.
    val scale by animateFloatAsState(
        targetValue = if (isFocused) 1.03f else 1f,
        label = "cardScale",
    )
    val interactionSource = remember { MutableInteractionSource() }
    // Focus and click use separate interaction sources. indication = null removes the click
    // ripple, so the border, gradient and scale are the only focus feedback.
    val clickSource = remember { MutableInteractionSource() }

    val borderColor = if (isFocused) Color(0xFF1C5D8C) else Color(0xFFD5E0EC)
    val borderWidth = if (isFocused) 2.dp else 1.dp

    // Scale comes before clip and border, so the rounded outline grows with the card. Padding
    // comes last, so it only insets the content.
    Box(
        modifier = Modifier
            .width(width)
            .height(height)
            .scale(scale)
            .clip(RoundedCornerShape(14.dp))
            .background(
                Brush.linearGradient(
                    listOf(
                        if (isFocused) Color(0xFFD4E7FF) else Color(0xFFE8F1FB),
                        Color(0xFFF8FBFF),
                    ),
                ),
            )
            .border(borderWidth, borderColor, RoundedCornerShape(14.dp))
            .onFocusChanged { state -> isFocused = state.isFocused }
            .focusable(interactionSource = interactionSource)
            .clickable(interactionSource = clickSource, indication = null, onClick = onClick)
            .padding(16.dp),
    ) {
        Column(modifier = Modifier.align(Alignment.TopStart)) {
            Text(
                text = game.title,
                color = Color(0xFF102131),
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = "${game.players} · ${game.sessionLength}",
                color = Color(0xFF496278),
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
            if (metadataLine.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = metadataLine,
                    color = Color(0xFF1C5D8C),
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }

        // The pill has its own focusable and clickable. A tap on it toggles the favorite and does
        // not run the card's onClick.
        FavoritePill(
            isFavorite = isFavorite,
            modifier = Modifier.align(Alignment.TopEnd),
            onClick = onToggleFavorite,
        )

        // Shelf cards say "gamepad" where the hero text says "gamepad only" for the same case.
        Text(
            text = "${if (game.supportsRemote) "remote+gamepad" else "gamepad"} · ${game.difficulty}",
            modifier = Modifier.align(Alignment.BottomStart),
            color = Color(0xFF496278),
            fontSize = 13.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

@Composable
private fun FavoritePill(
    isFavorite: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The background shows favorite state, while the border color shows focus.
    var isFocused by remember { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }
    val clickSource = remember { MutableInteractionSource() }
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(999.dp))
            .background(if (isFavorite) Color(0xFFFFE8A3) else Color(0xFFF1F5F9))
            .border(
                width = 1.dp,
                color = if (isFocused) Color(0xFF0B57D0) else Color(0xFFD5E0EC),
                shape = RoundedCornerShape(999.dp),
            )
            .onFocusChanged { state -> isFocused = state.isFocused }
            .focusable(interactionSource = interactionSource)
            .clickable(interactionSource = clickSource, indication = null, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
    ) {
        Text(
            text = if (isFavorite) "Favorite" else "Add favorite",
            color = Color(0xFF183B5B),
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Builds the summary from topScoreFor and metaFor, in a fixed order. Example: score 1200,
 * playCount 3, lastPlayedAt set and not favorite gives "best 1200 · played 3x · resume ready".
 * With nothing to report it returns "", which both callers hide through isNotBlank.
 */
private fun metaSummary(viewModel: MainViewModel, game: GameDefinition): String {
    val meta = viewModel.metaFor(game.slug)
    val parts = mutableListOf<String>()
    // A null or zero top score is left out.
    viewModel.topScoreFor(game.slug)?.takeIf { it > 0 }?.let { parts += "best $it" }
    if (meta.playCount > 0) parts += "played ${meta.playCount}x"
    if (meta.lastPlayedAt != null) parts += "resume ready"
    // This favorite flag is read from the metadata record, while the pills use
    // viewModel.isFavorite.
    if (meta.isFavorite) parts += "favorite"
    return parts.joinToString(" · ")
}
