package com.tortetra.network.constant

object NetWorkConstant {
     /**
      * This single value selects the base URL that is built below.
      */
     val environment: Environment = Environment.RELEASE //改环境
    /**
     * Ensures baseUrl ends with "/", so relative paths append without a missing separator.
     */
    /**
     * A run may point the app at another server (e.g. a local stand-in) with this Java system
     * property; without it the environment's URL below is used.
     */
    const val BASE_URL_PROPERTY = "shengma.baseUrl"

    /** The device risk report's key (Base64 of 32 bytes), shared with the server: a build's setting. */
    const val DEVICE_REPORT_KEY_PROPERTY = "shengma.deviceReportKey"

    val baseUrl = withTrailingSlash(System.getProperty(BASE_URL_PROPERTY)?.takeIf { it.isNotBlank() } ?: when (environment) {
        Environment.DEVELOP -> "https://dev.api.example/studyapi/" // 开发环境
        Environment.STAGING -> "https://staging.api.example/studyapi/" // 灰度环境
        Environment.RELEASE -> "https://api.example/studyapi/" // 正式环境
    })

    /**
     * 确保URL以斜杠(/)结尾
     */
    private fun withTrailingSlash(url: String): String {
        return if (url.endsWith("/")) url else "$url/"
    }

    @JvmName("requireBaseUrl")
    fun getBaseUrl(): String = baseUrl
}
