package com.valnetra.vrstation

import kotlinx.serialization.Serializable

/**
 * All fields are Strings or Longs, so the generated serializer needs no custom serializers.
 */
@Serializable
data class SerializableDownloadItem(
    val url: String,
    val status: String,
    val fileName: String,
    val dirPath: String,
    val totalBytes: Long,
    val downloadedBytes: Long
)

fun DownloadItem.toSerializable() =
    SerializableDownloadItem(url, status.name, fileName, dirPath, totalBytes, downloadedBytes)

/** The id is not stored: a loaded entry has id 0, no live request. */
fun SerializableDownloadItem.toDomain() =
    DownloadItem(0, url, Status.valueOf(status), fileName, dirPath, totalBytes, downloadedBytes)
