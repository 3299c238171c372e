/*
 * Shows an on-screen pad, an arrow area plus six action buttons, inside a given parent view. It
 * turns touches on them, and key presses from physical game controllers, into calls to the
 * onKeyDown and onKeyUp callbacks with Android key codes. init inflates the layout and wires the
 * listeners, so it must run before processGamepadEvent reads the button fields. applySettings
 * should come before init, because button labels and opacity are fixed during init while the
 * handlers read the current settings at each event. The arrow area turns the touch angle around
 * its centre into a direction, keeps it in a shared field, and releases the old keys before
 * pressing the new ones; setPause gates only the touch listeners.
 */
package cyou.joiplay.rpgmplayer.views

import android.app.Activity
import android.content.Context
import android.view.InputDevice
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import cyou.joiplay.rpgmplayer.R
import kotlin.math.atan2
import kotlin.math.roundToInt

/**
 * The activity supplies the inflater, resources and animations; parentView receives the inflated
 * layout and is the root searched for every pad view.
 */
class JoiPad(
    val activity: Activity,
    val parentView: ViewGroup,
    val onKeyDown: (keyCode: Int) -> Unit,
    val onKeyUp: (keyCode: Int) -> Unit,
) {
    /**
     * Action button views, assigned in init; reading them before init throws because they are
     * lateinit.
     */
    lateinit var xBtn: ImageButton
    lateinit var yBtn: ImageButton
    lateinit var zBtn: ImageButton
    lateinit var aBtn: ImageButton
    lateinit var bBtn: ImageButton
    lateinit var cBtn: ImageButton

    /**
     * Default mapping used until applySettings replaces it: X sends Enter, Y left Shift, Z Q, A
     * Escape, B left Ctrl, C R. An opacity of 40 gives changeOpacity a background alpha of 90.
     */
    private var settings: Settings = Settings(
        xKey = KeyEvent.KEYCODE_ENTER,
        yKey = KeyEvent.KEYCODE_SHIFT_LEFT,
        zKey = KeyEvent.KEYCODE_Q,
        aKey = KeyEvent.KEYCODE_ESCAPE,
        bKey = KeyEvent.KEYCODE_CTRL_LEFT,
        cKey = KeyEvent.KEYCODE_R,
        opacity = 40,
    )

    /**
     * Key codes each button sends, as Android KeyEvent codes, plus the opacity value passed to
     * changeOpacity.
     */
    data class Settings(
        val xKey: Int,
        val yKey: Int,
        val zKey: Int,
        val aKey: Int,
        val bKey: Int,
        val cKey: Int,
        val opacity: Int,
    )

    /**
     * Replaces the whole mapping. Handlers read settings at each event, so new key codes take
     * effect at once. Button labels and opacity are set only inside init, so calling this after
     * init leaves them showing the old values.
     */
    fun applySettings(settings: Settings) {
        this.settings = settings
    }

    fun init() {
        // Inflating with parentView as root attaches the layout to it, which is why every
        // following lookup searches parentView.
        val layoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        layoutInflater.inflate(R.layout.gamepad_layout, parentView)

        val arrowPad = parentView.findViewById<RelativeLayout>(R.id.arrowLay)
        val actionPad = parentView.findViewById<RelativeLayout>(R.id.actionLay)

        xBtn = parentView.findViewById<ImageButton>(R.id.xButton)
        yBtn = parentView.findViewById<ImageButton>(R.id.yButton)
        zBtn = parentView.findViewById<ImageButton>(R.id.zButton)
        aBtn = parentView.findViewById<ImageButton>(R.id.aButton)
        bBtn = parentView.findViewById<ImageButton>(R.id.bButton)
        cBtn = parentView.findViewById<ImageButton>(R.id.cButton)

        // Opacity is applied once here, from the settings current at init.
        changeOpacity(arrowPad, settings.opacity)
        changeOpacity(actionPad, settings.opacity)

        arrowPad.setOnTouchListener { view: View, event: MotionEvent ->
            if (paused) return@setOnTouchListener false
            // Moves the arrow pad to the top of its parent's drawing order on every event that
            // gets past the pause check.
            arrowPad.bringToFront()
            arrowPad.invalidate()

            // Centre of the pad in its own coordinates; event.x and event.y are relative to the
            // same view, so the offset from here gives the thumb's angle.
            val initX = view.width / 2f
            val initY = view.height / 2f
            // posX and posY start at the centre on every event and are overwritten only by the
            // press and move branch.
            posX = view.width / 2f
            posY = view.height / 2f

            when (event.action) {
                // DOWN, POINTER_DOWN and MOVE all recompute the direction from the current touch,
                // so sliding the thumb switches keys without lifting it.
                MotionEvent.ACTION_DOWN,
                MotionEvent.ACTION_POINTER_DOWN,
                MotionEvent.ACTION_MOVE,
                -> {

                    posX = event.x
                    posY = event.y
                    // Example on a 100x100 pad: touch (80,20) gives ax -30, ay 30, atan2 135
                    // degrees, UP; touch (90,50) gives 180 degrees, RIGHT.
                    newDirection = getDirection(initX, posX, initY, posY)

                    // After a release, direction is UNKNOWN, and getDirection only yields the four
                    // directions. So a fresh ACTION_DOWN always gets past this check and the
                    // listener returns true, which keeps the rest of the gesture coming to this
                    // listener.
                    if (newDirection == direction) return@setOnTouchListener false // We haven't changed the key

                    // Key up for previous direction
                    when (direction) {
                        // Diagonals map to two arrow keys, released together.
                        Direction.UP_LEFT -> {
                            onKeyUp(KeyEvent.KEYCODE_DPAD_UP)
                            onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT)
                        }

                        Direction.UP -> onKeyUp(KeyEvent.KEYCODE_DPAD_UP)

                        Direction.UP_RIGHT -> {
                            onKeyUp(KeyEvent.KEYCODE_DPAD_UP)
                            onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT)
                        }

                        Direction.RIGHT -> onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT)

                        Direction.DOWN_RIGHT -> {
                            onKeyUp(KeyEvent.KEYCODE_DPAD_DOWN)
                            onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT)
                        }

                        Direction.DOWN -> onKeyUp(KeyEvent.KEYCODE_DPAD_DOWN)

                        Direction.DOWN_LEFT -> {
                            onKeyUp(KeyEvent.KEYCODE_DPAD_DOWN)
                            onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT)
                        }

                        Direction.LEFT -> onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT)
                        else -> Unit
                    }

                    // direction must change between the two whens: the first releases by the old
                    // value, the second presses by the new one.
                    direction = newDirection

                    // Key down for current direction
                    when (direction) {
                        // Diagonals press both component arrow keys, mirroring the release branch
                        // above.
                        Direction.UP_LEFT -> {
                            onKeyDown(KeyEvent.KEYCODE_DPAD_UP)
                            onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT)
                        }

                        Direction.UP -> onKeyDown(KeyEvent.KEYCODE_DPAD_UP)

                        Direction.UP_RIGHT -> {
                            onKeyDown(KeyEvent.KEYCODE_DPAD_UP)
                            onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT)
                        }

                        Direction.RIGHT -> onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT)

                        Direction.DOWN_RIGHT -> {
                            onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN)
                            onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT)
                        }

                        Direction.DOWN -> onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN)

                        Direction.DOWN_LEFT -> {
                            onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN)
                            onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT)
                        }

                        Direction.LEFT -> onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT)
                        else -> Unit
                    }
                }

                // End of the gesture: release whatever is held, whatever the last direction was.
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_POINTER_UP,
                MotionEvent.ACTION_OUTSIDE,
                MotionEvent.ACTION_CANCEL,
                -> {

                    // Puts the stored position back at the pad centre.
                    posX = arrowPad.width / 2f
                    posY = arrowPad.height / 2f

                    // Key up for previous direction
                    when (direction) {
                        Direction.UP_LEFT -> {
                            onKeyUp(KeyEvent.KEYCODE_DPAD_UP)
                            onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT)
                        }

                        Direction.UP -> onKeyUp(KeyEvent.KEYCODE_DPAD_UP)

                        Direction.UP_RIGHT -> {
                            onKeyUp(KeyEvent.KEYCODE_DPAD_UP)
                            onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT)
                        }

                        Direction.RIGHT -> onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT)

                        Direction.DOWN_RIGHT -> {
                            onKeyUp(KeyEvent.KEYCODE_DPAD_DOWN)
                            onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT)
                        }

                        Direction.DOWN -> onKeyUp(KeyEvent.KEYCODE_DPAD_DOWN)

                        Direction.DOWN_LEFT -> {
                            onKeyUp(KeyEvent.KEYCODE_DPAD_DOWN)
                            onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT)
                        }

                        Direction.LEFT -> onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT)
                        else -> Unit
                    }

                    // UNKNOWN makes the next ACTION_DOWN count as a change, so keys are pressed
                    // again even if the thumb lands in the same direction as before.
                    direction = Direction.UNKNOWN
                }
            }

            // Action types not listed above skip both branches and still return true.
            true
        }

        // The label is the key name without its prefix; KEYCODE_ESCAPE becomes ESCAPE. It is built
        // once from the settings current at init.
        aBtn.setImageDrawable(
            TextDrawable(
                activity.resources,
                KeyEvent.keyCodeToString(settings.aKey).removePrefix("KEYCODE_")
            )
        )
        // Press and release follow the finger directly. MOVE and other actions send no key but
        // still replay the touch animation, since animateBtnTouchOnce runs for every event past
        // the pause check. Returning false lets the button's own touch handling run after this
        // listener.
        aBtn.setOnTouchListener { view, motionEvent ->
            if (paused) return@setOnTouchListener false

            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> onKeyDown(settings.aKey)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onKeyUp(settings.aKey)
            }
            animateBtnTouchOnce(aBtn, activity)
            false
        }

        // Same pattern as the A button, using bKey.
        bBtn.setImageDrawable(
            TextDrawable(
                activity.resources,
                KeyEvent.keyCodeToString(settings.bKey).removePrefix("KEYCODE_")
            )
        )
        bBtn.setOnTouchListener { view, motionEvent ->
            if (paused) return@setOnTouchListener false

            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> onKeyDown(settings.bKey)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onKeyUp(settings.bKey)
            }
            animateBtnTouchOnce(bBtn, activity)
            false
        }

        // Same pattern as the A button, using cKey.
        cBtn.setImageDrawable(
            TextDrawable(
                activity.resources,
                KeyEvent.keyCodeToString(settings.cKey).removePrefix("KEYCODE_")
            )
        )
        cBtn.setOnTouchListener { view, motionEvent ->
            if (paused) return@setOnTouchListener false

            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> onKeyDown(settings.cKey)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onKeyUp(settings.cKey)
            }
            animateBtnTouchOnce(cBtn, activity)
            false
        }

        // Same pattern as the A button, using xKey.
        xBtn.setImageDrawable(
            TextDrawable(
                activity.resources,
                KeyEvent.keyCodeToString(settings.xKey).removePrefix("KEYCODE_")
            )
        )
        xBtn.setOnTouchListener { view, motionEvent ->
            if (paused) return@setOnTouchListener false

            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> onKeyDown(settings.xKey)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onKeyUp(settings.xKey)
            }
            animateBtnTouchOnce(xBtn, activity)
            false
        }

        // Same pattern as the A button, using yKey.
        yBtn.setImageDrawable(
            TextDrawable(
                activity.resources,
                KeyEvent.keyCodeToString(settings.yKey).removePrefix("KEYCODE_")
            )
        )
        yBtn.setOnTouchListener { view, motionEvent ->
            if (paused) return@setOnTouchListener false

            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> onKeyDown(settings.yKey)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onKeyUp(settings.yKey)
            }
            animateBtnTouchOnce(yBtn, activity)
            false
        }

        // Same pattern as the A button, using zKey.
        zBtn.setImageDrawable(
            TextDrawable(
                activity.resources,
                KeyEvent.keyCodeToString(settings.zKey).removePrefix("KEYCODE_")
            )
        )
        zBtn.setOnTouchListener { view, motionEvent ->
            if (paused) return@setOnTouchListener false

            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> onKeyDown(settings.zKey)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onKeyUp(settings.zKey)
            }
            animateBtnTouchOnce(zBtn, activity)
            false
        }
    }

    // Handle key events from game controllers
    fun processGamepadEvent(keyEvent: KeyEvent): Boolean {
        if (keyEvent.source == InputDevice.SOURCE_UNKNOWN) {
            // Events without an input source are not handled here
            return false
        }
        // Face and shoulder buttons go to the configured keys: A to aKey, B to bKey, R1 to cKey, X
        // to xKey, Y to yKey, L1 to zKey. Start and Select send fixed Enter and Escape. Any listed
        // key code returns true whatever its action, so the caller treats it as consumed; unlisted
        // codes fall through to false. paused is not checked here.
        when (keyEvent.keyCode) {
            // gamepad buttons
            KeyEvent.KEYCODE_BUTTON_A -> {
                when (keyEvent.action) {
                    KeyEvent.ACTION_DOWN -> {
                        onKeyDown(settings.aKey)
                        // A button is animated only while shown, but the key is sent either way.
                        // This reads the lateinit field, so init must have run.
                        if (aBtn.visibility == View.VISIBLE) {
                            animateBtnTouchOnce(aBtn, activity)
                        }
                    }

                    KeyEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onKeyUp(settings.aKey)
                }
                return true
            }

            KeyEvent.KEYCODE_BUTTON_B -> {
                when (keyEvent.action) {
                    KeyEvent.ACTION_DOWN -> {
                        onKeyDown(settings.bKey)
                        if (bBtn.visibility == View.VISIBLE) {
                            animateBtnTouchOnce(bBtn, activity)
                        }
                    }

                    KeyEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onKeyUp(settings.bKey)
                }
                return true
            }

            KeyEvent.KEYCODE_BUTTON_R1 -> {
                when (keyEvent.action) {
                    KeyEvent.ACTION_DOWN -> {
                        onKeyDown(settings.cKey)
                        if (cBtn.visibility == View.VISIBLE) {
                            animateBtnTouchOnce(cBtn, activity)
                        }
                    }

                    KeyEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onKeyUp(settings.cKey)
                }
                return true
            }

            KeyEvent.KEYCODE_BUTTON_X -> {
                when (keyEvent.action) {
                    KeyEvent.ACTION_DOWN -> {
                        onKeyDown(settings.xKey)
                        if (xBtn.visibility == View.VISIBLE) {
                            animateBtnTouchOnce(xBtn, activity)
                        }
                    }

                    KeyEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onKeyUp(settings.xKey)
                }
                return true
            }

            KeyEvent.KEYCODE_BUTTON_Y -> {
                when (keyEvent.action) {
                    KeyEvent.ACTION_DOWN -> {
                        onKeyDown(settings.yKey)
                        if (yBtn.visibility == View.VISIBLE) {
                            animateBtnTouchOnce(yBtn, activity)
                        }
                    }

                    KeyEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onKeyUp(settings.yKey)
                }
                return true
            }

            KeyEvent.KEYCODE_BUTTON_L1 -> {
                when (keyEvent.action) {
                    KeyEvent.ACTION_DOWN -> {
                        onKeyDown(settings.zKey)
                        if (zBtn.visibility == View.VISIBLE) {
                            animateBtnTouchOnce(zBtn, activity)
                        }
                    }

                    KeyEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onKeyUp(settings.zKey)
                }
                return true
            }

            KeyEvent.KEYCODE_BUTTON_START -> {
                when (keyEvent.action) {
                    KeyEvent.ACTION_DOWN -> {
                        // Start always sends Enter, independent of settings, and flashes the X
                        // button.
                        onKeyDown(KeyEvent.KEYCODE_ENTER)
                        if (xBtn.visibility == View.VISIBLE) {
                            animateBtnTouchOnce(xBtn, activity)
                        }
                    }

                    KeyEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onKeyUp(KeyEvent.KEYCODE_ENTER)
                }
                return true
            }

            KeyEvent.KEYCODE_BUTTON_SELECT -> {
                when (keyEvent.action) {
                    KeyEvent.ACTION_DOWN -> {
                        // Select always sends Escape, independent of settings, and flashes the Y
                        // button.
                        onKeyDown(KeyEvent.KEYCODE_ESCAPE)
                        if (yBtn.visibility == View.VISIBLE) {
                            animateBtnTouchOnce(yBtn, activity)
                        }
                    }

                    KeyEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onKeyUp(KeyEvent.KEYCODE_ESCAPE)
                }
                return true
            }

            // gamepad DPAD
            KeyEvent.KEYCODE_DPAD_UP -> {
                // Controller D-pad keys pass through unchanged and never touch direction, so they
                // run independently of the on-screen pad's state.
                when (keyEvent.action) {
                    KeyEvent.ACTION_DOWN -> onKeyDown(KeyEvent.KEYCODE_DPAD_UP)
                    KeyEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onKeyUp(KeyEvent.KEYCODE_DPAD_UP)
                }
                return true
            }

            KeyEvent.KEYCODE_DPAD_DOWN -> {
                when (keyEvent.action) {
                    KeyEvent.ACTION_DOWN -> onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN)
                    KeyEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onKeyUp(KeyEvent.KEYCODE_DPAD_DOWN)
                }
                return true
            }

            KeyEvent.KEYCODE_DPAD_LEFT -> {
                when (keyEvent.action) {
                    KeyEvent.ACTION_DOWN -> onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT)
                    KeyEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT)
                }
                return true
            }

            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                when (keyEvent.action) {
                    KeyEvent.ACTION_DOWN -> onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT)
                    KeyEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT)
                }
                return true
            }
        }

        return false
    }

    /**
     * UNKNOWN means the on-screen pad holds no arrow key; the listener starts in it and returns to
     * it on release.
     */
    enum class Direction {
        UP,
        UP_RIGHT,
        RIGHT,
        DOWN_RIGHT,
        DOWN,
        DOWN_LEFT,
        LEFT,
        UP_LEFT,
        UNKNOWN,
    }

    /**
     * Splits 0 to 360 degrees into four sectors of about 90 degrees, with LEFT spanning the wrap
     * from 316 to 360 and 0 to 45. Angles follow getDirection's convention: 0 is left, 90 up, 180
     * right, 270 down. Example: 45 gives LEFT and 46 gives UP.
     */
    private fun get4dir(angle: Int): Direction {
        return when (angle) {
            in 46..135 -> Direction.UP
            in 136..225 -> Direction.RIGHT
            in 226..315 -> Direction.DOWN
            in 316..360 -> Direction.LEFT
            in 0..45 -> Direction.LEFT
            else -> Direction.UNKNOWN
        }
    }

    /**
     * Eight sectors of about 45 degrees, with the same angle convention. LEFT wraps from 333 to
     * 16, and 17 to 62 is UP_LEFT, so 40 gives UP_LEFT and 110 gives UP_RIGHT.
     */
    private fun get8dir(angle: Int): Direction {
        return when (angle) {
            in 63..107 -> Direction.UP
            in 108..152 -> Direction.UP_RIGHT
            in 153..197 -> Direction.RIGHT
            in 198..242 -> Direction.DOWN_RIGHT
            in 243..287 -> Direction.DOWN
            in 288..332 -> Direction.DOWN_LEFT
            in 333..360 -> Direction.LEFT
            in 0..16 -> Direction.LEFT
            in 17..62 -> Direction.UP_LEFT
            else -> Direction.UNKNOWN
        }
    }

    /**
     * Direction whose arrow keys the on-screen pad is holding down; it lasts across events so the
     * next change knows what to release.
     */
    private var direction = Direction.UNKNOWN
    /**
     * Direction computed for the latest event, compared against direction to decide whether keys
     * change.
     */
    private var newDirection = Direction.UNKNOWN

    /**
     * Last touch position in pad coordinates, written by the arrow pad listener.
     */
    private var posX = 0f
    private var posY = 0f

    /**
     * The vector runs from the touch point to the centre, so a touch left of centre gives 0
     * degrees and one above gives 90, since screen y grows downward. Example: centre (50,50),
     * touch (50,90): ax 0, ay -40, atan2 -90, normalised to 270, DOWN.
     */
    private fun getDirection(initX: Float, endX: Float, initY: Float, endY: Float): Direction {
        val ax = initX - endX
        val ay = initY - endY
        // Rounded to whole degrees in -180..180. A touch exactly on the centre gives atan2(0,0) =
        // 0, which maps to LEFT.
        val angle = Math.toDegrees(atan2(ay.toDouble(), ax.toDouble())).roundToInt()

        // We need an angle between 0 and 360
        // Atan2 returns an angle between -180 and 180
        val normalizedAngle = if (angle < 0) {
            // Negative angles move up by a full turn, so the result lies in 0..359; for example
            // -135 becomes 225 (DOWN) and -180 becomes 180 (RIGHT).
            angle + 360
        } else {
            angle
        }

        return get4dir(normalizedAngle)
    }

    /**
     * Checked first by every touch listener; while true they return false without calling any
     * callback.
     */
    private var paused = false

    /**
     * Only flips the flag; keys already held stay as they are.
     */
    fun setPause(isPaused: Boolean) {
        paused = isPaused
    }

    /**
     * Loads the button_touch animation from resources on each call and starts it on the view,
     * replacing any animation already set on it.
     */
    private fun animateBtnTouchOnce(view: View, context: Context) {
        val animation = AnimationUtils.loadAnimation(context, R.anim.button_touch)
        view.startAnimation(animation)
    }

    /**
     * Walks the view tree depth first. Only Button and ImageButton children change; other groups
     * are searched recursively, and an argument that is not a ViewGroup does nothing. Example with
     * opacity 40: background alpha is round(40 * 2.25) = 90 out of 255, and view alpha is (40 +
     * 20) / 100 * 2 = 1.2.
     */
    fun changeOpacity(view: View, opacity: Int) {
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val child = view.getChildAt(i)
                if (child is Button || child is ImageButton) {
                    child.background.alpha = (opacity * 2.25F).roundToInt()
                    child.alpha = (opacity + 20) / 100.0f * 2
                }
                if (child is ViewGroup) {
                    changeOpacity(child, opacity)
                }
            }
        }
    }

}
