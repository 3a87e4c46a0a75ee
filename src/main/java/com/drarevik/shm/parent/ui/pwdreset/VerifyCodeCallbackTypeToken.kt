/*
 * Supplies the Any type token for VerifyCodeCallback's data conversion.
 */
package com.drarevik.shm.parent.ui.pwdreset

import com.google.gson.reflect.TypeToken

internal class VerifyCodeCallbackTypeToken : TypeToken<Any>()
