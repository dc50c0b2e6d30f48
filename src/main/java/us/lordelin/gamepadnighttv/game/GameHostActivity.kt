/*
 * Runs one web game full-screen in a WebView and turns remote and gamepad input into browser
 * events for it. onCreate reads the game's slug from the intent and takes the entry URL from the
 * intent or, failing that, the local registry. It serves bundled assets through an asset loader on
 * its default domain and loads the page. Key events become keydown/keyup KeyboardEvents, and
 * motion events become a native-state CustomEvent plus arrow-key state. The page calls back
 * through a JavaScript bridge that relies on slug, which onCreate sets before any page loads.
 */
package us.lordelin.gamepadnighttv.game

import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewClientCompat
import kotlin.math.abs
import org.json.JSONException
import us.lordelin.gamepadnighttv.data.GameLibraryStore
import us.lordelin.gamepadnighttv.data.GameRegistryRepository
import us.lordelin.gamepadnighttv.input.GamepadMotionSnapshot
import us.lordelin.gamepadnighttv.input.InputAction
import us.lordelin.gamepadnighttv.input.InputActionNormalizer

class GameHostActivity : ComponentActivity() {
    private val inputNormalizer = InputActionNormalizer()
    private lateinit var webView: WebView
    private lateinit var slug: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing slug extra throws IllegalArgumentException, so the activity fails at launch
        // rather than running without a game.
        slug = requireNotNull(intent.getStringExtra(EXTRA_GAME_SLUG))
        val libraryStore = GameLibraryStore(this)

        // Counting a play only on a fresh launch keeps recreation, such as a rotation, from
        // recording the same session twice.
        if (savedInstanceState == null) {
            libraryStore.markPlayed(slug)
        }

        // Without the extra, the game must exist in the local registry; otherwise first throws
        // NoSuchElementException.
        var entryAsset = intent.getStringExtra(EXTRA_ENTRY_ASSET) ?:
            GameRegistryRepository(this).loadLocal().games.first { it.slug == slug }.entryAsset

        val assetLoader = WebViewAssetLoader.Builder()
            .addPathHandler("/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()

        webView = WebView(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.WHITE)
            // Focusability lets the requestFocus call after loading give the page keyboard focus.
            isFocusable = true
            isFocusableInTouchMode = true
            keepScreenOn = true
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.cacheMode = WebSettings.LOAD_DEFAULT
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            overScrollMode = View.OVER_SCROLL_NEVER
            // The page sees this object as window.GamepadNightHost, and only the
            // @JavascriptInterface methods are callable.
            addJavascriptInterface(GameHostBridge(), "GamepadNightHost")
            webViewClient = object : WebViewClientCompat() {
                override fun shouldInterceptRequest(
                    view: WebView,
                    request: WebResourceRequest
                ): WebResourceResponse? {
                    // Only the asset loader's domain is served locally; returning null lets every
                    // other host load normally from the network.
                    return if (request.url.host == WebViewAssetLoader.DEFAULT_DOMAIN) {
                        assetLoader.shouldInterceptRequest(request.url)
                    } else {
                        null
                    }
                }
            }
        }

