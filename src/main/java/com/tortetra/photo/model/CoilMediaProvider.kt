/*
 * Declares an empty model class with no members or behaviour.
 */
package com.tortetra.photo.model

class CoilMediaProvider
