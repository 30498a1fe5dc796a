/*
 * Shared test helpers, plus Robolectric tests of the Player's own controls: thumbnail, play and
 * pause, the seek bar and time, seeking, auto-hiding controls, buffering, the end of a video, and
 * stopping. appCompatActivity gives a themed activity, and showPlayer lays a player out in it and
 * configures it. video() registers a URL and its length with the shadow MediaPlayer; it is called
 * as showPlayer's argument, so the registration comes first. The main looper is paused, so idle()
 * has to advance the clock before preparation, heartbeats and hide timers run. startPlaying taps
 * play and then idles exactly the preparation time.
 */
package im.arena.player

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource

/**
 * The shadow decoder's preparation time in milliseconds. startPlaying idles exactly this long, so
 * the prepared callback has fired when it returns.
 */
const val PREPARATION_MILLIS = 100

/**
 * The theme is set before setup(), because setup() runs onCreate through onResume and the
 * AppCompat views need an AppCompat theme.
 */
fun appCompatActivity(): ActivityController<AppCompatActivity> =
    Robolectric.buildActivity(AppCompatActivity::class.java)
        .also { it.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat) }
        .setup()

/** Shows a Player in an AppCompatActivity as the README's example does. */
fun showPlayer(
    videoUrl: String?,
    thumbnailUrl: String? = null,
    activity: AppCompatActivity = appCompatActivity().get()
): Player {
    val player = Player(activity)
    // Full width and content height, as an app would embed the player.
    activity.setContentView(player, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    // The activity is passed as the owner, which the host tests rely on for lifecycle handling.
    player.configure(activity, videoUrl, thumbnailUrl)
    // Runs tasks already posted without moving the clock, so the player has settled when it is
    // returned.
    idle(0)
    return player
}

/** Registers a video with the shadow of the device's decoder. */
fun video(url: String, durationMillis: Int, mediaInfo: MediaInfo = MediaInfo(durationMillis, PREPARATION_MILLIS)) =
    url.also { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), mediaInfo) }

/**
 * Advances the paused main looper's clock by the given time and runs every task that falls due in
 * it.
 */
fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

fun Player.visibility(id: Int) = findViewById<View>(id).visibility

/**
 * createdFromResId is the drawable resource the image was made from, so callers compare it with
 * R.drawable ids.
 */
fun Player.image(id: Int) = shadowOf(findViewById<ImageView>(id).drawable).createdFromResId

fun Player.tapPlay() = findViewById<View>(R.id.player_image_view_state).performClick()

/**
 * apply returns the player, so calls can chain, as in showPlayer(...).startPlaying().
 */
fun Player.startPlaying() = apply {
    tapPlay()
    idle(PREPARATION_MILLIS.toLong())
}

/**
 * The text reads as "position / duration", e.g. "00:30 / 02:00".
 */
fun Player.time() = findViewById<TextView>(R.id.player_text_view_time).text.toString()

@RunWith(RobolectricTestRunner::class)
class PlayerTest {

    private val controlsId = R.id.player_group_media_control

    @Test
    fun showsThumbnailAndPlayButtonWithControlsGone() {
        // No video() registration here; the test never taps play.
        val player = showPlayer("https://arena.test/video.mp4")

        assertEquals(View.VISIBLE, player.visibility(R.id.player_image_view_thumb))
        assertEquals(View.VISIBLE, player.visibility(R.id.player_image_view_state))
        assertEquals(View.GONE, player.visibility(R.id.player_progress))
        assertEquals(View.GONE, player.visibility(R.id.player_seek_bar_progress))
        assertEquals(View.GONE, player.visibility(R.id.player_image_view_full_screen))
        assertFalse(player.isPlaying())
    }

