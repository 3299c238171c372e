/*
 * Shows a fullscreen loading screen that brings the game assets up to date and then opens the Main
 * activity. onCreate lays out the window and progress views and hands those views to an
 * AssetManager. It then starts two coroutines: one decodes, scales and shows the background image,
 * and one on the IO dispatcher runs the local check followed by either the online check or
 * startGame. The online path fetches a file list, compares it with local files and asks the user
 * whether to download. If the IO job ends with any throwable, the progress text is replaced by the
 * update-failed string.
 */
package cyou.joiplay.rpgmplayer.activities

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PixelFormat
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.progressindicator.LinearProgressIndicator
import cyou.joiplay.rpgmplayer.R
import cyou.joiplay.rpgmplayer.core.AssetManager
import cyou.joiplay.rpgmplayer.core.AssetManager.Companion.toSize
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class Loader : AppCompatActivity() {
    lateinit var backgroundImage: ImageView
    lateinit var progressIndicator: LinearProgressIndicator
    lateinit var progressText: TextView
    lateinit var assetManager: AssetManager

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features and flags are set before super.onCreate and setContentView, because a
        // feature such as no-title cannot be requested once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.setFormat(PixelFormat.TRANSLUCENT)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Hides the status and navigation bars; with the sticky immersive flag, a swipe shows
            // the bars only for a short time.
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_loader)

        backgroundImage = findViewById(R.id.activity_loader_background_image)

        progressIndicator =
            findViewById(R.id.activity_loader_progress_indicator)
        progressText = findViewById(R.id.activity_loader_progress_text)

        // AssetManager gets the same indicator and text views so it can report its own progress on
        // them.
        assetManager = AssetManager(this, progressIndicator, progressText)

        progressIndicator.visibility = View.INVISIBLE

        // In indeterminate mode the bar animates without a value, so max and progress stay 0–100
        // placeholders until something makes it determinate.
        progressIndicator.isIndeterminate = true
        progressIndicator.max = 100
        progressIndicator.progress = 0

        progressIndicator.visibility = View.VISIBLE

        CoroutineScope(Dispatchers.Main).launch {
            // Load background image
            val bitmap = assets.open("background.png").use { BitmapFactory.decodeStream(it) }

            // Calculate scale values
            val scaleX =
                resources.displayMetrics.widthPixels / bitmap.width.toFloat()
            val scaleY =
                resources.displayMetrics.heightPixels / bitmap.height.toFloat()
            // Taking the smaller factor fits the whole image inside the screen with its aspect
            // ratio kept, e.g. 1280x720 on 1080x1920 gives 0.84375 and 2.67, so 0.84375 and a
            // 1080x608 bitmap (607.5 rounded).
            val scale = minOf(scaleX, scaleY)

            // Scale image
            val scaledBitmap = Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * scale).roundToInt(),
                (bitmap.height * scale).roundToInt(),
                true
            )

            runOnUiThread {
                backgroundImage.setImageBitmap(scaledBitmap)
            }
        }

        progressText.text = getString(R.string.checking_for_updates)
        // The empty handler takes the job's exception, which would otherwise end the app, so that the
        // completion handler below can show it.
        val loaderJob = CoroutineScope(Dispatchers.IO).launch(CoroutineExceptionHandler { _, _ -> }) {
            // Both steps suspend in turn inside one coroutine, so the local check always finishes
            // before any online check or game start.
            checkLocalUpdates()
            if (resources.getBoolean(R.bool.online_updates)) {
                checkOnlineUpdates()
            } else {
                startGame()
            }
        }

        // The handler may run off the main thread, so the text change is posted to the UI thread;
        // a cancelled job also arrives here with a non-null throwable.
        loaderJob.invokeOnCompletion { throwable ->
            if (throwable != null) {
                runOnUiThread { progressText.text = getString(R.string.update_failed) }
            }
        }
    }

    // Check local updates
    private suspend fun checkLocalUpdates() {
        // Check if we need to update
        val updateNeeded = assetManager.checkLocalUpdate()
        // Assets are decompressed only when the local check reports that they are out of date.
        if (updateNeeded) {
            assetManager.decompressAssets()
        }
    }

    // Check online updates
    private suspend fun checkOnlineUpdates() {
        // UI changes from the IO coroutine are posted with runOnUiThread and are not awaited, so
        // the work continues at once.
        runOnUiThread {
            progressIndicator.visibility = View.GONE
            progressText.text = getString(R.string.checking_for_updates)
        }

        val updateNeeded = assetManager.checkOnlineUpdate()
        if (updateNeeded) {
            // Download update data
            runOnUiThread { progressText.text = getString(R.string.getting_file_list) }
            // A null file list throws, which ends the job and triggers the update-failed text; the
            // thrown message itself is never shown.
            val updateData = assetManager.getUpdateData()
                ?: throw Exception(getString(R.string.could_not_get_file_list))

            runOnUiThread {
                progressText.text = getString(R.string.comparing_local_files)
            }

            val diff = assetManager.compareFiles(updateData)
            val updateSize = diff.size.toSize()

            runOnUiThread {
                // Show alert dialog to download update
                val alertBuilder = AlertDialog.Builder(this, R.style.GameDialog)
                alertBuilder.setMessage(
                    getString(
                        R.string.update_info,
                        updateSize
                    )
                )
                alertBuilder.setPositiveButton(
                    R.string.yes
                ) { _, _ ->
                    assetManager.updateAssets(this, diff, progressIndicator, progressText)
                }

                alertBuilder.setNegativeButton(
                    R.string.no
                ) { _, _ ->
                    startGame()
                }

                // Without cancel, the user must choose yes or no, since dismissing the dialog
                // would start neither an update nor the game.
                alertBuilder.setCancelable(false)

                val alertDialog = alertBuilder.create()

                // getButton only returns the buttons after show(), so the resizing must come after
                // this call.
                alertDialog.show()

                // Change button size
                val positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                val negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                // Both buttons share one params object with equal weight, so they split the row
                // evenly; the cast expects a LinearLayout parent.
                val buttonLayoutParams = positiveButton.layoutParams as LinearLayout.LayoutParams
                buttonLayoutParams.weight = 10f
                positiveButton.layoutParams = buttonLayoutParams
                negativeButton.layoutParams = buttonLayoutParams
            }
        } else {
            startGame()
        }
    }

    private fun startGame() {
        // Only starts Main; this activity is not finished here.
        startActivity(
            Intent(this, Main::class.java)
        )
    }
}
