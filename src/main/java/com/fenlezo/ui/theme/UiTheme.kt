/*
 * Lists the UI themes, each with a stored id and a display label.
 */
package com.fenlezo.ui.theme

enum class UiTheme(val id: String, val label: String) {
    SILVER("silver", "Серебро"),
    GLASS("glass", "Стекло");

    companion object {
        /**
         * A null or unknown id falls back to SILVER.
         */
        fun from(id: String?): UiTheme =
            entries.firstOrNull { it.id == id } ?: SILVER
    }
}
