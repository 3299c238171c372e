/*
 * Checks three things: that Loader copies the bundled game into filesDir/assets and writes
 * assets.version there; that it copies again only when the local version is lower than the bundled
 * 1; and how AssetManager.normalizePath rewrites relative paths. Every Loader run is awaited until
 * it hands off to Main, so the files are complete before they are read.
 */
package cyou.joiplay.rpgmplayer

import android.view.ContextThemeWrapper
import android.widget.TextView
import com.google.android.material.progressindicator.LinearProgressIndicator
import cyou.joiplay.rpgmplayer.core.AssetManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocalAssetsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val gameIni = File(app.filesDir, "assets/Game.ini")
    private val localVersion = File(app.filesDir, "assets/assets.version")

    @Test
    fun firstStartUnpacksTheBundledGame() {
        val progress = ProgressTexts()
        waitForMain(startLoader())

        assertEquals("[Game]\nTitle=Game\n", gameIni.readText())
        assertEquals("1", localVersion.readText().trim())
        // If the 100 percent unpacking text never showed, the failure message lists every recorded
        // text.
        assertTrue(progress.texts.toString(), app.getString(R.string.unpacking_assets, 100) in progress.texts)
    }

    @Test
    fun unpacksAgainOnlyWhenTheLocalVersionIsOlder() {
        waitForMain(startLoader())
        // The edit survives the next start because the local version 1 already equals the bundled
        // one.
        gameIni.writeText("changed")

        waitForMain(startLoader())
        assertEquals("changed", gameIni.readText())

        // Version 0 is older than the bundled 1, so the next start overwrites the edit and writes
        // 1 again.
        localVersion.writeText("0")
        waitForMain(startLoader())
        assertEquals("[Game]\nTitle=Game\n", gameIni.readText())
        assertEquals("1", localVersion.readText().trim())
    }

    @Test
    fun normalizePathResolvesSeparatorsDotsAndEmptySegments() {
        // The Material progress indicator needs a themed context to be created.
        val progress = LinearProgressIndicator(ContextThemeWrapper(app, R.style.AppTheme))
        val assetManager = AssetManager(app, progress, TextView(app))

        assertEquals("Data/Map001.rxdata", assetManager.normalizePath("Data\\Map001.rxdata"))
        assertEquals("Audio/BGM/a.ogg", assetManager.normalizePath("./Audio//BGM/./a.ogg/"))
        // A ".." removes the segment before it. At the root there is nothing to remove, so
        // "../../c.txt" resolves to just "c.txt".
        assertEquals("Graphics/b.png", assetManager.normalizePath("Data/../Graphics/b.png"))
        assertEquals("c.txt", assetManager.normalizePath("../../c.txt"))
    }
}
