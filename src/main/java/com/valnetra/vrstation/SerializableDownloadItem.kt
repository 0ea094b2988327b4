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
