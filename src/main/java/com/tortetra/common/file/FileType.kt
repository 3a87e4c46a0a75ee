/*
 * Sealed set of singleton file categories, each carrying a fixed integer code from 0 to 5.
 */
package com.tortetra.common.file

sealed class FileType(val typeCode: Int) {

    object UNKNOWN : FileType(0)
    object IMAGE : FileType(1)
    object AUDIO : FileType(2)
    object VIDEO : FileType(3)
    object COMPRESS : FileType(4)
    object OTHER : FileType(5)

}
