package com.fenlezo.ui.screens

/** Ключ элемента сетки по его индексу. */
class TvImagePickerItemsDefault2(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, otherwise the lookup throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
