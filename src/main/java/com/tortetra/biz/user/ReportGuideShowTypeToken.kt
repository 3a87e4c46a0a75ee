/*
 * Gson type token for deserializing JSON into BaseBean.
 */
package com.tortetra.biz.user

import com.google.gson.reflect.TypeToken
import com.tortetra.base.model.BaseBean

class ReportGuideShowTypeToken : TypeToken<BaseBean>()
