// Stand-in for the NoPlayer library, which no registry here serves: only the members that
// im.arena.player.Player calls, played through android.media.MediaPlayer (see PlayerBuilder).
package com.novoda.noplayer

import android.net.Uri

interface NoPlayer : PlayerState {

    val listeners: Listeners

    fun attach(view: NoPlayerView)

    fun detach(view: NoPlayerView)

    fun loadVideo(uri: Uri, options: Options)

    fun play()

    fun pause()

    fun stop()

    fun release()

    fun seekTo(positionInMillis: Long)

    interface StateChangedListener {
        fun onVideoPlaying()
        fun onVideoPaused()
        fun onVideoStopped()
    }

    interface PreparedListener {
        fun onPrepared(playerState: PlayerState?)
    }

    interface HeartbeatCallback {
        fun onBeat(player: NoPlayer)
    }

    interface ErrorListener {
        fun onError(error: PlayerError?)
    }

    interface CompletionListener {
        fun onCompletion()
    }

    interface BufferStateListener {
        fun onBufferStarted()
        fun onBufferCompleted()
    }

    /** A media error as MediaPlayer reports it: its what and extra codes. */
    class PlayerError(what: Int, extra: Int) : Exception("MediaPlayer error $what, extra $extra")
}

/** What a prepared player reads of its media; the player itself is handed to onPrepared. */
interface PlayerState {

    fun playheadPositionInMillis(): Long

    fun mediaDurationInMillis(): Long

    fun bufferPercentage(): Int
}
