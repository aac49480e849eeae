package com.fenlezo.ui.screens

import com.fenlezo.data.AppInfo

// Maps a list index to the content type of the item at that index.
class ItemsContentTypeLambda(private val items: List<AppInfo>, private val contentType: (AppInfo) -> Any?) : Function1<Int, Any?> {
  /**
   * Throws if index is outside items; a null result puts the item in the same reuse group as other
   * null types.
   */
  override operator fun invoke(index: Int): Any? = contentType(items[index])
}
