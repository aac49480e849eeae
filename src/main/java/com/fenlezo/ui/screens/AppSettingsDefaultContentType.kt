package com.fenlezo.ui.screens

/** Tipo de conteúdo padrão dos itens da lista: sempre null. */
object AppSettingsDefaultContentType : (Any?) -> Any? {
    /**
     * Returning null for every item puts all rows under one shared content type.
     */
    override fun invoke(p1: Any?): Any? = null
}
