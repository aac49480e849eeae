/*
 * Lets the user choose which installed apps go through the VPN and sets the screen's background
 * image and its scale. The installed-app list is fetched only when needed: the first non-empty
 * search query or a press of the select-all button. It is then filtered by the query and the
 * system-app switch and shown as rows of AppToggleRow. Every change to the selected set is written
 * at once to SplitTunnelConfig, so the local `vpnApps` state and the stored set stay equal.
 * Picking an image goes through the system content picker, then `AppBackground.save`, then
 * `BgScaleDialog`. Each callback of that dialog stores its result and calls
 * `AppBackgroundState.bump()`.
 */
package com.fenlezo.ui.screens

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap
import com.fenlezo.data.AppInfo
import com.fenlezo.data.AppListManager
import com.fenlezo.data.SplitTunnelConfig
import com.fenlezo.ui.components.AppBackground
import com.fenlezo.ui.components.AppBackgroundImage
import com.fenlezo.ui.components.AppBackgroundState
import com.fenlezo.ui.components.GlassCard
import com.fenlezo.ui.components.LiquidGlassCloseButton
import com.fenlezo.ui.components.LiquidGlassToggle
import com.fenlezo.ui.components.SilverTwoButtonCapsule
import com.fenlezo.ui.components.ThemedButton
import com.fenlezo.ui.dialogs.BgScaleDialog

/**
 * One colour used for every label, the input text, the cursor and the placeholder on this screen.
 */
private val Green = Color(0xFF00FF00)

/**
 * `onBack` is reached from both the system back gesture and the close button.
 */
@Composable
fun AppSettingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Stays empty until the first load; `appsLoaded` limits that load to once for as long as this
    // composition is kept, and clearing the query does not unload the list.
    var apps by remember { mutableStateOf<List<AppInfo>>(emptyList()) }
    var appsLoaded by remember { mutableStateOf(false) }
    // Read from storage only on first composition; after that this set is the working copy, and
    // each edit writes the whole set back.
    var vpnApps by remember { mutableStateOf<Set<String>>(SplitTunnelConfig.getVpnApps(context)) }
    var showSystemApps by remember { mutableStateOf(false) }
    var searchQuery by remember { mutableStateOf("") }
    // Re-read from storage before each opening of the scale dialog, so the dialog starts from the
    // mode that is saved.
    var scaleMode by remember { mutableStateOf(AppBackground.loadScale(context)) }
    var showScaleDialog by remember { mutableStateOf(false) }
    // `GetContent` hands back null when the user cancels, and then nothing changes; the scale
    // dialog opens only when `save` returns true.
    val bgPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { chosen ->
            if (AppBackground.save(context, chosen)) {
                scaleMode = AppBackground.loadScale(context)
                AppBackgroundState.bump()
                showScaleDialog = true
            }
        }
    }

    // Загрузка списка приложений — ТОЛЬКО когда пользователь начинает вводить запрос.
    LaunchedEffect(searchQuery) {
        // The effect restarts on every keystroke, but the flag means only the first non-empty
        // query triggers the load.
        if (!appsLoaded && searchQuery.isNotEmpty()) {
            apps = AppListManager.getInstalledApps(context)
            appsLoaded = true
        }
    }

    // Matches on display name or package name, case-insensitively. For example, with the query
    // "ma" and system apps hidden, a user app "Maps" and one with package "com.example.mail" both
    // match, while a system app named "Mail" is left out. An empty query gives an empty list even
    // after loading.
    val filteredApps = remember(apps, showSystemApps, searchQuery) {
        if (searchQuery.isEmpty()) emptyList()  // не загружаем список пока не начали вводить
        else apps.filter { app ->
            (showSystemApps || !app.isSystemApp) &&
                    (app.appName.contains(searchQuery, ignoreCase = true) ||
                     app.packageName.contains(searchQuery, ignoreCase = true))
        }
    }

    // Counts only non-system apps and is 0 until the list is loaded, so the header can read "3 /
    // 0" while saved selections exist but nothing has been fetched yet.
    val userCount = if (appsLoaded) apps.count { !it.isSystemApp } else 0
    // Counts every stored package name, including system apps and packages not in the current
    // list.
    val selectedCount = vpnApps.size

    BackHandler { onBack() }

    // Layers, from back to front: the background image, the settings column, and the close button
    // pinned top-right.
    Box(modifier = Modifier.fillMaxSize()) {
    AppBackgroundImage(Modifier.fillMaxSize())
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Настройки приложений",
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            color = Green,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = "Отметьте приложения, которые должны работать через VPN. Остальные пойдут напрямую (без VPN).",
            color = Green,
            fontSize = 12.sp,
            lineHeight = 16.sp
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = "Выбрано: $selectedCount / $userCount приложений",
            color = Green,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium
        )
        Spacer(Modifier.height(8.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.Top
            ) {
                ThemedButton(
                    text = if (showSystemApps) "Без системных" else "Показать системные",
                    onClick = { showSystemApps = !showSystemApps },
                    textColor = Green,
                    fontSize = 11
                )
                // Works as a two-way switch. With, say, 2 apps selected, one press clears the set.
                // With 0 selected, it selects every non-system app, loading the list directly in
                // the click handler if the search has not loaded it yet. The result is stored
                // right away.
                ThemedButton(
                    text = if (selectedCount > 0) "Снять все" else "Выбрать все",
                    onClick = {
                        vpnApps = if (selectedCount > 0) emptySet()
                        else {
                            if (!appsLoaded) {
                                apps = AppListManager.getInstalledApps(context)
                                appsLoaded = true
                            }
                            // System apps are left out here even while "show system apps" is on.
                            apps.filter { !it.isSystemApp }.map { it.packageName }.toSet()
                        }
                        SplitTunnelConfig.setVpnApps(context, vpnApps)
                    },
                    textColor = Green,
                    fontSize = 11
                )
            }

            Spacer(Modifier.height(8.dp))

            // Поиск
            GlassCard(modifier = Modifier.fillMaxWidth()) {
                Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp)) {
                    // The placeholder is drawn under the text field in the same Box and disappears
                    // as soon as any text is entered.
                    if (searchQuery.isEmpty()) {
                        Text(
                            text = "🔍 Введите название или первую букву...",
                            color = Green,
                            fontSize = 13.sp
                        )
                    }
                    BasicTextField(
                        value = searchQuery,
                        onValueChange = { searchQuery = it },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = TextStyle(color = Green, fontSize = 13.sp),
                        cursorBrush = SolidColor(Green),
                        singleLine = true
                    )
                }
            }

            Spacer(Modifier.height(8.dp))

            // `weight(1f)` gives the list card all the height left over between the controls above
            // and the buttons below.
            GlassCard(modifier = Modifier.fillMaxWidth().weight(1f)) {
                // The empty-query case is checked first, so "not found" appears only after the
                // user has typed something.
                when {
                    searchQuery.isEmpty() -> {
                        Box(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = "Начните вводить название приложения",
                                color = Green.copy(alpha = 0.5f),
                                fontSize = 14.sp
                            )
                        }
                    }
                    filteredApps.isEmpty() -> {
                        Box(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = "Приложения не найдены",
                                color = Green,
                                fontSize = 14.sp
                            )
                        }
                    }
                    else -> {
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(vertical = 8.dp),
                            verticalArrangement = Arrangement.spacedBy(1.dp)
                        ) {
                            // Keying by package name keeps each row's remembered icon with its app
                            // when the filter changes; a package name that appears twice in the
                            // list would break LazyColumn's unique-key rule.
                            items(filteredApps, key = { it.packageName }) { app ->
                                AppToggleRow(
                                    app = app,
                                    isSelected = app.packageName in vpnApps,
                                    onToggle = { checked ->
                                        vpnApps = if (checked) vpnApps + app.packageName else vpnApps - app.packageName
                                        SplitTunnelConfig.setVpnApps(context, vpnApps)
                                    }
                                )
                            }
                        }
                    }
                }
            }

            Spacer(Modifier.height(8.dp))

            SilverTwoButtonCapsule(
                leftText = "Сменить фон",
                onLeft = { bgPickerLauncher.launch("image/*") },
                rightText = "Настроить фон",
                onRight = {
                    scaleMode = AppBackground.loadScale(context)
                    showScaleDialog = true
                },
                modifier = Modifier.fillMaxWidth(),
                textScale = 1.0f
            )
            Spacer(Modifier.height(61.dp))
        }

        // Круглая кнопка «закрыть» в правом верхнем углу
        LiquidGlassCloseButton(
            onClick = onBack,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(top = 12.dp, end = 12.dp)
        )
    }

    // Preview saves the mode and keeps the dialog open, so the background updates live. Confirm
    // saves and closes. Original clears the custom background and closes. Dismiss only closes, so
    // a scale saved during preview stays stored.
    if (showScaleDialog) {
        BgScaleDialog(
            currentMode = scaleMode,
            onPreview = { newMode ->
                scaleMode = newMode
                AppBackground.saveScale(context, newMode)
                AppBackgroundState.bump()
            },
            onConfirm = { newMode ->
                AppBackground.saveScale(context, newMode)
                AppBackgroundState.bump()
                showScaleDialog = false
            },
            onOriginal = {
                AppBackground.clear(context)
                AppBackgroundState.bump()
                showScaleDialog = false
            },
            onDismiss = { showScaleDialog = false }
        )
    }
}

