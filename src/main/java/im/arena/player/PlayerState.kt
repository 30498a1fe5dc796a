package im.arena.player

/**
 * Enum that represents the state of the player.
 * This can either be initialize, loading source, playing, pause, stop, request full screen,
 * exit full screen, completed, error or release.
 */
enum class PlayerState {

    // Initialize process.
    INITIALIZE,

    // Load source.
    LOAD_SOURCE,

    // Playing.
    PLAYING,

    // Pause.
    PAUSE,

    // Stop.
    STOP,

    // Request full screen.
    REQUEST_FULLSCREEN,

    // Exit full screen.
    EXIT_FULLSCREEN,

    // Completed.
    COMPLETED,

    // Error.
    ERROR,

    // Release player.
    RELEASE
}
