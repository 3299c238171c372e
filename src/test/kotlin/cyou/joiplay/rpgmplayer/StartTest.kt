/*
 * Checks the start-up path end to end under Robolectric: the launcher intent names Loader, Loader
 * hands Main its intent, and Main puts both halves of the pad into the engine's layout. A second
 * test checks Loader's window flags and that its background bitmap is scaled to the screen.
 */
package cyou.joiplay.rpgmplayer

import android.graphics.drawable.BitmapDrawable
import android.view.ViewGroup
import android.view.WindowManager
import cyou.joiplay.rpgmplayer.activities.Loader
import cyou.joiplay.rpgmplayer.activities.Main
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherStartsLoaderWhichStartsMainWithThePad() {
        val app = RuntimeEnvironment.getApplication()
        // The !! fails if the package declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(Loader::class.java.name, launch.component!!.className)

        val loader = Robolectric.buildActivity(Loader::class.java, launch).setup().get()
        val started = waitForMain(loader)

        // Main is built from the exact intent Loader started, so whatever Loader put in that
        // intent reaches it.
        val main = Robolectric.buildActivity(Main::class.java, started).setup().get()
        // The engine's layout is the first child of the content view, and both pad layouts must be
        // its direct children.
        val engineLayout = main.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        assertSame(engineLayout, main.findViewById<ViewGroup>(R.id.arrowLay).parent)
        assertSame(engineLayout, main.findViewById<ViewGroup>(R.id.actionLay).parent)
    }

    @Test
    fun loaderIsFullScreenWithTheBackgroundScaledToFit() {
        val loader = startLoader()
        waitForMain(loader)
        // The FLAG_FULLSCREEN bit must be set in the window flags.
        assertNotEquals(0, loader.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN)

        // The 64x36 background on Robolectric's 320x470 screen: the width limits the scale to 5.
        val background = (loader.backgroundImage.drawable as BitmapDrawable).bitmap
        // 64x36 times 5 is 320x180. Scaling by height, 470 / 36, would make the bitmap wider than
        // the screen.
        assertEquals(320 to 180, background.width to background.height)
    }
}
