package com.fenlezo.ui.screens

import com.fenlezo.data.AppInfo

// Maps a list index to the key of the item at that index.
class ItemsKeyLambda(private val items: List<AppInfo>, private val key: (AppInfo) -> Any) : Function1<Int, Any> {
  /**
   * Throws if index is outside items; the key function must give distinct values, since lazy lists
   * require unique keys.
   */
  override operator fun invoke(index: Int): Any = key(items[index])
}
