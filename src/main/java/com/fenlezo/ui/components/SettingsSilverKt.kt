package com.fenlezo.ui.components

import android.graphics.drawable.Drawable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenlezo.data.SplitTunnelConfig

private fun silverTriSliderValue(currentValue: State<SplitTunnelConfig.AppRoute>): SplitTunnelConfig.AppRoute {
    return currentValue.value
}

private fun silverTriSliderFrac(frac: State<Float>): Float {
    return frac.value
}

@Composable
fun AppRouteRow(
    appName: String,
    packageName: String,
    value: SplitTunnelConfig.AppRoute,
    onChange: (SplitTunnelConfig.AppRoute) -> Unit,
) {
    val context = LocalContext.current
    // Keyed on packageName so a recycled row for a different app starts with no icon instead of
    // showing the previous app's icon until the new one loads.
    val icon = remember(packageName) { mutableStateOf<Drawable?>(null) }
    // Load the app icon off the main thread; it becomes the slider knob.
    LaunchedEffect(packageName) {
        // withContext returns to the effect's own context, so the state write happens off the IO
        // thread.
        icon.value = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            try {
                context.packageManager.getApplicationIcon(packageName)
            } catch (e: Exception) {
                null
            }
        }
    }

    // Label on top, slider centered between equal spacers below.
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalAlignment =
            Alignment.CenterHorizontally
    ) {
        EngravedText(appName, fontSize = 14.sp, bold = true)
        Spacer(Modifier.height(6.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top
        ) {
            // The weights add up to 3 (0.5 + 2 + 0.5), so the slider takes two thirds of the row
            // width, with equal margins on each side.
            Spacer(Modifier.weight(0.5f))
            SilverTriSlider(
                value = value,
                onChange = onChange,
                modifier = Modifier
                    .weight(2f)
                    .fillMaxWidth(),
                knobIcon = icon.value
            )
            Spacer(Modifier.weight(0.5f))
        }
    }
}
