package com.tortetra.common.file

/**
 * File kinds told apart by the first bytes of the file (hex of the header read by FileUtil).
 */
enum class FileMetaData(val headerHex: String, val fileType: FileType) {
    UNKNOWN("", FileType.UNKNOWN),
    JPEG("FFD8FF", FileType.IMAGE),
    PNG("89504E47", FileType.IMAGE),
    GIF("47494638", FileType.IMAGE),
    WEBP("52494646", FileType.IMAGE),
    MP3("494433", FileType.AUDIO),
    MP4("00000020", FileType.VIDEO),
    ZIP("504B0304", FileType.COMPRESS),
    PDF("25504446", FileType.OTHER);

    companion object {
        fun fromHeaderHex(headerHex: String): FileMetaData =
            entries.firstOrNull { it != UNKNOWN && headerHex.startsWith(it.headerHex, ignoreCase = true) } ?: UNKNOWN
    }
}
