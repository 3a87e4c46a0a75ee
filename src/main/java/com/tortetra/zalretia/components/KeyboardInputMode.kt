/*
 * Names two keyboard input modes, system and custom, to choose between.
 */
package com.tortetra.zalretia.components

enum class KeyboardInputMode { System, Custom }
