/*
 * Draws one lazy-list row for the app at an index, showing its split-tunnel route and, on change,
 * saving it before reloading every route into the shared state.
 */
package com.fenlezo.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.fenlezo.data.AppInfo
import com.fenlezo.data.SplitTunnelConfig
import com.fenlezo.ui.components.AppRouteRow

class AppRouteItemContent(private val items: List<AppInfo>, private val context: Context, private val routes: MutableState<Map<String, SplitTunnelConfig.AppRoute>>) {
  @Composable
  operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
    val app = items[index]
    // Apps with no stored route show RECOMMENDED; onChange reloads the whole map rather than
    // editing one entry, so the row shows what was saved.
    AppRouteRow(
      appName = app.appName,
      packageName = app.packageName,
      value = routes.value[app.packageName] ?: SplitTunnelConfig.AppRoute.RECOMMENDED,
      onChange = { newRoute ->
        SplitTunnelConfig.setRoute(context, app.packageName, newRoute)
        routes.value = SplitTunnelConfig.getAllRoutes(context)
      }
    )
  }
}
