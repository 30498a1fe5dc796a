/*
 * Robolectric tests of how a Player behaves inside its hosting activity: the full-screen button,
 * the system bars on rotation, the host's lifecycle, window focus, saved state and the reported
 * duration. Each test builds its player with the helpers in PlayerTest.kt. The video URL is
 * registered with the shadow MediaPlayer first, so it has a known 90-second length and a 100 ms
 * preparation.
 */
package im.arena.player

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Parcelable
import android.util.SparseArray
import android.view.ContextThemeWrapper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerHostTest {

    /**
     * JUnit builds a new instance for each test, so this registration runs again before every
     * test.
     */
    private val videoUrl = video("https://arena.test/c.mp4", 90_000)

    @Test
    fun fullScreenButtonTurnsTheActivityOnlyInAnAppCompatActivity() {
        val player = showPlayer(videoUrl)
        val activity = player.context as AppCompatActivity
        // A lambda, so that the same tap can be made on the second, differently hosted player
        // further down.
        val tapFullScreen = { target: Player -> target.findViewById<View>(R.id.player_image_view_full_screen).performClick() }

        tapFullScreen(player)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        assertTrue(player.isFullScreen())
        // image() compares the resource id the icon was inflated from, not the bitmap.
        assertEquals(R.drawable.player_vector_exit_full_screen, player.image(R.id.player_image_view_full_screen))
        tapFullScreen(player)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertEquals(R.drawable.player_vector_enter_full_screen, player.image(R.id.player_image_view_full_screen))

        // This player's context only wraps the activity. The test expects the tap to leave the
        // orientation at portrait, so the rotation applies only when the context is the
        // AppCompatActivity itself.
        tapFullScreen(Player(ContextThemeWrapper(activity, androidx.appcompat.R.style.Theme_AppCompat)))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    }

    @Test
    fun landscapeHidesTheSystemBarsAndPortraitBringsThemBack() {
        val player = showPlayer(videoUrl)
        val decorView = (player.context as AppCompatActivity).window.decorView

        // The new Configuration goes straight to the view; the activity itself does not rotate.
        player.dispatchConfigurationChanged(Configuration().apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        val hidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        // The mask checks only the two hiding flags. The portrait check below expects every system
        // UI flag cleared.
        assertEquals(hidden, decorView.systemUiVisibility and hidden)
        player.dispatchConfigurationChanged(Configuration().apply { orientation = Configuration.ORIENTATION_PORTRAIT })
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, decorView.systemUiVisibility)
    }

    @Test
    fun hostPausesStopsAndOnDestroyReleasesThePlayer() {
        // The controller is kept so the test can drive pause, stop and destroy. showPlayer passes
        // this activity to configure as the owner.
        val host = appCompatActivity()
        val player = showPlayer(videoUrl, activity = host.get()).startPlaying()

        host.pause()
        assertFalse(player.isPlaying())
        assertEquals(R.drawable.player_vector_play, player.image(R.id.player_image_view_state))
        host.stop()
        assertEquals(View.VISIBLE, player.visibility(R.id.player_image_view_thumb))

        // The test expects a tap after destroy to bring up no loading spinner.
        host.destroy()
        player.tapPlay()
        assertEquals(View.GONE, player.visibility(R.id.player_progress))
    }

    @Test
    fun withoutAnOwnerTheHostsLifecycleLeavesThePlayerAlone() {
        val host = appCompatActivity()
        // Configured with a null owner, so the test expects the host's pause and stop not to reach
        // the player.
        val player = Player(host.get()).apply { configure(null, videoUrl, null) }
        host.get().setContentView(player)

        player.startPlaying()
        host.pause().stop()
        assertTrue(player.isPlaying())
    }

    @Test
    fun losingWindowFocusPausesAndRegainingItResumes() {
        val player = showPlayer(videoUrl).startPlaying()

        player.onWindowFocusChanged(false)
        assertFalse(player.isPlaying())
        player.onWindowFocusChanged(true)
        assertTrue(player.isPlaying())
    }

    @Test
    fun aPausedPlayerRestoresAsPaused() {
        // saveHierarchyState stores state only for views that have an id, and restore matches it
        // by the same id, so both players get id 1.
        val player = showPlayer(videoUrl).startPlaying().apply { id = 1 }
        player.tapPlay()
        val state = SparseArray<Parcelable>().also { player.saveHierarchyState(it) }

        // This player is playing when the saved paused state arrives, so the restore has to pause
        // it.
        val restored = showPlayer(videoUrl).startPlaying().apply { id = 1 }
        restored.restoreHierarchyState(state)
        assertFalse(restored.isPlaying())
        restored.tapPlay()
        assertTrue(restored.isPlaying())
    }

    @Test
    fun durationIsTheLoadedVideosLength() {
        // Expects the 90_000 ms given to video() above.
        assertEquals(90_000L, showPlayer(videoUrl).startPlaying().duration())
    }
}
