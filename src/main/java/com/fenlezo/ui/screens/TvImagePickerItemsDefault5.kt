package com.fenlezo.ui.screens

import android.net.Uri
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Содержимое ячейки сетки: превью изображения, по нажатию передаёт его в onPicked. */
class TvImagePickerItemsDefault5(
    private val items: List<Uri>,
    private val uiScale: Float,
    private val onPicked: (Uri) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val uri = items[index]
        // The click action is remembered for each pair of onPicked and uri, so recomposition keeps
        // the same instance until either one changes.
        val onClick = remember(onPicked, uri) { TvImagePickerPickAction(onPicked, uri) }
        ImageCell(uri, uiScale, onClick)
    }
}
