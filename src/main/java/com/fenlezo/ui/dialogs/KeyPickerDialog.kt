/*
 * Shows a dialog listing stored key items, where each card offers select and delete buttons and
 * the active item also gets a copy button. KeyPickerDialog keeps two local cursors, one for the
 * row and one for the action in that row. D-pad events on the focusable list column move these
 * cursors, and Enter or the D-pad center key turns them into a call to onSelect or onDelete with
 * the row index. The caller does the actual selecting and deleting and passes the new list and
 * selectedIndex back in. Taps set the same cursors, and KeyActionButton draws each button in the
 * style the theme asks for.
 */
package com.fenlezo.ui.dialogs

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenlezo.data.KeyStorage
import com.fenlezo.ui.components.GlassDialog
import com.fenlezo.ui.components.LiquidGlassButton
import com.fenlezo.ui.components.SilverGlassButton
import com.fenlezo.ui.components.ThemedTitleWithClose
import com.fenlezo.ui.theme.AppThemeState
import com.fenlezo.ui.theme.ThemeFontColor

// --- Диалог: Выбор ключа
@Composable
fun KeyPickerDialog(
    keys: List<KeyStorage.Item>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    onDelete: (Int) -> Unit,
    onDismiss: () -> Unit
) {
    // The context is read here during composition because the copy button's click lambda runs
    // outside composition and cannot read LocalContext itself.
    val ctx = androidx.compose.ui.platform.LocalContext.current
    val accent = ThemeFontColor.color
    val uiTheme = AppThemeState.theme
    // isGlass is passed to every KeyActionButton so all buttons in the dialog share one style.
    val isGlass = uiTheme == com.fenlezo.ui.theme.UiTheme.GLASS
    val rev = AppThemeState.revision

    // Курсор по списку и индекс активной кнопки в строке (0=Select, 1=Delete)
    var listCursor by remember { mutableStateOf(if (selectedIndex in keys.indices) selectedIndex else 0) }
    // 0 means the select button and 1 means the delete button. Moving to another row resets this
    // to 0, so pressing Enter on a row the user has just reached selects it instead of deleting
    // it.
    var actionCursor by remember { mutableStateOf(0) }

    // The requester is remembered so the delayed focus request below reaches the same list column
    // across recompositions.
    val listFocus = remember { FocusRequester() }
    // The cursor styling is drawn only while the list has focus; without focus, only the caller's
    // selected row is marked.
    var listFocused by remember { mutableStateOf(false) }

    // Авто-фокус списка с задержкой
    LaunchedEffect(Unit) {
        // The delay gives the dialog content time to attach. If requestFocus still throws, the
        // exception is swallowed and the dialog simply opens without keyboard focus.
        kotlinx.coroutines.delay(250)
        try { listFocus.requestFocus() } catch (e: Exception) {}
    }

    GlassDialog(onDismiss = onDismiss) {
        Column(modifier = Modifier.padding(20.dp)) {
            ThemedTitleWithClose(
                text = "Выберите ключ",
                onClose = onDismiss,
                fontSize = 18.sp,
                modifier = Modifier.fillMaxWidth()
            )

            Spacer(Modifier.height(12.dp))

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(listFocus)
                    .onFocusChanged { listFocused = it.isFocused }
                    .focusable()
                    .onKeyEvent { ev ->
                        if (ev.nativeKeyEvent.action != android.view.KeyEvent.ACTION_DOWN)
                            // Only ACTION_DOWN moves anything. Without this check, the key-up of
                            // the same press would move the cursor a second time. Returning false
                            // lets key-ups pass on.
                            return@onKeyEvent false
                        when (ev.nativeKeyEvent.keyCode) {
                            android.view.KeyEvent.KEYCODE_DPAD_UP -> {
                                // At row 0 the key is still consumed (true), so pressing up at the
                                // top edge does nothing instead of taking focus out of the list.
                                if (listCursor > 0) { listCursor--; actionCursor = 0 }
                                true
                            }
                            android.view.KeyEvent.KEYCODE_DPAD_DOWN -> {
                                // With an empty list, keys.size - 1 is -1, so the cursor never
                                // moves. With three keys, the cursor stops at index 2.
                                if (listCursor < keys.size - 1) { listCursor++; actionCursor = 0 }
                                true
                            }
                            android.view.KeyEvent.KEYCODE_DPAD_LEFT -> {
                                // Left and right only switch between the two buttons of the
                                // current row, so actionCursor only ever holds 0 or 1.
                                actionCursor = 0
                                true
                            }
                            android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> {
                                actionCursor = 1
                                true
                            }
                            android.view.KeyEvent.KEYCODE_ENTER, android.view.KeyEvent.KEYCODE_DPAD_CENTER -> {
                                // After a delete the list may be shorter, so the cursor is first
                                // pulled back onto it; an empty list has nothing to act on.
                                if (keys.isNotEmpty()) {
                                    // Example: if the cursor was on index 3 and a delete left
                                    // three keys (lastIndex 2), the cursor becomes 2 before the
                                    // callback runs.
                                    listCursor = listCursor.coerceAtMost(keys.lastIndex)
                                    // The copy button on the active row cannot be reached from the
                                    // keyboard, because Enter only ever dispatches to select or
                                    // delete.
                                    if (actionCursor == 0) onSelect(listCursor) else onDelete(listCursor)
                                }
                                true
                            }
                            else -> false
                        }
                    }
                    .verticalScroll(rememberScrollState())
            ) {
                keys.forEachIndexed { idx, item ->
                    val isActive = idx == selectedIndex
                    // A row can be both the active row and the cursor row; the when blocks below
                    // give the cursor styling priority.
                    val isCursor = idx == listCursor && listFocused
                    // Example: a focused cursor row gets a 0.22-alpha accent background and a 2 dp
                    // full-accent border. The selected row alone gets 0.12 alpha and a 1 dp border
                    // at 0.4 alpha.
                    val cardBg = when {
                        isCursor -> accent.copy(alpha = 0.22f)
                        isActive -> accent.copy(alpha = 0.12f)
                        else -> Color.Transparent
                    }
                    val cardBorder = when {
                        isCursor -> accent
                        isActive -> accent.copy(alpha = 0.4f)
                        else -> Color.White.copy(alpha = 0.06f)
                    }
                    val cardBorderW = if (isCursor) 2.dp else 1.dp

                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(cardBg)
                            .border(cardBorderW, cardBorder, RoundedCornerShape(14.dp))
                            .clickable {
                                // Tapping the card only moves the keyboard cursor onto it;
                                // selecting still needs the select button.
                                listCursor = idx
                                actionCursor = 0
                            }
                            .padding(12.dp)
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    text = item.name,
                                    color = ThemeFontColor.color,
                                    fontSize = 15.sp,
                                    fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal
                                )
                            }
                            if (isActive) {
                                Text(
                                    text = "✓",
                                    color = ThemeFontColor.color,
                                    fontSize = 18.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                        Spacer(Modifier.height(8.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            KeyActionButton(
                                text = if (isActive) "Активный" else "Выбрать",
                                highlighted = isCursor && actionCursor == 0,
                                isGlass = isGlass,
                                accent = accent,
                                modifier = Modifier.weight(1f)
                            ) {
                                // The cursors are synced to this row before selecting, so later
                                // D-pad presses start from the row that was tapped.
                                listCursor = idx
                                actionCursor = 0
                                onSelect(idx)
                            }

                            // Delete leaves the cursors unchanged; if the list shrinks, the clamp
                            // in the Enter handler pulls the cursor back onto it.
                            KeyActionButton(
                                text = "Удалить",
                                highlighted = isCursor && actionCursor == 1,
                                isGlass = isGlass,
                                accent = accent,
                                modifier = Modifier.weight(1f)
                            ) { onDelete(idx) }
                        }

                        if (isActive) {
                            Spacer(Modifier.height(8.dp))
                            Box(
                                modifier = Modifier.fillMaxWidth(),
                                contentAlignment = Alignment.Center
                            ) {
                                // The copy button appears only on the active row and is never
                                // given the cursor highlight.
                                KeyActionButton(
                                    text = "Копировать ключ",
                                    highlighted = false,
                                    isGlass = isGlass,
                                    accent = accent,
                                    modifier = Modifier.fillMaxWidth()
                                ) {
                                    // The system clipboard service is fetched at click time, and
                                    // the item's key is put on it as a plain-text clip.
                                    val clipboard = ctx.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                                    val clip = android.content.ClipData.newPlainText("VPN Key", item.key)
                                    clipboard.setPrimaryClip(clip)
                                    // The toast is the only feedback that the copy happened.
                                    Toast.makeText(ctx, "Ключ скопирован", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    }
                    Spacer(Modifier.height(6.dp))
                }

                // The placeholder is drawn inside the same scrolling, focusable column. While it
                // shows, the D-pad handlers change nothing but still consume keys.
                if (keys.isEmpty()) {
                    Text(
                        "Нет ключей",
                        modifier = Modifier.padding(vertical = 20.dp),
                        color = ThemeFontColor.color
                    )
                }
            }
        }
    }
}

/**
 * Draws either LiquidGlassButton (glass theme) or SilverGlassButton with identical arguments. The
 * accent focus ring is passed only when highlighted is true and null otherwise, so the keyboard
 * cursor is shown as a ring rather than through real focus on the button.
 */
@Composable
private fun KeyActionButton(
    text: String,
    highlighted: Boolean,
    isGlass: Boolean,
    accent: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val textColor = ThemeFontColor.color
    if (isGlass) {
        LiquidGlassButton(
            text = text,
            onClick = onClick,
            modifier = modifier,
            textColor = textColor,
            fontSize = 13,
            focusRingColor = if (highlighted) accent else null
        )
        // The early return keeps the two button styles mutually exclusive.
        return
    }

    SilverGlassButton(
        text = text,
        onClick = onClick,
        modifier = modifier,
        textColor = textColor,
        fontSize = 13,
        focusRingColor = if (highlighted) accent else null
    )
}
