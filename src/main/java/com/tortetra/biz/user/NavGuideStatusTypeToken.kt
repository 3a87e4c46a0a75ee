/*
 * Gson type token GuideStatusCallback uses to convert response data into NavGuideStatus.
 */
package com.tortetra.biz.user

import com.google.gson.reflect.TypeToken

class NavGuideStatusTypeToken : TypeToken<NavGuideStatus>()
