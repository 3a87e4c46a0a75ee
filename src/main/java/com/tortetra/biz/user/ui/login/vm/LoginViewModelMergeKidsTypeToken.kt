package com.tortetra.biz.user.ui.login.vm

import com.google.gson.reflect.TypeToken
import com.tortetra.biz.user.model.UserBean

// mergeKids 请求结果按 UserBean 反序列化所用的类型令牌
class LoginViewModelMergeKidsTypeToken : TypeToken<UserBean>()
