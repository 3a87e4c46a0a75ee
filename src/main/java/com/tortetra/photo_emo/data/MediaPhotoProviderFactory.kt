package com.tortetra.photo_emo.data

/**
 * Creates the [PhotoProvider] for a [MediaModel].
 */
interface MediaPhotoProviderFactory{
    /**
     * The result is non-null, so a provider is needed for every model.
     */
    fun create(model: MediaModel): PhotoProvider
}
