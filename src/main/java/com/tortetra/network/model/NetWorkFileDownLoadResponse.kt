package com.tortetra.network.model

/**
 *  网络请求返回的文件下载结果的 model
 *  @param networkFileStatus 网络请求状态
 *  @param code 代码的code
 *  @param progress 返回的 current 字节信息
 *  @param errorMsg 关联的错误文件的信息
 */
data class NetWorkFileDownLoadResponse(
    val networkFileStatus: NetWorkFileDownLoadStatus = NetWorkFileDownLoadStatus.DownLoadStart,
    val progress: Float = 0.0F,
    val errorMsg:String = "",
    val code:String = "-1000",
)