/**
 * One app row: an icon or a letter fallback, the name and a subtitle, and a switch. It holds no
 * selection state itself; `isSelected` comes from the caller and changes are reported through
 * `onToggle`.
 */
@Composable
private fun AppToggleRow(
    app: AppInfo,
    isSelected: Boolean,
    onToggle: (Boolean) -> Unit
) {
    val context = LocalContext.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(modifier = Modifier.size(36.dp), contentAlignment = Alignment.Center) {
            // Remembered per package, so the icon is turned into a 36×36-pixel bitmap once and not
            // on every recomposition; it is then drawn at 32 dp.
            val bitmap = remember(app.packageName) {
                app.loadIcon(context)?.toBitmap(36, 36, Bitmap.Config.ARGB_8888)
            }
            if (bitmap != null) {
                Image(bitmap = bitmap.asImageBitmap(), contentDescription = null, modifier = Modifier.size(32.dp))
            } else {
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color.White.copy(alpha = 0.12f)),
                    contentAlignment = Alignment.Center
                ) {
                    // Fallback shows the first character of the name in upper case; an empty name
                    // gives an empty badge.
                    Text(
                        text = app.appName.take(1).uppercase(),
                        color = Green,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = app.appName,
                color = Green,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // System apps show a fixed label here in place of their package name.
            Text(
                text = if (app.isSystemApp) "Системное" else app.packageName,
                color = Green.copy(alpha = 0.6f),
                fontSize = 10.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        Spacer(Modifier.width(8.dp))
        // `onToggle` receives the new checked value, and the caller adds or removes the package to
        // match.
        LiquidGlassToggle(
            checked = isSelected,
            onCheckedChange = onToggle
        )
    }
}
