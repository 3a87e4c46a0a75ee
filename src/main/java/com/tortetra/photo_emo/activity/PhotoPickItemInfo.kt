/*
 * Describes one picked media item and makes it Parcelable so lists of items can travel in Intents.
 * writeToParcel and the Parcel constructor must write and read fields in the same order, and the
 * CREATOR companion rebuilds items through that constructor. A rotation of 90 or 270 degrees swaps
 * width and height for both the aspect ratio and the display size.
 */
package com.tortetra.photo_emo.activity

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

public class PhotoPickItemInfo(
    public val id: Long,
    public val name: String,
    public val width: Int,
    public val height: Int,
    public val uri: Uri,
    public val rotation: Int,
    public val duration: Long,
    public val mediaType: Int,
    public val mimeType: String
) : Parcelable {

    public val isRotated: Boolean
        get() = rotation == 90 || rotation == 270

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeString(name)
        dest.writeInt(width)
        dest.writeInt(height)
        dest.writeParcelable(uri, flags)
        dest.writeInt(rotation)
        dest.writeLong(duration)
        dest.writeInt(mediaType)
        dest.writeString(mimeType)
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A null name or Uri throws,
     * while a null mimeType becomes an empty string.
     */
    public constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readInt(),
        parcel.readParcelable<Uri>(Uri::class.java.classLoader)!!,
        parcel.readInt(),
        parcel.readLong(),
        parcel.readInt(),
        parcel.readString() ?: ""
    )

    //比例
    public fun getAspectRatio(): Float {
        // Returns -1 when either dimension is non-positive. Otherwise, for example, a 4000x3000
        // image rotated 90 degrees gives 3000/4000 = 0.75.
        if (height <= 0 || width <= 0) {
            return -1f
        }
        return if (isRotated) {
            height.toFloat() / width
        } else {
            width.toFloat() / height
        }
    }

    // Width and height as displayed, swapped when rotated by 90 or 270 degrees
    public val displayWidth: Int by lazy {
        if (isRotated) {
            height
        } else {
            width
        }
    }
    public val displayHeight: Int by lazy {
        if (isRotated) {
            width
        } else {
            height
        }
    }

    public companion object CREATOR : Parcelable.Creator<PhotoPickItemInfo> {
        override fun createFromParcel(parcel: Parcel): PhotoPickItemInfo {
            return PhotoPickItemInfo(parcel)
        }

        override fun newArray(size: Int): Array<PhotoPickItemInfo?> {
            return arrayOfNulls(size)
        }
    }
}
