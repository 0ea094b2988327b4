/*
 * Holds one download's source, destination, status and byte progress as an immutable value.
 */
package com.valnetra.vrstation

data class DownloadItem(
    val id: Int,
    val url: String,
    val status: Status,
    val fileName: String,
    val dirPath:String,
    val totalBytes: Long,
    val downloadedBytes: Long
)
