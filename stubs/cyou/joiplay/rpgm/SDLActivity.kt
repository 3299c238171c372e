// Stand-in for the engine's activity (SDL with the native game player), which is not rebuilt here.
// It gives Main what the engine gives it: the layout that the game's view and the on-screen pad
// share, and the key input of the native player, which here only logs the keys under the tag SDL.
package cyou.joiplay.rpgm

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.widget.RelativeLayout

open class SDLActivity : Activity() {
    protected var mLayout: RelativeLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // SDL's own onCreate also loads native libraries and puts its surface in this layout.
        mLayout = RelativeLayout(this)
        setContentView(mLayout)
    }

    companion object {
        @JvmStatic
        fun onNativeKeyDown(keycode: Int) {
            Log.d("SDL", "onNativeKeyDown $keycode")
        }

        @JvmStatic
        fun onNativeKeyUp(keycode: Int) {
            Log.d("SDL", "onNativeKeyUp $keycode")
        }
    }
}
