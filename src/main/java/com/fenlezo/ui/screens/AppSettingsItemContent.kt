package com.fenlezo.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.fenlezo.data.AppInfo
import com.fenlezo.data.SplitTunnelConfig

class AppSettingsItemContent(
    private val items: List<Any?>,
    private val context: Context,
    private val vpnApps: MutableState<Set<String>>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if any entry is not an AppInfo.
        val app = items[index] as AppInfo
        val on = vpnApps.value.contains(app.packageName)
        // Adiciona ou remove o app do conjunto que passa pela VPN e persiste a escolha
        val onToggle = remember(app, context) {
            { selected: Boolean ->
                val newSet = if (selected) {
                    vpnApps.value + app.packageName
                } else {
                    vpnApps.value - app.packageName
                }
                // A new set is assigned, not mutated in place, so observers of the state see the
                // change.
                vpnApps.value = newSet
                // Persists the state just written, so stored and shown selections match.
                SplitTunnelConfig.setVpnApps(context, vpnApps.value)
            }
        }
        AppToggleRow(app, on, onToggle)
    }
}
