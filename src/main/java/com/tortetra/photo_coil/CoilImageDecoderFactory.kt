/*
 * Chooses how Coil decodes a fetched image source. Requests flagged with the useLongImageDecoder
 * extra go to CoilLongImageDecoder and all others go to BitmapFactoryDecoder, with both sharing
 * one semaphore that caps concurrent decodes.
 */
package com.tortetra.photo_coil

import coil3.ImageLoader
import coil3.decode.BitmapFactoryDecoder
import coil3.decode.Decoder
import coil3.fetch.SourceFetchResult
import coil3.getExtra
import coil3.request.Options
import com.tortetra.photo_emo.data.CoilRequestExtras
import kotlinx.coroutines.sync.Semaphore

/**
 * 图片解码
 */
class CoilImageDecoderFactory(maxParallelism: Int = 4) : Decoder.Factory {
    /**
     * Shared by every decoder this factory creates; by default it allows four decodes at once.
     */
    private val parallelismLock = Semaphore(maxParallelism)

    override fun create(
        result: SourceFetchResult,
        options: Options,
        imageLoader: ImageLoader
    ): Decoder? {
        if(options.getExtra(CoilRequestExtras.useLongImageDecoder)){
            return CoilLongImageDecoder(result.source, options, parallelismLock)
        }

        return BitmapFactoryDecoder(result.source, options, parallelismLock)
    }

    companion object {
        val instance by lazy {
            CoilImageDecoderFactory()
        }
    }
}