        setContentView(webView)
        // Relative entry assets are served from the bundled assets through the asset loader host.
        entryAsset = if (entryAsset.startsWith("http://") || entryAsset.startsWith("https://")) {
            entryAsset
        } else {
            ASSET_HOST + entryAsset
        }
        webView.loadUrl(entryAsset)
        webView.requestFocus()
    }

    override fun onDestroy() {
        webView.destroy()
        super.onDestroy()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Unrecognised keys get default handling, while every recognised key is consumed by
        // returning true, whatever its action.
        val action = inputNormalizer.fromKeyEvent(event) ?: return super.dispatchKeyEvent(event)
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (action) {
                // BACK on key down goes to the back dispatcher instead of the page, but its key up
                // still reaches the page as an Escape keyup.
                InputAction.BACK -> onBackPressedDispatcher.onBackPressed()
                else -> webView.evaluateJavascript(dispatchScript(action, pressed = true), null)
            }
        } else if (event.action == KeyEvent.ACTION_UP) {
            webView.evaluateJavascript(dispatchScript(action, pressed = false), null)
        }
        return true
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        val snapshot = inputNormalizer.snapshotFromMotionEvent(event)
        val stickActions = inputNormalizer.fromMotionEvent(event)
        // Axis values below 0.01 in magnitude count as idle, so small noise alone never reaches
        // the page.
        val hasNativeMotion = listOf(
            snapshot.leftX,
            snapshot.leftY,
            snapshot.rightX,
            snapshot.rightY,
            snapshot.hatX,
            snapshot.hatY
        ).any { abs(it) >= 0.01f }

        if (stickActions.isEmpty() && !hasNativeMotion) {
            return super.dispatchGenericMotionEvent(event)
        }

        // The raw state event goes out before the arrow-key script, so listeners see fresh axis
        // values first.
        webView.evaluateJavascript(dispatchGamepadStateScript(snapshot), null)

        if (stickActions.isNotEmpty()) {
            webView.evaluateJavascript(dispatchAxisScript(stickActions), null)
        }
        return true
    }

    private fun dispatchScript(action: InputAction, pressed: Boolean): String {
        val key = when (action) {
            InputAction.MOVE_UP -> "ArrowUp"
            InputAction.MOVE_DOWN -> "ArrowDown"
            InputAction.MOVE_LEFT -> "ArrowLeft"
            InputAction.MOVE_RIGHT -> "ArrowRight"
            // The when is exhaustive over InputAction, so a new action needs a key here; CONFIRM
            // and START share Enter, while BACK and PAUSE share Escape.
            InputAction.CONFIRM, InputAction.START -> "Enter"
            InputAction.BACK, InputAction.PAUSE -> "Escape"
            InputAction.PRIMARY -> "Space"
            InputAction.SECONDARY -> "KeyX"
        }
        val type = if (pressed) "keydown" else "keyup"
        return """
            (function() {
              var ev = new KeyboardEvent("${type}", {key: "${key}", code: "${key}", bubbles: true});
              window.dispatchEvent(ev);
              document.dispatchEvent(ev);
            })();
        """.trimIndent()
    }

    /**
     * Each call resends all four arrows, keydown for active ones and keyup for the rest; {MOVE_UP,
     * MOVE_RIGHT} yields keydown ArrowUp/ArrowRight and keyup ArrowDown/ArrowLeft, dispatched on
     * window only.
     */
    private fun dispatchAxisScript(actions: Set<InputAction>): String {
        val activeKeys = actions.mapNotNull { action ->
            when (action) {
                InputAction.MOVE_UP -> "ArrowUp"
                InputAction.MOVE_DOWN -> "ArrowDown"
                InputAction.MOVE_LEFT -> "ArrowLeft"
                InputAction.MOVE_RIGHT -> "ArrowRight"
                else -> null
            }
        }

        return """
            (function() {
              var active = ${activeKeys.joinToString(prefix = "[\"", separator = "\",\"", postfix = "\"]")};
              ["ArrowUp","ArrowDown","ArrowLeft","ArrowRight"].forEach(function(code) {
                var type = active.indexOf(code) >= 0 ? "keydown" : "keyup";
                var ev = new KeyboardEvent(type, {key: code, code: code, bubbles: true});
                window.dispatchEvent(ev);
              });
            })();
        """.trimIndent()
    }

    /**
     * The latest snapshot is also kept on window.__GAMEPAD_NIGHT_NATIVE__, so the page can poll it
     * as well as listen for the event.
     */
    private fun dispatchGamepadStateScript(snapshot: GamepadMotionSnapshot): String {
        return """
            (function() {
              var detail = {
                leftX: ${snapshot.leftX},
                leftY: ${snapshot.leftY},
                rightX: ${snapshot.rightX},
                rightY: ${snapshot.rightY},
                hatX: ${snapshot.hatX},
                hatY: ${snapshot.hatY},
                source: "android-native"
              };
              window.__GAMEPAD_NIGHT_NATIVE__ = detail;
              window.dispatchEvent(new CustomEvent("gamepadnightinput", { detail: detail }));
            })();
        """.trimIndent()
    }

    /**
     * Bridge calls come from the WebView on a background thread, which is why exitGame posts
     * finish to the UI thread; each call creates a new GameLibraryStore.
     */
    inner class GameHostBridge {
        @JavascriptInterface
        @Throws(JSONException::class)
        fun submitScore(score: Int, label: String?) {
            val store = GameLibraryStore(this@GameHostActivity)
            // A null label from the page is stored as an empty string.
            store.submitScore(slug, score, label.orEmpty())
        }

        @JavascriptInterface
        fun toggleFavorite(): Boolean {
            val store = GameLibraryStore(this@GameHostActivity)
            // The store's Boolean result is returned to the page as a JavaScript boolean.
            return store.toggleFavorite(slug)
        }

        @JavascriptInterface
        fun exitGame() {
            runOnUiThread { finish() }
        }
    }

    companion object {
        const val EXTRA_GAME_SLUG = "extra_game_slug"
        const val EXTRA_ENTRY_ASSET = "extra_entry_asset"

        /**
         * This is the asset loader's default domain over https, so prefixed relative entries
         * always match the interceptor's host check.
         */
        private const val ASSET_HOST = "https://appassets.androidplatform.net/"
    }
}
