// Stand-in for the NoPlayer library's video view: a SurfaceView whose surface the player draws on.
package com.novoda.noplayer

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView

class NoPlayerView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null
) : SurfaceView(context, attributeSet)
