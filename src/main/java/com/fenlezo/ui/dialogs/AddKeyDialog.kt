package com.fenlezo.ui.dialogs

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenlezo.ui.components.GlassDialog
import com.fenlezo.ui.components.ThemedButton
import com.fenlezo.ui.theme.ThemeFontColor
import com.fenlezo.ui.theme.darkBg

// ═══════════════════════════════════════
// ДОБАВИТЬ КЛЮЧ
// ═══════════════════════════════════════
@Composable
fun AddKeyDialog(onDismiss: () -> Unit, onAdd: (String, String) -> Unit) {
    val context = LocalContext.current
    // Held with remember, so typed text survives recomposition but starts empty again each time
    // the dialog enters composition.
    var newName by remember { mutableStateOf("") }
    var newKey by remember { mutableStateOf("") }

    GlassDialog(onDismiss = onDismiss) {
        Column(modifier = Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("Добавить ключ", color = ThemeFontColor.color, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(16.dp))
            // Uses the same green-on-dark color set as the link field below, so changing only one
            // of them makes the two fields look different.
            OutlinedTextField(
                value = newName, onValueChange = { newName = it },
                modifier = Modifier.fillMaxWidth(), label = { Text("Название") },
                singleLine = true, shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color(0xFF00FF00), unfocusedTextColor = Color(0xFF00FF00),
                    focusedContainerColor = darkBg.copy(alpha = 0.5f), unfocusedContainerColor = darkBg.copy(alpha = 0.5f),
                    focusedBorderColor = Color(0xFF00FF00), unfocusedBorderColor = Color(0xFF00FF00).copy(alpha = 0.4f)
                )
            )
            Spacer(Modifier.height(10.dp))
            OutlinedTextField(
                value = newKey, onValueChange = { newKey = it },
                modifier = Modifier.fillMaxWidth(), label = { Text("vless://...") },
                singleLine = true, shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color(0xFF00FF00), unfocusedTextColor = Color(0xFF00FF00),
                    focusedContainerColor = darkBg.copy(alpha = 0.5f), unfocusedContainerColor = darkBg.copy(alpha = 0.5f),
                    focusedBorderColor = Color(0xFF00FF00), unfocusedBorderColor = Color(0xFF00FF00).copy(alpha = 0.4f)
                )
            )
            Spacer(Modifier.height(18.dp))
            // Each button has weight 1f, so the three buttons split the row width equally after
            // the two 10 dp gaps.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Replaces the whole link field with the first clip item's text. When there is no
                // clip or the item has no text, the field becomes empty instead of keeping its old
                // value.
                ThemedButton("Вставить", onClick = {
                    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    newKey = cm.primaryClip?.getItemAt(0)?.text?.toString() ?: ""
                }, modifier = Modifier.weight(1f))
                ThemedButton("Отмена", onClick = onDismiss, modifier = Modifier.weight(1f))
                ThemedButton("Добавить", onClick = {
                    // Only vless:// links with a non-blank name are accepted
                    if (newName.isNotBlank() && newKey.startsWith("vless://")) {
                        onAdd(newName, newKey)
                    }
                }, modifier = Modifier.weight(1f))
            }
        }
    }
}
