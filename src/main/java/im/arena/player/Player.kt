/*
 * A ConstraintLayout video player widget that wraps one NoPlayer instance and keeps its own
 * PlayerState in a private field, which decides what each touch, click and lifecycle event does.
 * configure stores the URLs, shows the thumbnail and registers the view as a lifecycle observer. A
 * click on the state icon then calls load, which attaches the player view and starts loading;
 * onPrepared moves to PLAYING. While playing, heartbeats drive the seek bar and the time text, and
 * releasing the seek bar seeks. ON_PAUSE, ON_STOP and ON_DESTROY map to pause, stop and destroy,
 * and full screen works by requesting landscape orientation, with immersive mode applied in
 * onConfigurationChanged.
 */
package im.arena.player

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.widget.ContentLoadingProgressBar
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import com.novoda.noplayer.ContentType
import com.novoda.noplayer.NoPlayer
import com.novoda.noplayer.NoPlayerView
import com.novoda.noplayer.OptionsBuilder
import com.novoda.noplayer.PlayerBuilder
import im.arena.commons.gone
import im.arena.commons.goneViews
import im.arena.commons.load
import im.arena.commons.visible
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * The view is its own listener for NoPlayer, its child views and the lifecycle, and it registers
 * itself in init through addListeners.
 */
@Suppress("SameParameterValue")
class Player @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attributeSet, defStyleAttr),
    NoPlayer.StateChangedListener,
    NoPlayer.PreparedListener,
    NoPlayer.HeartbeatCallback,
    NoPlayer.ErrorListener,
    NoPlayer.CompletionListener,
    NoPlayer.BufferStateListener,
    View.OnTouchListener,
    SeekBar.OnSeekBarChangeListener,
    View.OnClickListener,
    LifecycleObserver {

    /**
     * Passed with thumbnailUrl to every thumbnail load call, in configure, stop and onCompletion.
     */
    private val drawableThumbnail: Drawable? = AppCompatResources.getDrawable(context, R.drawable.player_vector_placeholder_thumbnail)

    /**
     * Starts as INITIALIZE and is changed only through updateState, except when
     * onRestoreInstanceState writes it directly; isPlaying and isRunning read only this field, not
     * the NoPlayer state.
     */
    private var playerState: PlayerState = PlayerState.INITIALIZE
    /**
     * Set by configure and reloaded into the thumbnail whenever stop or onCompletion shows it
     * again.
     */
    private var thumbnailUrl: String? = null
    /**
     * Read only by load, so configure must run before the first click on the state icon.
     */
    private var videoUrl: String? = null

    /**
     * Kept so destroy can remove this observer from the same lifecycle it was added to.
     */
    private var lifecycleOwner: LifecycleOwner? = null

    /**
     * Created without a looper argument, so it uses the looper of the constructing thread, and the
     * hide callbacks run there.
     */
    private val hideMediaControlHandler = Handler()

    /**
     * Built once per view: stop and onCompletion only detach and stop it, so a later load reuses
     * it, and only destroy releases it.
     */
    private var noPlayer: NoPlayer = PlayerBuilder()
        .withDowngradedSecureDecoder()
        .withUserAgent("Android/Linux")
        .allowCrossProtocolRedirects()
        .build(context)

    init {
        // The layout must be inflated before addListeners, because addListeners looks up the child
        // views by id.
        inflate(context, R.layout.player, this)
        // Width MATCH_CONSTRAINT with WRAP_CONTENT height; a parent that sets its own params
        // replaces these.
        layoutParams = LayoutParams(
            LayoutParams.MATCH_CONSTRAINT,
            LayoutParams.WRAP_CONTENT
        )
        addListeners()
        updateState(playerState)
    }

    override fun onDetachedFromWindow() {
        // Runs before super, and it does nothing unless the state is PLAYING or PAUSE.
        stop()
        super.onDetachedFromWindow()
    }

    override fun onSaveInstanceState(): Bundle = Bundle().apply {
        putParcelable(INSTANCE_STATE_KEY, super.onSaveInstanceState())
        // The enum is stored by ordinal, so reordering the PlayerState constants changes what a
        // saved state restores to.
        putInt(INSTANCE_STATE_PLAYER_STATE, playerState.ordinal)
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        (state as Bundle).apply {
            // Only the field is restored; no views are updated and the player is not touched, and
            // the cast expects the Bundle built by onSaveInstanceState.
            playerState = PlayerState.values()[getInt(INSTANCE_STATE_PLAYER_STATE)]
            super.onRestoreInstanceState(getParcelable(INSTANCE_STATE_KEY))
        }
    }

    override fun onConfigurationChanged(configuration: Configuration) {
        super.onConfigurationChanged(configuration)
        // Null when the context is not itself an AppCompatActivity, and then both extension calls
        // below do nothing.
        val decorView = getActivityContext()?.window?.decorView
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            decorView.enableImmersiveMode()
        } else {
            decorView.disableImmersiveMode()
        }
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        // A paused video also resumes when focus returns, because isRunning covers PAUSE; losing
        // focus calls pause, which does nothing unless the state is PLAYING.
        if (hasWindowFocus && isRunning()) play()
        else pause()
    }

    override fun onPrepared(playerState: com.novoda.noplayer.PlayerState?) {
        // The library's prepared state argument is ignored, and play sets PLAYING again right
        // after this.
        updateState(PlayerState.PLAYING)
        play()
    }

    override fun onBeat(player: NoPlayer) {
        val playheadPosition = player.playheadPositionInMillis()
        val mediaDuration = player.mediaDurationInMillis()
        val bufferPercentage = player.bufferPercentage()
        // Example: playhead 30000 ms of 120000 ms gives 25 on the seek bar, and the time text
        // reads 00:30 of 02:00.
        val progressAsIncrements = calculateProgress(playheadPosition, mediaDuration)
        val bufferAsIncrements = calculateBuffer(bufferPercentage)

        findViewById<AppCompatSeekBar>(R.id.player_seek_bar_progress).apply {
            progress = progressAsIncrements
            secondaryProgress = bufferAsIncrements
        }

        findViewById<AppCompatTextView>(R.id.player_text_view_time).text =
            context.getString(
                R.string.player_text_view_time,
                transformTimeToHoursMinutesSeconds(playheadPosition),
                transformTimeToHoursMinutesSeconds(mediaDuration)
            )
    }

    /**
     * Mirrors stop(), but ends in COMPLETED, so isRunning() is false afterwards and a later stop()
     * does nothing.
     */
    override fun onCompletion() {
        if (isRunning()) {
            goneViews(
                findViewById<Group>(R.id.player_group_media_control),
                findViewById<ContentLoadingProgressBar>(R.id.player_progress)
            )
            findViewById<AppCompatImageView>(R.id.player_image_view_thumb).apply {
                load(thumbnailUrl, drawableThumbnail)
                visible()
            }
            findViewById<AppCompatImageView>(R.id.player_image_view_state).apply {
                setImageResource(R.drawable.player_vector_play)
                visible()
            }
            noPlayer.apply {
                detach(findViewById<NoPlayerView>(R.id.player_view))
                stop()
            }
            // COMPLETED is neither PLAYING nor PAUSE, so the next click on the state icon goes to
            // load and plays the video again from the start.
            updateState(PlayerState.COMPLETED)
        }
    }

    /**
     * These callbacks are empty, so state changes, stops and errors reported by NoPlayer change
     * neither the views nor playerState.
     */
    override fun onVideoPlaying() {}

    override fun onVideoPaused() {}

    override fun onVideoStopped() {}

    override fun onError(error: NoPlayer.PlayerError?) {}

    override fun onBufferStarted() {
        // While buffering only the spinner is shown; playerState does not change.
        goneViews(
            findViewById<Group>(R.id.player_group_media_control),
            findViewById<AppCompatImageView>(R.id.player_image_view_thumb),
            findViewById<AppCompatImageView>(R.id.player_image_view_state)
        )
        findViewById<ContentLoadingProgressBar>(R.id.player_progress).visible()
    }

    override fun onBufferCompleted() {
        goneViews(findViewById<ContentLoadingProgressBar>(R.id.player_progress))
        findViewById<Group>(R.id.player_group_media_control).visible()
        findViewById<AppCompatImageView>(R.id.player_image_view_state).visible()
        // Restarts the five-second timer, so the controls that reappear after buffering hide again
        // if playback continues.
        hideMediaControl()
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {}

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        val duration = noPlayer.mediaDurationInMillis()
        // Seeks only when the finger lifts, not on each progress change. Example: duration 200000
        // ms, progress 25, max 100 gives 50000 ms.
        val newPosition = calculateNewPosition(duration, seekBar.progress, seekBar.max)
        noPlayer.seekTo(newPosition)
    }

    override fun onTouch(view: View?, motionEvent: MotionEvent?): Boolean {
        // Taps toggle the controls only while PLAYING. The state icon's visibility stands for
        // whether the controls are shown, and returning false leaves the touch unconsumed.
        if (view?.id == R.id.player_view && isPlaying()) {
            val imageView = findViewById<AppCompatImageView>(R.id.player_image_view_state)
            if (imageView.visibility == View.VISIBLE) {
                findViewById<AppCompatImageView>(R.id.player_image_view_state).gone()
                findViewById<Group>(R.id.player_group_media_control).gone()
            } else {
                findViewById<AppCompatImageView>(R.id.player_image_view_state).visible()
                findViewById<Group>(R.id.player_group_media_control).visible()
                hideMediaControl()
            }
        }
        return false
    }

    fun play() {
        // This method has no state guard, and it is reached from onPrepared, from a click while
        // paused and from regaining window focus.
        goneViews(
            findViewById<ContentLoadingProgressBar>(R.id.player_progress),
            findViewById<AppCompatImageView>(R.id.player_image_view_thumb)
        )
        findViewById<Group>(R.id.player_group_media_control).visible()
        findViewById<AppCompatImageView>(R.id.player_image_view_state).apply {
            setImageResource(R.drawable.player_vector_pause)
            visible()
        }
        hideMediaControl()
        noPlayer.play()
        updateState(PlayerState.PLAYING)
    }

    fun pause() {
        // Only the icon changes. The controls are not made visible here, but a pending hide
        // callback now skips hiding because the state is no longer PLAYING.
        if (isPlaying()) {
            findViewById<AppCompatImageView>(R.id.player_image_view_state)
                .setImageResource(R.drawable.player_vector_play)
            noPlayer.pause()
            updateState(PlayerState.PAUSE)
        }
    }

    fun stop() {
        // Works only from PLAYING or PAUSE, so repeated calls from onDetachedFromWindow and
        // ON_STOP act once.
        if (isRunning()) {
            goneViews(
                findViewById<Group>(R.id.player_group_media_control),
                findViewById<ContentLoadingProgressBar>(R.id.player_progress)
            )
            findViewById<AppCompatImageView>(R.id.player_image_view_thumb).apply {
                load(thumbnailUrl, drawableThumbnail)
                visible()
            }
            findViewById<AppCompatImageView>(R.id.player_image_view_state).apply {
                setImageResource(R.drawable.player_vector_play)
                visible()
            }
            noPlayer.apply {
                detach(findViewById<NoPlayerView>(R.id.player_view))
                stop()
            }
            updateState(PlayerState.STOP)
        }
    }

    fun enterFullScreen() {
        // Does nothing when the context is not an AppCompatActivity; the immersive change follows
        // in onConfigurationChanged.
        getActivityContext()?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    }

    fun exitFullScreen() {
        getActivityContext()?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    fun isPlaying() = playerState == PlayerState.PLAYING

    /**
     * Compares the requested orientation, not the actual one, so this stays false after a
     * landscape rotation that enterFullScreen did not request.
     */
    fun isFullScreen() = getActivityContext()?.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE

    fun duration() = noPlayer.mediaDurationInMillis()

    // region on pause

    @Suppress("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    internal fun onPause() {
        // Registered in configure; stop below also handles a video that was already paused here.
        pause()
    }

    // endregion

    // region on stop

    @Suppress("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    internal fun onStop() {
        stop()
    }

    // endregion

    // region on destroy

    @Suppress("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    internal fun destroy() {
        // The player is released from any state but RELEASE, as ON_STOP has already set STOP, and
        // the observer is always removed so this view stops receiving lifecycle events.
        if (playerState != PlayerState.RELEASE) {
            // Listeners and view callbacks are removed first, so the released player and the child
            // views no longer call back into this view.
            removeListeners()
            noPlayer.apply {
                detach(findViewById<NoPlayerView>(R.id.player_view))
                release()
            }
            updateState(PlayerState.RELEASE)
        }
        lifecycleOwner?.lifecycle?.removeObserver(this)
        lifecycleOwner = null
    }

    // endregion

    // region on click

    override fun onClick(view: View?) {
        if (view?.id == R.id.player_image_view_state) {
            // Any state other than PLAYING and PAUSE (INITIALIZE, LOAD_SOURCE, STOP, COMPLETED,
            // RELEASE) starts a fresh load.
            when {
                isPlaying() -> pause()
                playerState == PlayerState.PAUSE -> play()
                else -> load()
            }
        } else if (view?.id == R.id.player_image_view_full_screen) {
            // The icon is switched together with the requested orientation, so it always shows the
            // opposite action.
            if (isFullScreen()) {
                exitFullScreen()
                findViewById<AppCompatImageView>(R.id.player_image_view_full_screen)
                    .setImageResource(R.drawable.player_vector_enter_full_screen)
            } else {
                enterFullScreen()
                findViewById<AppCompatImageView>(R.id.player_image_view_full_screen)
                    .setImageResource(R.drawable.player_vector_exit_full_screen)
            }
        }
    }

    // endregion

    // region load

    private fun load() {
        // Hides every control and shows the spinner until the buffer and prepared callbacks take
        // over.
        goneViews(
            findViewById<AppCompatImageView>(R.id.player_image_view_thumb),
            findViewById<Group>(R.id.player_group_media_control),
            findViewById<AppCompatImageView>(R.id.player_image_view_state)
        )
        findViewById<ContentLoadingProgressBar>(R.id.player_progress).visible()
        updateState(PlayerState.LOAD_SOURCE)
        // The view is attached before loadVideo, and stop, onCompletion and destroy each detach it
        // again.
        noPlayer.attach(findViewById<NoPlayerView>(R.id.player_view))
        // Options: H264 content, at least 500 ms before the quality goes up, and an initial
        // bitrate capped at 2000000.
        noPlayer.loadVideo(
            Uri.parse(videoUrl),
            OptionsBuilder()
                .withContentType(ContentType.H264)
                .withMinDurationBeforeQualityIncreaseInMillis(HALF_A_SECOND_IN_MILLIS)
                .withMaxInitialBitrate(TWO_MEGABITS)
                .build()
        )
    }

    // endregion

    // region configure

    fun configure(lifecycleOwner: LifecycleOwner?, videoUrl: String?, thumbnailUrl: String?) {
        // Nothing is loaded or played here; the video loads only on the first click of the state
        // icon.
        this@Player.videoUrl = videoUrl
        this@Player.thumbnailUrl = thumbnailUrl
        this@Player.lifecycleOwner = lifecycleOwner
        findViewById<AppCompatImageView>(R.id.player_image_view_thumb).load(
            thumbnailUrl,
            drawableThumbnail
        )
        // With a null owner no lifecycle events arrive, so pause, stop and release then depend on
        // focus changes and window detachment alone.
        lifecycleOwner?.lifecycle?.addObserver(this)
    }

    // endregion

    // region private api

    private fun updateState(playerState: PlayerState) {
        this.playerState = playerState
    }

    private fun isRunning() =
        playerState == PlayerState.PLAYING || playerState == PlayerState.PAUSE

    /**
     * Only a context that is itself an AppCompatActivity passes; a wrapping context yields null.
     */
    private fun getActivityContext() = context.takeIf { it is AppCompatActivity } as? AppCompatActivity

    private fun hideMediaControl() {
        // Fires 5000 ms later and hides the controls only if still PLAYING, so pausing in the
        // meantime keeps them on screen. Each call cancels the callback of the call before, so the
        // delay runs from the latest call.
        hideMediaControlHandler.removeCallbacksAndMessages(null)
        hideMediaControlHandler.postDelayed({
            if (isPlaying()) {
                findViewById<Group>(R.id.player_group_media_control).gone()
                findViewById<AppCompatImageView>(R.id.player_image_view_state).gone()
            }
        }, DELAY_HIDE_MEDIA_CONTROL)
    }

    /**
     * The NoPlayer registrations use a safe call, so they are skipped if listeners is null; the
     * click listener covers both the state icon and the full-screen icon.
     */
    private fun addListeners() {
        noPlayer.listeners?.addErrorListener(this)
        noPlayer.listeners?.addStateChangedListener(this)
        noPlayer.listeners?.addBufferStateListener(this)
        noPlayer.listeners?.addCompletionListener(this)
        noPlayer.listeners?.addPreparedListener(this)
        noPlayer.listeners?.addHeartbeatCallback(this)
        findViewById<NoPlayerView>(R.id.player_view).setOnTouchListener(this)
        findViewById<AppCompatSeekBar>(R.id.player_seek_bar_progress).setOnSeekBarChangeListener(this)
        findViewById<AppCompatImageView>(R.id.player_image_view_state).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.player_image_view_full_screen).setOnClickListener(this)
    }

    /**
     * Mirrors addListeners one to one and is called only from destroy.
     */
    private fun removeListeners() {
        noPlayer.listeners?.removeErrorListener(this)
        noPlayer.listeners?.removeStateChangedListener(this)
        noPlayer.listeners?.removeBufferStateListener(this)
        noPlayer.listeners?.removeCompletionListener(this)
        noPlayer.listeners?.removePreparedListener(this)
        noPlayer.listeners?.removeHeartbeatCallback(this)
        findViewById<NoPlayerView>(R.id.player_view).setOnTouchListener(null)
        findViewById<AppCompatSeekBar>(R.id.player_seek_bar_progress).setOnSeekBarChangeListener(null)
        findViewById<AppCompatImageView>(R.id.player_image_view_state).setOnClickListener(null)
        findViewById<AppCompatImageView>(R.id.player_image_view_full_screen).setOnClickListener(null)
    }

    /**
     * Float division: 45000 of 90000 gives 50. A zero duration gives NaN for playhead 0, which
     * toInt turns into 0.
     */
    private fun calculateProgress(playheadPosition: Long, mediaDuration: Long) =
        ((playheadPosition / mediaDuration.toFloat()) * MAX_PROGRESS_INCREMENTS).toInt()

    /**
     * Integer arithmetic: a buffer of 60 percent gives 60 * 100 / 100 = 60 increments.
     */
    private fun calculateBuffer(bufferPercentage: Int) =
        bufferPercentage * MAX_PROGRESS_INCREMENTS / MAX_PROGRESS_PERCENT

    /**
     * Example: 3723000 ms gives 1 h, 2 min and 3 s, shown as 1:02:03; 83000 ms has no hours and is
     * shown as 01:23.
     */
    private fun transformTimeToHoursMinutesSeconds(timeInMillis: Long): String {
        val hours = TimeUnit.MILLISECONDS.toHours(timeInMillis)
        val minutes = TimeUnit.MILLISECONDS.toMinutes(timeInMillis - TimeUnit.HOURS.toMillis(hours))
        val seconds =
            TimeUnit.MILLISECONDS.toSeconds(timeInMillis - TimeUnit.HOURS.toMillis(hours) - TimeUnit.MINUTES.toMillis(minutes))
        return when {
            hours > 0L -> String.format(Locale.getDefault(), HH_MM_SS, hours, minutes, seconds)
            else -> String.format(Locale.getDefault(), MM_SS, minutes, seconds)
        }
    }

    /**
     * Scales the duration by the seek bar fraction, so the result is correct for any max the seek
     * bar has.
     */
    private fun calculateNewPosition(duration: Long, progress: Int, max: Int) =
        (duration * (progress / max.toFloat())).toLong()

    private fun View?.enableImmersiveMode() {
        this?.apply {
            // Turning off fitsSystemWindows together with the LAYOUT flags lets content draw under
            // the hidden status and navigation bars.
            fitsSystemWindows = false
            systemUiVisibility = (SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or SYSTEM_UI_FLAG_FULLSCREEN
                or SYSTEM_UI_FLAG_LOW_PROFILE
                or SYSTEM_UI_FLAG_LAYOUT_STABLE
                or SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)
        }
    }

    private fun View?.disableImmersiveMode() {
        this?.apply {
            // Restores system window insets and clears every immersive flag set above.
            fitsSystemWindows = true
            systemUiVisibility = SYSTEM_UI_FLAG_VISIBLE
        }
    }

    // endregion

    companion object {
        /**
         * Bundle keys for the superclass state and the PlayerState ordinal.
         */
        private const val INSTANCE_STATE_KEY = "INSTANCE_STATE_KEY"
        private const val INSTANCE_STATE_PLAYER_STATE = "INSTANCE_STATE_PLAYER_STATE"
        private const val HALF_A_SECOND_IN_MILLIS = 500
        private const val HH_MM_SS = "%d:%02d:%02d"
        private const val MM_SS = "%02d:%02d"
        /**
         * Delay in milliseconds before hideMediaControl hides the controls.
         */
        private const val DELAY_HIDE_MEDIA_CONTROL = 5000L
        private const val TWO_MEGABITS = 2000000
        /**
         * Progress and buffer are both mapped onto 100 increments, and the buffer percentage is
         * divided by 100.
         */
        private const val MAX_PROGRESS_INCREMENTS = 100
        private const val MAX_PROGRESS_PERCENT = 100
    }
}
