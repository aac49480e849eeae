package com.fenlezo.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

/** Загружает превью изображения для ячейки сетки. */
suspend fun loadImageCellThumb(context: Context, uri: Uri): Bitmap? = loadThumb(context, uri)
