package com.tortetra.network.model

/**
 * 网络请求状态枚举
 *
 * 描述:
 * - 用于表示网络请求的不同状态：开始、成功、失败
 */
enum class NetWorkStatus {
    /**
     * This is the initial value of netWorkStatus in NetWorkResponse until it is reassigned.
     */
    Start,
    Success,
    Failure
}
