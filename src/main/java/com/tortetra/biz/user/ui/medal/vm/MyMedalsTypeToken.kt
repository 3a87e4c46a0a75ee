/*
 * Carries the List<MedalBean> type Gson needs to rebuild medal lists.
 */
package com.tortetra.biz.user.ui.medal.vm

import com.google.gson.reflect.TypeToken
import com.tortetra.biz.user.model.MedalBean

class MyMedalsTypeToken : TypeToken<List<MedalBean>>()
