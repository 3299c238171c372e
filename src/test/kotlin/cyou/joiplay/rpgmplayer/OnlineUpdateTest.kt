/*
 * Tests Loader's online update against a local HTTP server bound to the host and port of
 * asset_uri, which serves files from a temp folder by the last segment of the request path.
 * publish sets up what the server offers: assets.version as plain text, each file packed with xz,
 * and an xz-packed JSON AssetList giving each file's path, size and CRC32. Each test starts Loader
 * and follows it through the update dialog, the download and the hand-off to Main, or into a
 * failure text. A default uncaught-exception handler is swapped in per test, so errors on
 * background threads are recorded, and stopServer restores the saved one.
 */
package cyou.joiplay.rpgmplayer

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.sun.net.httpserver.HttpServer
import cyou.joiplay.rpgmplayer.activities.Loader
import cyou.joiplay.rpgmplayer.core.AssetManager
import cyou.joiplay.rpgmplayer.core.AssetManager.Companion.toSize
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.nio.file.Files
import java.util.zip.CRC32
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.tukaani.xz.LZMA2Options
import org.tukaani.xz.XZOutputStream

@RunWith(RobolectricTestRunner::class)
class OnlineUpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    private val local = File(app.filesDir, "assets")
    /**
     * A fresh folder is made for each test instance, and stopServer deletes it.
     */
    private val served = Files.createTempDirectory("update-server").toFile()
    private var server: HttpServer? = null
    /**
     * The handler is saved before init replaces it, because fields initialise in order and init
     * comes after this one.
     */
    private val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()

    /** An exception that reaches a thread's handler: on Android it ends the app. */
    @Volatile private var uncaught: Throwable? = null

    init {
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught = e }
    }

    /** Serves the folder [served] at the host and port of asset_uri. */
    private fun startServer() {
        val uri = URI(app.getString(R.string.asset_uri))
        // A backlog of 0 lets the system choose its default.
        server = HttpServer.create(InetSocketAddress(uri.host, uri.port), 0).apply {
            createContext("/") { exchange ->
                val file = File(served, exchange.requestURI.path.substringAfterLast('/'))
                // Only the name after the last slash is looked up, so all served files sit flat in
                // one folder. Anything else gets 404 with no body, which is what the -1 means.
                if (file.isFile) {
                    exchange.sendResponseHeaders(200, file.length())
                    exchange.responseBody.use { it.write(file.readBytes()) }
                } else {
                    exchange.sendResponseHeaders(404, -1)
                }
                exchange.close()
            }
            start()
        }
    }

    @After
    fun stopServer() {
        // A delay of 0 stops the server at once. server is null when a test never started one.
        server?.stop(0)
        served.deleteRecursively()
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler)
    }

    private fun xz(bytes: ByteArray, file: File) =
        XZOutputStream(file.outputStream(), LZMA2Options()).use { it.write(bytes) }

    /** Publishes [version] with a list of [files] (path to content), each packed but those in [unserved]. */
    private fun publish(version: String, files: Map<String, String> = emptyMap(), unserved: Set<String> = emptySet()) {
        File(served, "assets.version").writeText(version)
        // A file's served name is the part after its last backslash plus .xz, so Data\New.txt is
        // fetched as New.txt.xz while its listed path keeps the folder.
        val list = files.map { (path, content) ->
            val name = path.substringAfterLast('\\') + ".xz"
            // Unserved files still appear in the list with their size and checksum, but they get
            // no .xz, so requests for them return 404.
            if (path !in unserved) xz(content.toByteArray(), File(served, name))
            // The checksum covers the unpacked bytes, not the .xz file.
            val checksum = CRC32().apply { update(content.toByteArray()) }.value
            AssetManager.Asset(name, path, content.length.toLong(), checksum)
        }
        xz(Json.encodeToString(AssetManager.AssetList(version, list.toMutableList())).toByteArray(), File(served, "assets.list"))
    }

    private fun waitForDialog(): AlertDialog {
        // Loader shows the dialog on the main looper, which waitUntil keeps idling.
        waitUntil { ShadowDialog.getLatestDialog() != null }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun waitForText(loader: Loader, id: Int) =
        waitUntil { loader.progressText.text == app.getString(id) }

    @Test
    fun newerVersionOffersChangedFilesAndYesDownloadsThem() {
        local.mkdirs()
        File(local, "Old.txt").writeText("old")
        startServer()
        // Game.ini matches the copy Loader unpacks, so it must be skipped. If it were fetched, its
        // missing .xz would fail the test.
        publish(
            "2",
            mapOf("Game.ini" to "[Game]\nTitle=Game\n", "Old.txt" to "changed text", "Data\\New.txt" to "a new file"),
            unserved = setOf("Game.ini"),
        )
        val loader = startLoader()

        val dialog = waitForDialog()
        // The 22 B is the sum of the two changed files: 12 characters of "changed text" plus 10 of
        // "a new file". The unchanged Game.ini is not counted.
        assertEquals(app.getString(R.string.update_info, "22 B"), dialog.findViewById<TextView>(android.R.id.message)!!.text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        waitForMain(loader)
        waitForText(loader, R.string.starting_game)
        assertEquals("changed text", File(local, "Old.txt").readText())
        // The backslash path in the list ends up as a subfolder on disk.
        assertEquals("a new file", File(local, "Data/New.txt").readText())
        // The version file is read back without trim, so it must hold exactly the served "2".
        assertEquals("2", File(local, "assets.version").readText())
    }

    @Test
    fun noStartsTheGameWithoutDownloading() {
        startServer()
        publish("2", mapOf("New.txt" to "a new file"))
        val loader = startLoader()

        waitForDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()

        waitForMain(loader)
        assertFalse(File(local, "New.txt").exists())
        // Declining keeps the bundled version 1.
        assertEquals("1", File(local, "assets.version").readText().trim())
    }

    @Test
    fun noServerOrNoNewerVersionStartsTheGameWithoutAsking() {
        // The first start has no server to reach, so the update check fails quietly and Main still
        // starts.
        waitForMain(startLoader())
        startServer()
        // The published version equals the local 1, so no dialog is offered.
        publish("1")
        waitForMain(startLoader())
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun missingFileListFailsTheUpdate() {
        startServer()
        publish("2")
        // The version is newer but its list is gone, so the update fails before any dialog
        // appears.
        File(served, "assets.list").delete()
        val loader = startLoader()

        waitForText(loader, R.string.update_failed)
        // Main is not started, and no exception reached a thread's handler.
        assertNull(shadowOf(loader).nextStartedActivity)
        assertNull(uncaught)
    }

    @Test
    fun missingFileOnTheServerFailsItsDownload() {
        startServer()
        publish("2", mapOf("New.txt" to "a new file"), unserved = setOf("New.txt"))
        val loader = startLoader()

        waitForDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        waitForText(loader, R.string.could_not_update_the_file)
        assertNull(shadowOf(loader).nextStartedActivity)
        assertNull(uncaught)
    }

    @Test
    fun toSizeUses1024BasedUnits() {
        // Zero has no unit and values under 1024 stay in bytes; 1536 / 1024 gives 1.5 kB, and
        // larger units show one decimal where needed.
        assertEquals("0", 0L.toSize())
        assertEquals("1,023 B", 1023L.toSize())
        assertEquals("1.5 kB", 1536L.toSize())
        assertEquals("1 MB", 1048576L.toSize())
        assertEquals("2.3 GB", (2.3 * 1073741824).toLong().toSize())
    }
}
