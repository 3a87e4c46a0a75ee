/*
 * Gives Gson the full AppUpdateBean type so JSON can be read into it.
 */
package com.tortetra.muhome.ui.home.vm

import com.google.gson.reflect.TypeToken

class AppUpdateBeanTypeToken : TypeToken<AppUpdateBean>()
