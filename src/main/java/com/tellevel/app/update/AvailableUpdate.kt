package com.tellevel.app.update

/** A release named by the update manifest; [size] is -1 when unknown, [sig] is Base64. */
data class AvailableUpdate(
    val versionCode: Int,
    val versionName: String,
    val url: String,
    val sha256: String,
    val size: Long,
    val sig: String,
)
