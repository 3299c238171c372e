/*
 * Starts the game's SDL activity in a full-screen window that keeps the screen on, then writes a
 * fresh mkxp.conf into app storage by filling placeholders in the bundled template with resource
 * values and paths. The game folder and config paths live in companion fields, exposed by static
 * getters, so they are only set once onCreate has run. An on-screen JoiPad is attached to the SDL
 * layout and sends its presses on as native SDL key events. Gamepad key events are offered to the
 * pad before normal dispatch.
 */
package cyou.joiplay.rpgmplayer.activities

import android.graphics.PixelFormat
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import cyou.joiplay.rpgm.SDLActivity
import cyou.joiplay.rpgmplayer.R
import cyou.joiplay.rpgmplayer.views.JoiPad
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader

class Main : SDLActivity() {
    var joiPad: JoiPad? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Full-Screen mode and Full-Immersive mode.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.setFormat(PixelFormat.TRANSLUCENT)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }
        // The window is set up before super.onCreate because requestWindowFeature throws once
        // content has been added.
        super.onCreate(savedInstanceState)

        // Both paths are read elsewhere through getGamePath and getConfigurationPath, and confPath
        // places the config directly in filesDir.
        assetsPath = filesDir.absolutePath + "/assets"
        confPath = filesDir.absolutePath + "/" + confName

        val smoothScaling = resources.getBoolean(R.bool.smooth_scaling)
        val vsync = resources.getBoolean(R.bool.vsync)
        val screenWidth = resources.getInteger(R.integer.screen_width)
        val screenHeight = resources.getInteger(R.integer.screen_height)
        val pathCache = resources.getBoolean(R.bool.path_cache)

        try {
            // Initialize the config file
            val configFile = File(confPath)
            // Any earlier config is removed and recreated so each launch writes from the template,
            // and deleteOnExit marks it for removal when the JVM exits.
            if (configFile.exists()) {
                configFile.delete()
            }
            configFile.createNewFile()
            configFile.deleteOnExit()
            val configFileOutputStream = FileOutputStream(configFile)
            val configTemplateStream = assets.open("mkxp.conf")
            val configTemplateReader = BufferedReader(InputStreamReader(configTemplateStream))
            while (true) {
                val line = configTemplateReader.readLine() ?: break
                // Fill in the template placeholders
                var parsedLine = line.replace("GAME_FOLDER", assetsPath)
                parsedLine = parsedLine.replace(
                    "SMOOTHSCALING_VALUE", if (smoothScaling) "true" else "false"
                )
                parsedLine = parsedLine.replace(
                    "VSYNC_VALUE", if (vsync) "true" else "false"
                )
                parsedLine = parsedLine.replace(
                    "SCREENWIDTH_VALUE", screenWidth.toString()
                )
                parsedLine = parsedLine.replace(
                    "SCREENHEIGHT_VALUE", screenHeight.toString()
                )
                parsedLine = parsedLine.replace(
                    "PATHCACHE_VALUE", if (pathCache) "true" else "false"
                )
                parsedLine = parsedLine.replace(
                    "SOUNDFONT_FILE", filesDir.absolutePath + "/assets/sf.sf2"
                )
                // Each output line ends in a single "\n" and is encoded as UTF-8 by toByteArray.
                configFileOutputStream.write((parsedLine + "\n").toByteArray())
            }
            configFileOutputStream.close()
            configTemplateReader.close()
        } catch (e: Exception) {
            // On any failure the stack trace is printed and startup continues with whatever config
            // was written so far.
            e.printStackTrace()
        }

        // The array is read by position: indices 0, 2 and 4 fill the first three Settings
        // arguments and 1, 3 and 5 the next three, so it needs at least six entries.
        val keycodes = resources.getIntArray(R.array.keycodes)
        val settings = JoiPad.Settings(
            keycodes[0],
            keycodes[2],
            keycodes[4],
            keycodes[1],
            keycodes[3],
            keycodes[5],
            resources.getInteger(R.integer.opacity)
        )

        // Pad presses reach SDL's native key handlers with the key code unchanged.
        val down: (Int) -> Unit = { SDLActivity.onNativeKeyDown(it) }
        val up: (Int) -> Unit = { SDLActivity.onNativeKeyUp(it) }

        // The pad is created only when mLayout is non-null. Otherwise joiPad stays null and
        // dispatchKeyEvent falls through to default handling.
        mLayout?.let {
            joiPad = JoiPad(this, it, down, up)
            joiPad?.applySettings(settings)
            joiPad?.init()
        }
    }

    // Game controller keys go to the on-screen pad first; what it handles is consumed there.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        joiPad?.processGamepadEvent(event) == true || super.dispatchKeyEvent(event)

    companion object {
        const val confName: String = "mkxp.conf"

        // Both stay empty strings until onCreate assigns them.
        var assetsPath: String = ""
        var confPath: String = ""

        @JvmStatic
        fun getGamePath(): String {
            return assetsPath
        }

        @JvmStatic
        fun getConfigurationPath(): String {
            return confPath
        }
    }
}
