/*
 * Type token that lets Gson deserialize JSON into the generic AddKidResData type.
 */
package com.tortetra.biz.user.ui.userinfo.vm

import com.google.gson.reflect.TypeToken

internal class AddKidResDataType : TypeToken<AddKidResData>()
