package com.tortetra.network.model

/**
 *  网络请求下载文件的 Status
 */
enum class NetWorkFileDownLoadStatus {
    // 开始下载
    DownLoadStart,

    // 加载中
    DownLoading,

    // 下载成功
    DownLoadSuccess,

    // 下载失败
    DownLoadFailure
}
