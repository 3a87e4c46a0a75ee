/*
 * Declares PhotoModule, an empty class with no members or behaviour.
 */
package com.tortetra.photo

class PhotoModule
