package im.arena.player

/**
 * View data that represent the player.
 */
class PlayerViewData(
        val playerState: PlayerState,
        val error: Throwable? = null
)
