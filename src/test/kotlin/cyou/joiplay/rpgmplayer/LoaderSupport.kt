/*
 * These helpers serve the Robolectric tests that drive Loader: they start it fully, pump the main
 * looper while polling a condition, catch its hand-off to Main and record its progress texts. The
 * other helpers are built on waitUntil. A ProgressTexts must exist before the Loader it should
 * watch, since it attaches only at that activity's CREATED stage.
 */
package cyou.joiplay.rpgmplayer

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import androidx.test.runner.lifecycle.ActivityLifecycleCallback
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import cyou.joiplay.rpgmplayer.activities.Loader
import cyou.joiplay.rpgmplayer.activities.Main
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Runs Loader through create, start and resume and returns it. Its work goes on after this
 * returns.
 */
fun startLoader(): Loader = Robolectric.buildActivity(Loader::class.java).setup().get()

/** Runs the main looper until [done] holds; the loader's work runs on background threads. */
fun waitUntil(timeoutMillis: Long = 15000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        // Robolectric runs posts from background threads only when the looper is idled, so idling
        // before each check lets those posts take effect.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        // After the deadline passes, done is still checked once more after a final idle; only then
        // does check throw IllegalStateException.
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** Waits until [loader] starts another activity, checks that it is Main, and returns the intent. */
fun waitForMain(loader: Activity): Intent {
    // The peek leaves the recorded intent in place. nextStartedActivity below removes it, so a
    // later call sees only activities started after this one.
    waitUntil { shadowOf(loader).peekNextStartedActivity() != null }
    return shadowOf(loader).nextStartedActivity.also {
        assertEquals(Main::class.java.name, it.component!!.className)
    }
}

/**
 * Records each text that the progress text of a Loader created from now on shows. The registry
 * holds its callbacks weakly: the test keeps this object while it records.
 */
class ProgressTexts : ActivityLifecycleCallback {
    val texts = mutableListOf<String>()

    init {
        ActivityLifecycleMonitorRegistry.getInstance().addLifecycleCallback(this)
    }

    override fun onActivityLifecycleChanged(activity: Activity, stage: Stage) {
        // At CREATED, onCreate has run, so progressText exists and the watcher is attached before
        // any later change.
        if (activity !is Loader || stage != Stage.CREATED) return
        activity.progressText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit
            // The whole text is stored after every change, so repeated and intermediate texts all
            // appear in order.
            override fun afterTextChanged(s: Editable) {
                texts.add(s.toString())
            }
        })
    }
}
