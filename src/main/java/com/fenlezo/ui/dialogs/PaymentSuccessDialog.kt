/*
 * Shows a confirmation dialog after a key purchase, with a title and close control, the key's name
 * when one is given, and a full-width button to start the VPN. The composable keeps no state of
 * its own, so the caller decides when it appears. Closing the title calls the same onDismiss that
 * GlassDialog gets, while only the button reaches onStartVpn.
 */
package com.fenlezo.ui.dialogs

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenlezo.ui.components.GlassDialog
import com.fenlezo.ui.components.ThemedButton
import com.fenlezo.ui.components.ThemedTitleWithClose
import com.fenlezo.ui.theme.ThemeFontColor

@Composable
fun PaymentSuccessDialog(keyName: String, onStartVpn: () -> Unit, onDismiss: () -> Unit) {
    GlassDialog(onDismiss = onDismiss) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            ThemedTitleWithClose(
                text = "Ключ успешно куплен!",
                onClose = onDismiss,
                fontSize = 16.sp,
                modifier = Modifier.fillMaxWidth()
            )
            // An empty keyName skips both the name and its 8.dp spacer. The title then sits 20.dp
            // above the button instead of being followed by 8.dp, the name and 20.dp.
            if (keyName.isNotEmpty()) {
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = keyName,
                    color = ThemeFontColor.color,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center
                )
            }
            Spacer(modifier = Modifier.height(20.dp))
            ThemedButton(
                text = "Запустить VPN",
                onClick = onStartVpn,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}
