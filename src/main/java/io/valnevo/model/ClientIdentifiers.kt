package io.valnevo.model

/**
 * Holds the device and app identification data.
 */
data class ClientIdentifiers(
    val identification: String,
    val versionName: String,
    val versionCode: String,
    val manufacturer: String,
    val model: String,
    val osVersion: String,
    val clid: String
)
