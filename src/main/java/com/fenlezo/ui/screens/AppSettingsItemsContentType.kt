package com.fenlezo.ui.screens

/** Converte o índice de um item no tipo de conteúdo calculado para ele. */
class AppSettingsItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Same index rule as the key mapper; reuses items to compute each row's type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
