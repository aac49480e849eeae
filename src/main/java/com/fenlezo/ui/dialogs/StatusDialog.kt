/*
 * Shows a status message in a GlassDialog with one primary button. The button's label depends on
 * whether autoStarted is set. The caller supplies the text and both callbacks and holds all state,
 * and dismissing the dialog reaches onDismiss.
 */
package com.fenlezo.ui.dialogs

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenlezo.ui.components.GlassDialog
import com.fenlezo.ui.components.ThemedButton
import com.fenlezo.ui.theme.ThemeFontColor

@Composable
fun StatusDialog(
    message: String,
    autoStarted: Boolean,
    onPrimary: () -> Unit,
    onDismiss: () -> Unit
) {
    GlassDialog(onDismiss = onDismiss) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = message,
                color = ThemeFontColor.color,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(20.dp))
            // onPrimary is the same callback whichever label shows, so the caller must check
            // autoStarted itself if the two cases need different work. fillMaxWidth followed by
            // wrapContentWidth lets the button keep its natural width, centered across the full
            // row.
            ThemedButton(
                text = if (autoStarted) "Ок" else "Запустить",
                onClick = onPrimary,
                modifier = Modifier.fillMaxWidth().wrapContentWidth(Alignment.CenterHorizontally)
            )
        }
    }
}
