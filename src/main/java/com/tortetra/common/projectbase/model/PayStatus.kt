package com.tortetra.common.projectbase.model

/**
 * Reordering these constants changes their ordinals, so add new states at the end.
 */
enum class PayStatus{
    SUCCESS,  //成功
    FAIL,  //失败
    CANCEL,    //用户取消
    IDLE,      //无支付
    PAYING,    //支付中
}
