package com.fenlezo.ui.screens

/** Converte o índice de um item na chave calculada para ele. */
class AppSettingsItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * Index must be within items; out-of-range indexes throw from the list lookup.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
