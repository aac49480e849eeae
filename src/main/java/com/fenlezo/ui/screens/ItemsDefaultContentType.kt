package com.fenlezo.ui.screens

// Default content type for list items: every item gets none.
object ItemsDefaultContentType : Function1<Any?, Nothing?> {
  /**
   * Returns null for any argument, so all items share one content type and any item slot can be
   * reused for any other.
   */
  override operator fun invoke(it: Any?): Nothing? = null
}
