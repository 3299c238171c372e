/*
 * Drives Main under Robolectric with the SDL stub, whose native key calls only write log lines
 * under the tag SDL, so the keys that reach the engine are read back from ShadowLog. The tests
 * cover the engine config written from the template, the on-screen arrow pad and action buttons,
 * pausing the pad, and gamepad keys routed through it. KeyNamesShadow is listed so that button
 * labels come out as key names rather than numbers.
 */
package cyou.joiplay.rpgmplayer

import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import cyou.joiplay.rpgmplayer.activities.Main
import cyou.joiplay.rpgmplayer.views.TextDrawable
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [KeyNamesShadow::class])
class MainTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own Main.
     */
    private val main = Robolectric.buildActivity(Main::class.java).setup().get()

    /** The keys that reached the engine since the last call. */
    private fun engineKeys(): List<String> =
        ShadowLog.getLogsForTag("SDL").map { it.msg }.also { ShadowLog.clear() }

    /**
     * The event goes straight to the view, without hit testing from the window, so x and y are in
     * the view's own coordinates.
     */
    private fun touch(view: View, action: Int, x: Float = 0f, y: Float = 0f) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))
    }

    /**
     * The key goes through the activity so that Main's own key handling runs. The source defaults
     * to gamepad, and the last test changes it.
     */
    private fun key(action: Int, code: Int, source: Int = InputDevice.SOURCE_GAMEPAD) =
        main.dispatchKeyEvent(KeyEvent(action, code).apply { this.source = source })

    @Test
    fun writesTheEngineConfigFromTheTemplate() {
        val files = main.filesDir.absolutePath
        // The game path is the same folder that Loader unpacks into.
        assertEquals("$files/assets", Main.getGamePath())
        // Comment lines of the written file are dropped, so only the key=value lines and their
        // order are compared.
        assertEquals(
            listOf(
                "gameFolder=$files/assets",
                "smoothScaling=false",
                "vsync=true",
                "defScreenW=640",
                "defScreenH=480",
                "pathCache=true",
                "midi.soundFont=$files/assets/sf.sf2",
            ),
            File(Main.getConfigurationPath()).readLines().filterNot { it.startsWith("#") },
        )
    }

    @Test
    fun arrowPadPressesAndReleasesItsDirections() {
        val pad = main.findViewById<View>(R.id.arrowLay)
        // Touching the top middle presses up (19). Sliding to the right edge at mid height
        // releases up before pressing right (22), so two directions are never held at once.
        touch(pad, MotionEvent.ACTION_DOWN, pad.width / 2f, 0f)
        assertEquals(listOf("onNativeKeyDown 19"), engineKeys())

        touch(pad, MotionEvent.ACTION_MOVE, pad.width.toFloat(), pad.height / 2f)
        assertEquals(listOf("onNativeKeyUp 19", "onNativeKeyDown 22"), engineKeys())

        touch(pad, MotionEvent.ACTION_UP)
        assertEquals(listOf("onNativeKeyUp 22"), engineKeys())
        // A second release with nothing held sends nothing.
        touch(pad, MotionEvent.ACTION_UP)
        assertEquals(emptyList<String>(), engineKeys())
    }

    @Test
    fun buttonsSendTheirKeysWithTheirNamesUnlessPaused() {
        val buttons = listOf(R.id.xButton, R.id.aButton, R.id.yButton, R.id.bButton, R.id.zButton, R.id.cButton)
        // The expected labels come from KeyEvent names. The codes sent are read from the keycodes
        // array, in the same order as the buttons.
        val names = listOf("ENTER", "ESCAPE", "SHIFT_LEFT", "CTRL_LEFT", "Q", "R")
        val keys = main.resources.getIntArray(R.array.keycodes)
        for ((index, id) in buttons.withIndex()) {
            val button = main.findViewById<ImageButton>(id)
            assertEquals(names[index], (button.drawable as TextDrawable).text)
            touch(button, MotionEvent.ACTION_DOWN)
            touch(button, MotionEvent.ACTION_UP)
            assertEquals(listOf("onNativeKeyDown ${keys[index]}", "onNativeKeyUp ${keys[index]}"), engineKeys())
        }

        // While paused, neither the buttons nor the arrow pad reach the engine.
        main.joiPad!!.setPause(true)
        touch(main.findViewById(R.id.aButton), MotionEvent.ACTION_DOWN)
        touch(main.findViewById(R.id.arrowLay), MotionEvent.ACTION_DOWN)
        assertEquals(emptyList<String>(), engineKeys())
    }

    @Test
    fun controllerKeysReachTheEngineThroughThePad() {
        // A and SELECT send the same engine code, as do X and START. The D-pad codes pass through
        // unchanged.
        val sent = mapOf(
            KeyEvent.KEYCODE_BUTTON_A to 111, KeyEvent.KEYCODE_BUTTON_B to 113, KeyEvent.KEYCODE_BUTTON_R1 to 46,
            KeyEvent.KEYCODE_BUTTON_X to 66, KeyEvent.KEYCODE_BUTTON_Y to 59, KeyEvent.KEYCODE_BUTTON_L1 to 45,
            KeyEvent.KEYCODE_BUTTON_START to 66, KeyEvent.KEYCODE_BUTTON_SELECT to 111,
            KeyEvent.KEYCODE_DPAD_UP to 19, KeyEvent.KEYCODE_DPAD_DOWN to 20,
            KeyEvent.KEYCODE_DPAD_LEFT to 21, KeyEvent.KEYCODE_DPAD_RIGHT to 22,
        )
        for ((code, engineKey) in sent) {
            assertTrue(key(KeyEvent.ACTION_DOWN, code))
            assertTrue(key(KeyEvent.ACTION_UP, code))
            assertEquals(listOf("onNativeKeyDown $engineKey", "onNativeKeyUp $engineKey"), engineKeys())
        }

        // A key from an unknown source is not consumed: dispatchKeyEvent returns false and nothing
        // is logged.
        assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_UNKNOWN))
        assertEquals(emptyList<String>(), engineKeys())
    }
}
