package com.tortetra.network.model

/**
 *  网络请求上传文件的 Status
 */
enum class NetWorkFileUploadStatus {
    // 文件路径 file 无法解析
    FileNoExist,

    // 文件无法读取
    FileNoRead,

    // 开始上传
    UploadStart,

    // 上传中
    Uploading,

    // 上传成功
    UploadSuccess,

    // 上传失败
    UploadFailure
}
