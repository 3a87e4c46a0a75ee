package com.tortetra.biz.user.ui.userinfo.vm

import com.google.gson.reflect.TypeToken

/**
 * submitCheckInfo 接口返回 data 的 Any 类型标记
 */
class SubmitCheckInfoTypeToken : TypeToken<Any?>()
