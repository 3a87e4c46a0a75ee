/*
 * Subclass of the AndroidX FileProvider that adds nothing of its own.
 */
package com.tortetra.shengma

import androidx.core.content.FileProvider

class CusFileProvider:FileProvider() {
}
