package com.fenlezo.ui.screens

/** Тип содержимого элемента сетки по его индексу. */
class TvImagePickerItemsDefault4(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * Items with equal content types can have their compositions reused by the grid.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
