package com.tortetra.network.util

import com.google.gson.reflect.TypeToken

/**
 * Type the response data is parsed into.
 */
internal class SendRequestTypeToken : TypeToken<Any>()
