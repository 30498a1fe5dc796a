// Stand-in for the NoPlayer library's builder and player: a NoPlayer that hands each call on to
// android.media.MediaPlayer and passes MediaPlayer's events on to the listeners.
package com.novoda.noplayer

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.SurfaceHolder

class PlayerBuilder {

    private var userAgent: String? = null

    /** MediaPlayer chooses its decoder itself: kept so that the builder's calls stand. */
    fun withDowngradedSecureDecoder() = this

    fun withUserAgent(userAgent: String) = apply { this.userAgent = userAgent }

    /** MediaPlayer follows redirects itself: kept so that the builder's calls stand. */
    fun allowCrossProtocolRedirects() = this

    fun build(context: Context): NoPlayer = MediaPlayerNoPlayer(context, userAgent)
}

class Listeners {
    internal val errorListeners = LinkedHashSet<NoPlayer.ErrorListener>()
    internal val stateChangedListeners = LinkedHashSet<NoPlayer.StateChangedListener>()
    internal val bufferStateListeners = LinkedHashSet<NoPlayer.BufferStateListener>()
    internal val completionListeners = LinkedHashSet<NoPlayer.CompletionListener>()
    internal val preparedListeners = LinkedHashSet<NoPlayer.PreparedListener>()
    internal val heartbeatCallbacks = LinkedHashSet<NoPlayer.HeartbeatCallback>()

    fun addErrorListener(listener: NoPlayer.ErrorListener) = errorListeners.add(listener)
    fun removeErrorListener(listener: NoPlayer.ErrorListener) = errorListeners.remove(listener)
    fun addStateChangedListener(listener: NoPlayer.StateChangedListener) = stateChangedListeners.add(listener)
    fun removeStateChangedListener(listener: NoPlayer.StateChangedListener) = stateChangedListeners.remove(listener)
    fun addBufferStateListener(listener: NoPlayer.BufferStateListener) = bufferStateListeners.add(listener)
    fun removeBufferStateListener(listener: NoPlayer.BufferStateListener) = bufferStateListeners.remove(listener)
    fun addCompletionListener(listener: NoPlayer.CompletionListener) = completionListeners.add(listener)
    fun removeCompletionListener(listener: NoPlayer.CompletionListener) = completionListeners.remove(listener)
    fun addPreparedListener(listener: NoPlayer.PreparedListener) = preparedListeners.add(listener)
    fun removePreparedListener(listener: NoPlayer.PreparedListener) = preparedListeners.remove(listener)
    fun addHeartbeatCallback(callback: NoPlayer.HeartbeatCallback) = heartbeatCallbacks.add(callback)
    fun removeHeartbeatCallback(callback: NoPlayer.HeartbeatCallback) = heartbeatCallbacks.remove(callback)
}

private class MediaPlayerNoPlayer(
    private val context: Context,
    userAgent: String?
) : NoPlayer {

    override val listeners = Listeners()

    private val headers = userAgent?.let { mapOf("User-Agent" to it) }.orEmpty()
    private val mediaPlayer = MediaPlayer()
    private val handler = Handler(Looper.getMainLooper())
    private var display: SurfaceHolder? = null
    private var bufferPercentage = 0
    private var nextBeatAt = 0L

    // Each beat is due a whole interval after the one before, however late the last one ran.
    private val heartbeat = object : Runnable {
        override fun run() {
            listeners.heartbeatCallbacks.toList().forEach { it.onBeat(this@MediaPlayerNoPlayer) }
            nextBeatAt += HEARTBEAT_INTERVAL_IN_MILLIS
            handler.postAtTime(this, nextBeatAt)
        }
    }

    init {
        mediaPlayer.setOnPreparedListener {
            listeners.preparedListeners.toList().forEach { it.onPrepared(this) }
        }
        mediaPlayer.setOnCompletionListener {
            handler.removeCallbacks(heartbeat)
            listeners.completionListeners.toList().forEach { it.onCompletion() }
        }
        mediaPlayer.setOnErrorListener { _, what, extra ->
            handler.removeCallbacks(heartbeat)
            listeners.errorListeners.toList().forEach { it.onError(NoPlayer.PlayerError(what, extra)) }
            true
        }
        mediaPlayer.setOnInfoListener { _, what, _ ->
            when (what) {
                MediaPlayer.MEDIA_INFO_BUFFERING_START ->
                    listeners.bufferStateListeners.toList().forEach { it.onBufferStarted() }
                MediaPlayer.MEDIA_INFO_BUFFERING_END ->
                    listeners.bufferStateListeners.toList().forEach { it.onBufferCompleted() }
            }
            false
        }
        mediaPlayer.setOnBufferingUpdateListener { _, percent -> bufferPercentage = percent }
    }

    override fun attach(view: NoPlayerView) {
        display = view.holder
        mediaPlayer.setDisplay(display)
    }

    override fun detach(view: NoPlayerView) {
        display = null
        mediaPlayer.setDisplay(null)
    }

    override fun loadVideo(uri: Uri, options: Options) {
        handler.removeCallbacks(heartbeat)
        bufferPercentage = 0
        mediaPlayer.reset()
        mediaPlayer.setDataSource(context, uri, headers)
        // MediaPlayer takes a display only once it has a data source.
        mediaPlayer.setDisplay(display)
        mediaPlayer.prepareAsync()
    }

    override fun play() {
        mediaPlayer.start()
        listeners.stateChangedListeners.toList().forEach { it.onVideoPlaying() }
        handler.removeCallbacks(heartbeat)
        nextBeatAt = SystemClock.uptimeMillis()
        handler.post(heartbeat)
    }

    override fun pause() {
        handler.removeCallbacks(heartbeat)
        mediaPlayer.pause()
        listeners.stateChangedListeners.toList().forEach { it.onVideoPaused() }
    }

    override fun stop() {
        handler.removeCallbacks(heartbeat)
        mediaPlayer.stop()
        listeners.stateChangedListeners.toList().forEach { it.onVideoStopped() }
    }

    override fun release() {
        handler.removeCallbacks(heartbeat)
        mediaPlayer.release()
    }

    override fun seekTo(positionInMillis: Long) = mediaPlayer.seekTo(positionInMillis.toInt())

    override fun playheadPositionInMillis() = mediaPlayer.currentPosition.toLong()

    override fun mediaDurationInMillis() = mediaPlayer.duration.toLong()

    override fun bufferPercentage() = bufferPercentage

    private companion object {
        const val HEARTBEAT_INTERVAL_IN_MILLIS = 1000L
    }
}
