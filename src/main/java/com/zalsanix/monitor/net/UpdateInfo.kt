package com.zalsanix.monitor.net

/** 一条版本更新信息。 */
data class UpdateInfo(
    val version: String,        // 展示用版本名，如 1.2.0
    val versionCode: Int,
    val apkUrl: String,         // APK 的下载地址
    val size: Long,             // 字节数（0 则不展示）
    val md5: String,            // 安装包 MD5（下载完成后校验用，空则跳过）
    val note: String,           // 更新说明
    val force: Boolean,         // 是否强制更新
)
