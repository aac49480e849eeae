/*
 * Groups version info and download progress into one immutable value.
 */
package com.fenlezo.ui.dialogs

/**
 * Only currentVersion is required; the rest default to null, false or zero.
 */
data class UpdateState(
    val currentVersion: String,
    val newVersion: String? = null,
    val downloading: Boolean = false,
    val progress: Float = 0f,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long = 0L,
    val speedBps: Long = 0L,
    val message: String? = null
)
