/*
 * Installs and updates a game-asset tree under the app's private files folder, from XZ-compressed
 * files packed in the APK or fetched from an online asset URI. An XZ-compressed JSON AssetList
 * names each file, its relative destination path, a size and a CRC32 checksum, and a plain
 * assets.version file holds a whole number that is compared to decide whether an update is due.
 * The usual order is checkLocalUpdate then decompressAssets for APK contents, or
 * checkOnlineUpdate, getUpdateData, compareFiles and updateAssets for online ones. Progress goes
 * to the given indicator and text view, always through posts to the main thread.
 */
package cyou.joiplay.rpgmplayer.core

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.TextView
import com.google.android.material.progressindicator.LinearProgressIndicator
import cyou.joiplay.rpgmplayer.R
import cyou.joiplay.rpgmplayer.activities.Main
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.URL
import java.text.DecimalFormat
import java.util.zip.CRC32
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.tukaani.xz.XZInputStream

/**
 * Every asset is written below assetsFolder, and the version file there is written only after all
 * listed files have been written.
 */
class AssetManager(
    val context: Context,
    val progressIndicator: LinearProgressIndicator,
    val progressText: TextView
) {
    /**
     * filename names the compressed entry, path is the destination relative to assetsFolder, and
     * checksum is compared with the CRC32 of the decompressed bytes.
     */
    @Serializable
    data class Asset(
        val filename: String,
        val path: String,
        val size: Long,
        val checksum: Long
    )

    @Serializable
    data class AssetList(
        val version: String,
        val list: MutableList<Asset>
    )

    data class UpdateInfo(val version: String, val size: Long, val list: MutableList<Asset>)

    class ChecksumException : Exception()

    private val assetsFolder = context.filesDir.absolutePath + File.separator + "assets"


    /**
     * Posts to the main looper and returns at once, so the UI change may run after the caller has
     * moved on.
     */
    internal fun runOnUIThread(function: () -> Unit) {
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            function.invoke()
        }
    }

    /**
     * Both streams are closed by use, even when a read or write throws; a read returning -1 at end
     * of stream ends the loop.
     */
    private fun copyInputStream(output: OutputStream, input: InputStream) {
        val buffer = ByteArray(1024)
        input.use { inStream ->
            output.use { outStream ->
                while (true) {
                    val read = inStream.read(buffer)
                    if (read <= 0) break
                    outStream.write(buffer, 0, read)
                }
                outStream.flush()
            }
        }
    }

    private fun decompress(input: File, output: File) {
        copyInputStream(output.outputStream(), XZInputStream(FileInputStream(input)))
    }

    private fun decompress(input: InputStream, output: File) {
        copyInputStream(output.outputStream(), XZInputStream(input))
    }

    /**
     * Reads the whole file into memory before hashing it.
     */
    private fun crc32(file: File): Long {
        val crc = CRC32()
        crc.update(file.readBytes())
        return crc.value
    }

    internal fun normalizePath(path: String): String {
        // Accept Windows-style separators.
        val replacedPath = path.replace('\\', '/')
        // Drop empty and '.' segments and resolve '..' against earlier segments
        val splitPath = replacedPath.split('/')
        // A '..' with nothing before it is dropped, so "../x" gives "x", and "a\\b/../c/./d" gives
        // a, c and d joined with File.separator.
        val result = mutableListOf<String>()
        for (dir in splitPath) {
            if (dir.isEmpty()) continue
            if (dir == ".") continue
            if (dir == "..") {
                if (result.isNotEmpty()) {
                    result.removeLast()
                }
                continue
            }
            result.add(dir)
        }
        return result.joinToString(File.separator)
    }

    /**
     * If a checksum fails, ChecksumException leaves this method with the rest of the assets
     * unwritten and the version file unchanged.
     */
    suspend fun decompressAssets() {
        runOnUIThread {
            progressIndicator.isIndeterminate = false
            progressIndicator.max = 100
            progressIndicator.progress = 0
            progressText.text = context.resources.getString(R.string.unpacking_assets, 0)
        }

        val jsonstream = XZInputStream(context.assets.open("assets/assets.list"))
        val assetList: AssetList = Json.decodeFromString(jsonstream.bufferedReader().use { it.readText() })

        val count = assetList.list.size
        var number = 0


        for (asset in assetList.list) {
            val destinationFile = File(assetsFolder + File.separator + normalizePath(asset.path))
            // Each asset is decompressed to a temporary file first, so a file that fails its
            // checksum never replaces the destination.
            val tempFile = File.createTempFile("joi", ".tmp")
            destinationFile.parentFile.mkdirs()

            val stream = context.assets.open("assets/${asset.filename}")
            decompress(stream, tempFile)

            if (crc32(tempFile) != asset.checksum) {
                throw ChecksumException()
            }

            tempFile.copyTo(destinationFile, overwrite = true)
            tempFile.delete()

            number += 1

            // With 3 assets, the first one gives 1 / 3 * 100 = 33.3, which rounds to 33.
            val progress = (number / count.toFloat() * 100).roundToInt()

            runOnUIThread {
                progressIndicator.progress = progress
                progressText.text = context.getString(R.string.unpacking_assets, progress)
            }
        }

        Log.d("RPGPlayer", "New local version is " + assetList.version)

        // Written last, so an earlier failure leaves the old version in place and the next
        // checkLocalUpdate reports an update again.
        val localVersionFile = File(assetsFolder + File.separator + "assets.version")
        localVersionFile.writeText(assetList.version)
    }

    /**
     * Reads the whole response into memory and gives it back as a byte stream.
     */
    internal fun getFromOnlineAssets(path: String): InputStream {
        return URL("${context.resources.getString(R.string.asset_uri)}/$path").readBytes()
            .inputStream()
    }

    /**
     * Any failure, such as no network or a version that is not a number, gives false, so no update
     * is offered.
     */
    fun checkOnlineUpdate(): Boolean {
        try {
            val onlineVersionText =
                getFromOnlineAssets("assets.version").reader()
                    .readText()
            val localVersionFile = File(assetsFolder + File.separator + "assets.version")

            // Without a local version file, any online version above 0 counts as newer.
            val localVersion: Long =
                if (localVersionFile.exists()) {
                    localVersionFile.readText().trim().toLong()
                } else 0

            Log.d(
                "RPGPlayer",
                "Local version = $localVersion Online version = $onlineVersionText"
            )
            return onlineVersionText.trim().toLong() > localVersion
        } catch (e: Exception) {
            Log.d("RPGPlayer", "Error: ${e.message}\n${Log.getStackTraceString(e)}")
            return false
        }
    }

    /**
     * A missing local version file gives true, so a first run always unpacks the APK assets; any
     * other failure gives false.
     */
    suspend fun checkLocalUpdate(): Boolean {
        try {
            val localVersionFile = File(assetsFolder + File.separator + "assets.version")
            val apkVersionFile = context.assets.open("assets/assets.version")

            if (!localVersionFile.exists()) {
                Log.d("RPGPlayer", "Local version file isn't found.")
                apkVersionFile.close()
                return true
            }

            val localVersionText = localVersionFile.readText()
            val apkVersionText = apkVersionFile.reader().use { it.readText() }

            Log.d("RPGPlayer", "Local version = $localVersionText, Apk version = $apkVersionText")
            return apkVersionText.trim().toLong() > localVersionText.trim().toLong()
        } catch (e: Exception) {
            Log.d("RPGPlayer", "Error: ${e.message}\n${Log.getStackTraceString(e)}")
            return false
        }
    }

    /**
     * Returns null on any network, decompression or JSON error.
     */
    fun getUpdateData(): AssetList? {
        return try {
            val jsonstream = XZInputStream(getFromOnlineAssets("assets.list"))
            Json.decodeFromString<AssetList>(jsonstream.bufferedReader().readText())
        } catch (e: Exception) {
            null
        }
    }


    /**
     * True when the file is missing or its CRC32 differs from the listed checksum.
     */
    private fun checkFileForUpdate(file: File, checksum: Long): Boolean {
        return !file.exists() || crc32(file) != checksum
    }

    /**
     * size sums the listed size of only the selected assets, for example two stale files of 100
     * and 50 give 150.
     */
    fun compareFiles(onlineAssetList: AssetList): UpdateInfo {
        val updateList = mutableListOf<Asset>()
        var updateSize = 0L

        for (asset in onlineAssetList.list) {
            val file = File(assetsFolder + File.separator + normalizePath(asset.path))
            val needsUpdate = checkFileForUpdate(file, asset.checksum)

            if (needsUpdate) {
                updateList.add(asset)
                updateSize += asset.size
            }
        }

        return UpdateInfo(
            version = onlineAssetList.version,
            size = updateSize,
            list = updateList
        )
    }

    /**
     * The parameters shadow the class properties, so the UI updates and the activity start use the
     * values passed here; it returns true as soon as the work is launched, before any file is
     * written.
     */
    fun updateAssets(
        context: Context,
        updateInfo: UpdateInfo,
        progressIndicator: LinearProgressIndicator,
        progressText: TextView
    ): Boolean {
        val count = updateInfo.list.size
        progressIndicator.visibility = View.INVISIBLE
        progressIndicator.isIndeterminate = false
        // The maximum is the file count, so progress moves by one for each finished file.
        progressIndicator.max = count
        progressIndicator.progress = 0
        progressIndicator.visibility = View.VISIBLE

        // The empty handler takes the exception, which would otherwise end the app; the completion
        // handler below logs and shows it.
        CoroutineScope(Dispatchers.IO).launch(CoroutineExceptionHandler { _, _ -> }) {
            for ((index, asset) in updateInfo.list.withIndex()) {
                runOnUIThread {
                    progressText.text =
                        context.getString(R.string.updating_files, index + 1, count)
                }

                val destinationFile = File(assetsFolder + File.separator + normalizePath(asset.path))
                val tempFile = File.createTempFile("joi", ".tmp")

                val stream = getFromOnlineAssets(asset.filename)
                decompress(stream, tempFile)
                tempFile.copyTo(destinationFile, overwrite = true)
                tempFile.delete()

                runOnUIThread {
                    progressIndicator.progress = index + 1
                }
            }

            // All files have been updated so update the version file.
            val versionFile = File(assetsFolder + File.separator + "assets.version")
            versionFile.writeText(updateInfo.version)
        }.invokeOnCompletion { error ->
            if (error != null) {
                Log.d(
                    "RPGPlayer",
                    "Error: ${error.message}\n${Log.getStackTraceString(error)}"
                )
                runOnUIThread {
                    progressIndicator.visibility = View.GONE
                    progressText.text = context.getString(R.string.could_not_update_the_file)
                }
            } else {
                runOnUIThread {
                    progressIndicator.visibility = View.GONE
                    progressText.text = context.getString(R.string.starting_game)
                }
                // Holds the completion thread for three seconds with the starting-game text
                // showing, then opens Main.
                Thread.sleep(3000)
                val mainIntent = Intent(context, Main::class.java)
                context.startActivity(mainIntent)
            }
        }

        return true
    }

    companion object {
        // Formats a byte count with a 1024-based unit.
        fun Long.toSize(): String {
            if (this <= 0L) return "0"
            val units = arrayOf("B", "kB", "MB", "GB", "TB")
            val digitGroups: Int = (Math.log10(this.toDouble()) / Math.log10(1024.0)).toInt()
            val decimalFormat = DecimalFormat("#,##0.#")
            return decimalFormat.format(this / 1024.0.pow(digitGroups)) + " " + units[digitGroups]
        }
    }
}
