/*
 * Chooses between the system keyboard and the custom in-app keyboard for division input.
 */
package com.tortetra.zalretia.components

enum class DivisionKeyboardMode { System, Custom }
