package com.fenlezo.ui.screens

/** Ключ элемента по умолчанию: ключ не задан. */
object TvImagePickerItemsDefault1 : (Any?) -> Nothing? {
    /**
     * Returning null means no stable key is used, so the grid falls back to keys based on
     * position.
     */
    override fun invoke(item: Any?): Nothing? = null
}
