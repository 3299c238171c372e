/*
 * Replaces KeyEvent's native key-name lookup in tests that list this shadow in @Config, by
 * scanning KeyEvent's public fields with reflection.
 */
package cyou.joiplay.rpgmplayer

import android.view.KeyEvent
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowKeyEvent

/**
 * Robolectric leaves KeyEvent's native key names out, so keyCodeToString gives only the number;
 * this gives the names that Android gives, from KeyEvent's KEYCODE_ constants.
 */
@Implements(KeyEvent::class)
class KeyNamesShadow : ShadowKeyEvent() {
    companion object {
        /**
         * Robolectric calls this static method in place of KeyEvent's native one. A code with no
         * constant gives null, and when two constants share a value, the first field in reflection
         * order wins.
         */
        @JvmStatic
        @Implementation
        fun nativeKeyCodeToString(keyCode: Int): String? = KeyEvent::class.java.fields
            .firstOrNull { it.name.startsWith("KEYCODE_") && it.getInt(null) == keyCode }
            ?.name?.removePrefix("KEYCODE_")
    }
}
