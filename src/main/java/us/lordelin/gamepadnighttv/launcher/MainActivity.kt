package us.lordelin.gamepadnighttv.launcher

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import us.lordelin.gamepadnighttv.game.GameHostActivity

class MainActivity : ComponentActivity() {
    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            // Extra names are plain strings, so the receiving activity must read the same keys.
            LauncherScreen(viewModel = viewModel) { game ->
                startActivity(
                    Intent(this, GameHostActivity::class.java)
                        .putExtra("extra_game_slug", game.slug)
                        .putExtra("extra_entry_asset", game.entryAsset),
                )
            }
        }
    }

    /**
     * Runs on every resume, including on return from a game, so metadata is re-read each time.
     */
    override fun onResume() {
        super.onResume()
        viewModel.refreshMetadata()
    }
}
