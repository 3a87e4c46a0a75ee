/*
 * Declares PhotoRouter, a class with no members or behaviour.
 */
package com.tortetra.photo

class PhotoRouter {
}
