package com.fenlezo.ui.screens

import android.net.Uri

/** Передаёт выбранное изображение в обработчик выбора. */
internal class TvImagePickerPickAction(
    private val onPicked: (Uri) -> Unit,
    private val uri: Uri,
) : () -> Unit {
    /**
     * The Uri is captured at construction, so every click reports the same image.
     */
    override fun invoke() {
        onPicked(uri)
    }
}
