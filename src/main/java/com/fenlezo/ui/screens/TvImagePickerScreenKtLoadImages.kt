package com.fenlezo.ui.screens

import android.content.Context
import android.net.Uri

/** Загружает список изображений для экрана выбора. */
suspend fun loadImagesForPicker(context: Context): List<Uri> = loadImages(context)
