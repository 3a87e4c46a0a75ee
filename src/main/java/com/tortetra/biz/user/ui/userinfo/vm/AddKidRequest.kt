package com.tortetra.biz.user.ui.userinfo.vm

/** Builds the request parameters for adding a kid; blank area codes are left out. */
fun buildAddKidParams(
    nickname: String,
    sex: Int,
    grade: Int,
    provinceCode: String?,
    cityCode: String?
): Map<String, Any> {
    return buildMap {
        put("nickname", nickname)
        put("sex", sex)
        put("grade", grade)
        // Null, empty or whitespace-only codes leave the key out entirely, so a blank code is
        // never sent.
        if (!provinceCode.isNullOrBlank()) {
            put("provinceCode", provinceCode)
        }
        if (!cityCode.isNullOrBlank()) {
            put("cityCode", cityCode)
        }
    }
}