    @Test
    fun loadsTheThumbnailFromItsUrlAndKeepsThePlaceholderWithoutOne() {
        // A 7×5 PNG is encoded in memory; a width of 7 shows the downloaded image replaced the
        // placeholder.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", it) }
        // Port 0 lets the system pick a free port, which is read back below.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/thumb.png") { exchange ->
            exchange.sendResponseHeaders(200, png.size().toLong())
            exchange.responseBody.use { it.write(png.toByteArray()) }
        }
        server.start()
        try {
            // A player with no thumbnail URL, used to measure the placeholder's width.
            val placeholder = showPlayer("https://arena.test/video.mp4").thumbnail()
            val player = showPlayer("https://arena.test/video.mp4", "http://127.0.0.1:${server.address.port}/thumb.png")
            // Picasso decodes on its own threads and posts the result to the main looper. Each
            // round sleeps real time, then idles the looper, for up to 40 rounds.
            repeat(40) {
                if (player.thumbnail().width != 7) {
                    Thread.sleep(50)
                    idle(100)
                }
            }

            assertEquals(7, player.thumbnail().width)
            // The placeholder is wider than 7 pixels, so the width check above cannot pass on the
            // placeholder.
            assertTrue(placeholder.width > 7)
        } finally {
            // Stopped in finally, so a failed assertion still frees the port.
            server.stop(0)
        }
    }

    private fun Player.thumbnail() =
        (findViewById<ImageView>(R.id.player_image_view_thumb).drawable as BitmapDrawable).bitmap

    @Test
    fun tapPlaysOncePreparedThenPausesAndResumes() {
        val player = showPlayer(video("https://arena.test/a.mp4", 120_000))

        player.tapPlay()
        // While the video prepares, the spinner shows; it goes away once playback starts 100 ms
        // later.
        assertEquals(View.VISIBLE, player.visibility(R.id.player_progress))
        idle(PREPARATION_MILLIS.toLong())
        assertTrue(player.isPlaying())
        assertEquals(R.drawable.player_vector_pause, player.image(R.id.player_image_view_state))
        assertEquals(View.GONE, player.visibility(R.id.player_image_view_thumb))
        assertEquals(View.GONE, player.visibility(R.id.player_progress))

        // A second tap pauses and a third resumes. Preparation is not repeated, so there is no
        // idle in between.
        player.tapPlay()
        assertFalse(player.isPlaying())
        assertEquals(R.drawable.player_vector_play, player.image(R.id.player_image_view_state))
        player.tapPlay()
        assertTrue(player.isPlaying())
    }

    @Test
    fun heartbeatFillsSeekBarAndTime() {
        val player = showPlayer(video("https://arena.test/a.mp4", 120_000)).startPlaying()
        idle(30_000)

        // 30_000 of 120_000 ms is a quarter, so the bar reads 25, which implies a maximum of 100.
        assertEquals(25, player.findViewById<SeekBar>(R.id.player_seek_bar_progress).progress)
        assertEquals("00:30 / 02:00", player.time())

        val longPlayer = showPlayer(video("https://arena.test/long.mp4", 3_725_000)).startPlaying()
        // 3_725_000 ms is 1 h 2 min 5 s. Times of an hour or more show hours unpadded; shorter
        // ones show mm:ss.
        assertEquals("00:00 / 1:02:05", longPlayer.time())
    }

    @Test
    fun lettingGoOfTheSeekBarSeeksToItsPosition() {
        val player = showPlayer(video("https://arena.test/b.mp4", 60_000)).startPlaying()
        val seekBar = player.findViewById<SeekBar>(R.id.player_seek_bar_progress)

        // 50 on the bar stands for 30 s of the 60 s video. onStopTrackingTouch is called directly,
        // as releasing the bar would.
        seekBar.progress = 50
        player.onStopTrackingTouch(seekBar)
        // The wait lets a heartbeat refresh the time text after the seek.
        idle(1_000)

        assertEquals("00:30 / 01:00", player.time())
    }

    @Test
    fun touchingTheVideoTogglesControlsThatHideAfterFiveSeconds() {
        val player = showPlayer(video("https://arena.test/a.mp4", 120_000)).startPlaying()
        // A single ACTION_DOWN at (1, 1) on the video surface counts as a touch.
        val touch = { player.findViewById<View>(R.id.player_view).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0)) }

        // Right after playback starts, the controls show; after 5 s the controls and the
        // play/pause button are gone.
        assertEquals(View.VISIBLE, player.visibility(controlsId))
        idle(5_000)
        assertEquals(View.GONE, player.visibility(controlsId))
        assertEquals(View.GONE, player.visibility(R.id.player_image_view_state))
        touch()
        assertEquals(View.VISIBLE, player.visibility(controlsId))
        assertEquals(View.VISIBLE, player.visibility(R.id.player_image_view_state))
        // A second touch while the controls show hides them again.
        touch()
        assertEquals(View.GONE, player.visibility(controlsId))
    }

    @Test
    fun bufferingShowsProgressAndHidesControlsUntilItEnds() {
        // The shadow decoder stalls 1 s into playback for 2 s, firing buffering start and end.
        val mediaInfo = MediaInfo(120_000, PREPARATION_MILLIS).apply { scheduleBufferUnderrunAtOffset(1_000, 2_000) }
        val player = showPlayer(video("https://arena.test/b.mp4", 120_000, mediaInfo)).startPlaying()

        idle(1_000)
        assertEquals(View.VISIBLE, player.visibility(R.id.player_progress))
        assertEquals(View.GONE, player.visibility(controlsId))
        // By 3 s the underrun has ended, so the spinner goes and the controls come back.
        idle(2_000)
        assertEquals(View.GONE, player.visibility(R.id.player_progress))
        assertEquals(View.VISIBLE, player.visibility(controlsId))
    }

    @Test
    fun theEndBringsTheThumbnailBackAndATapPlaysFromTheStart() {
        val player = showPlayer(video("https://arena.test/short.mp4", 10_000)).startPlaying()

        // The video is 10 s long, so this idle reaches its end.
        idle(10_000)
        assertFalse(player.isPlaying())
        assertEquals(View.VISIBLE, player.visibility(R.id.player_image_view_thumb))
        assertEquals(R.drawable.player_vector_play, player.image(R.id.player_image_view_state))

        // Playing after the end starts again from 00:00.
        player.startPlaying()
        assertTrue(player.isPlaying())
        assertEquals("00:00 / 00:10", player.time())
    }

    @Test
    fun stopAndLeavingTheWindowStopPlaybackOnlyOnceItRuns() {
        val player = showPlayer(video("https://arena.test/b.mp4", 60_000))

        // A stop before anything has played is expected to change nothing: the tap that follows
        // still starts loading.
        player.stop()
        player.tapPlay()
        assertEquals(View.VISIBLE, player.visibility(R.id.player_progress))

        idle(PREPARATION_MILLIS.toLong())
        // Once prepared, stop is expected to halt playback, show the thumbnail and hide the
        // controls.
        player.stop()
        assertFalse(player.isPlaying())
        assertEquals(View.VISIBLE, player.visibility(R.id.player_image_view_thumb))
        assertEquals(View.GONE, player.visibility(controlsId))

        player.startPlaying()
        (player.parent as ViewGroup).removeView(player)
        // Removing the player from its parent detaches it from the window, which the test expects
        // to stop playback too.
        assertFalse(player.isPlaying())
        assertEquals(View.VISIBLE, player.visibility(R.id.player_image_view_thumb))
    }
}
