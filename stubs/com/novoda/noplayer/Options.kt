// Stand-in for the NoPlayer library's load options. MediaPlayer plays progressive H264 itself and
// picks no bitrate, so the stand-in keeps these values only as given.
package com.novoda.noplayer

enum class ContentType { H264 }

class Options(
    val contentType: ContentType,
    val minDurationBeforeQualityIncreaseInMillis: Int,
    val maxInitialBitrate: Int
)

class OptionsBuilder {

    private var contentType = ContentType.H264
    private var minDurationBeforeQualityIncreaseInMillis = 0
    private var maxInitialBitrate = 0

    fun withContentType(contentType: ContentType) = apply { this.contentType = contentType }

    fun withMinDurationBeforeQualityIncreaseInMillis(millis: Int) =
        apply { minDurationBeforeQualityIncreaseInMillis = millis }

    fun withMaxInitialBitrate(bitsPerSecond: Int) = apply { maxInitialBitrate = bitsPerSecond }

    fun build() = Options(contentType, minDurationBeforeQualityIncreaseInMillis, maxInitialBitrate)
}
