/*
 * Type token that NicknameCheckCallback uses to convert response data into NicknameCheckData.
 */
package com.tortetra.biz.user.ui.userinfo.vm

import com.google.gson.reflect.TypeToken

internal class NicknameCheckDataType : TypeToken<NicknameCheckData>()
