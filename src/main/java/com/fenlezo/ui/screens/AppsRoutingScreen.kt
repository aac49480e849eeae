/*
 * Lets the user search the installed apps and set a route for each one: VPN, Auto or Direct.
 * AppsRoutingScreen loads the app list from AppListManager's cache, filters it by the search text
 * and the system-app toggle, and passes the matches to RecessBoxContent. RecessBoxContent sits
 * inside a RecessBox, which sits inside a SilverListCard. The routes map from SplitTunnelConfig
 * lives in one MutableState that the screen owns. The "Авто" header button rewrites that state,
 * and RecessBoxContent hands it to the row content. The three styling composables read
 * AppThemeState and ThemeFontColor, then draw either a glass look or a silver look.
 */
package com.fenlezo.ui.screens

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenlezo.data.AppInfo
import com.fenlezo.data.AppListManager
import com.fenlezo.data.SplitTunnelConfig
import com.fenlezo.ui.components.AppBackgroundImage
import com.fenlezo.ui.components.EngravedText
import com.fenlezo.ui.components.ThemedButton
import com.fenlezo.ui.components.ThemedTitleWithClose
import com.fenlezo.ui.components.SilverBorder
import com.fenlezo.ui.components.silverColors
import com.fenlezo.ui.theme.AppThemeState
import com.fenlezo.ui.theme.ThemeFontColor
import com.fenlezo.ui.theme.UiTheme
import com.fenlezo.ui.theme.rememberUiScale

// ============================================================================
// APPS ROUTING SCREEN — тёмный фон, скруглённые углы, иконки, поиск
// ============================================================================

@Composable
fun AppsRoutingScreen(onBack: () -> Unit) {
    val context   = LocalContext.current
    // Stays empty until the LaunchedEffect below fills it, and while it is empty every search
    // gives no results.
    var apps      by remember { mutableStateOf<List<AppInfo>>(emptyList()) }
    var appsLoaded by remember { mutableStateOf(false) }
    var showSystem by remember { mutableStateOf(false) }
    var searchQuery by remember { mutableStateOf("") }
    // This is a snapshot of the routes taken when the screen is first composed. It is re-read after
    // "Авто" resets everything and after a row changes a route, so the rows are handed this state
    // rather than reading the config themselves.
    val routes    = remember { mutableStateOf(SplitTunnelConfig.getAllRoutes(context)) }

    // Keyed on Unit, so it runs once each time the screen enters composition and does not rerun
    // when the state changes. If refreshCache still leaves the cache empty, apps stays empty and
    // every query shows "Приложения не найдены".
    LaunchedEffect(Unit) {
        // Грузим приложения из кэша (мгновенно если уже загружены при старте)
        val cached = AppListManager.getCachedApps(context)
        if (cached.isNotEmpty()) {
            apps = cached
            appsLoaded = true
        } else {
            // Кэш пуст — загружаем сами
            AppListManager.refreshCache(context)
            // Reads the cache again because the list is taken from getCachedApps after
            // refreshCache, not from a return value of refreshCache.
            apps = AppListManager.getCachedApps(context)
            appsLoaded = true
        }
    }

    // Фильтруем весь список по поиску
    val searchResults = remember(apps, showSystem, searchQuery) {
        // An empty query always gives an empty list, whatever showSystem is, so nothing is listed
        // until the user types.
        if (searchQuery.isEmpty()) emptyList()
        else apps.filter { app ->
            val typeMatch = showSystem || !app.isSystemApp
            // Matches a substring of either the label or the package name, ignoring case. The
            // query "goo" therefore also finds an app whose package is "com.google.x" even if its
            // label does not contain "goo".
            val nameMatch = app.appName.contains(searchQuery, ignoreCase = true) ||
                            app.packageName.contains(searchQuery, ignoreCase = true)
            typeMatch && nameMatch
        }
    }

    // The UI scale multiplies the outer padding and the bottom spacer. With s = 1.5 the padding
    // becomes 24dp horizontal and 18dp vertical, and the spacer becomes 91.5dp.
    val s = rememberUiScale()

    // Sends the system back gesture to the same onBack callback that the title's close button
    // uses.
    BackHandler(onBack = onBack)

    // The Box stacks the background image under the content column, so the column draws over it.
    Box(Modifier.fillMaxSize()) {
        AppBackgroundImage(Modifier.fillMaxSize())

    // Insets for the status bar and navigation bar are applied before the scaled padding, so the
    // padding is measured from inside the system bars.
    Column(
        Modifier.fillMaxSize()
            .statusBarsPadding().navigationBarsPadding()
            .padding(horizontal = (16f * s).dp, vertical = (12f * s).dp)
    ) {
        // Заголовок
        ThemedTitleWithClose(
            text    = "Маршрутизация приложений",
            onClose = onBack,
            fontSize = 18.sp,
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp)
        )

        Spacer(Modifier.height(10.dp))

        // Строка поиска — обычный input (не кнопка), с текущим цветом шрифта
        SilverSearchField(
            value = searchQuery,
            onValueChange = { searchQuery = it },
            modifier = Modifier.fillMaxWidth()
        )

        Spacer(Modifier.height(8.dp))

        // Кнопка Показать/Скрыть системные приложения
        ThemedButton(
            text    = if (showSystem) "Скрыть системные" else "Показать системные",
            onClick = { showSystem = !showSystem }
        )

        Spacer(Modifier.height(8.dp))

        // Список приложений со скруглёнными углами
        SilverListCard(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
        ) {
            // Хедер VPN | Авто | Напрямую
            // Три равные колонки — "Авто" всегда по центру
            Row(Modifier.fillMaxWidth().padding(vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically) {

                // VPN — левая колонка
                Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                    EngravedText("VPN", fontSize = 14.sp,
                        modifier = Modifier.fillMaxWidth())
                }

                // Auto / Сброс — ровно по центру
                Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                    // Resets every route in the config and then reloads the map into the shared
                    // state. Without that reload, rows would keep showing the routes from before
                    // the reset.
                    ThemedButton("Авто", onClick = {
                        SplitTunnelConfig.resetAll(context)
                        routes.value = SplitTunnelConfig.getAllRoutes(context)
                    }, fontSize = 12)
                }

                // Напрямую — правая колонка
                Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                    EngravedText("Напрямую", fontSize = 14.sp)
                }
            }

            Spacer(Modifier.height(6.dp))

            // Контейнер с заглублённой границей
            RecessBox(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
            ) {
                // Receives the same routes state object that the "Авто" button writes to.
                RecessBoxContent(
                    searchResults = searchResults,
                    context       = context,
                    searchQuery   = searchQuery,
                    routes        = routes
                )
            }
        }
        // Fixed empty space under the card, scaled the same way as the outer padding. At s = 1 it
        // is 61dp.
        Spacer(Modifier.height((61f * s).dp))
    }
    } // end Box
}

// ============================================================================
// SILVER SEARCH FIELD — только поле ввода, цвет из темы
// ============================================================================

@Composable
private fun SilverSearchField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // The value is thrown away and only the read matters. If revision is Compose state, this read
    // makes a theme change recompose the field.
    AppThemeState.revision
    val isGlass   = AppThemeState.theme == UiTheme.GLASS

    val shape   = RoundedCornerShape(14.dp)
    // One theme colour is used for the glass border, the placeholder at 60% alpha, the typed text
    // and the cursor.
    val tc      = ThemeFontColor.color

    Box(
        modifier = modifier
            .clip(shape)
            .border(1.dp, if (isGlass) tc.copy(0.7f) else SilverBorder.copy(0.8f), shape)
            .drawBehind {
                // Glass draws a single translucent vertical gradient. Silver draws the diagonal
                // silver gradient first, then a vertical sheen on top of it.
                val w = size.width; val h = size.height
                if (isGlass) {
                    drawRect(Brush.verticalGradient(
                        listOf(Color(0x33FFFFFF), Color(0x14FFFFFF), Color(0x33000000)),
                        startY = 0f, endY = h))
                } else {
                    drawRect(Brush.linearGradient(silverColors,
                        start = Offset(0f, 0f), end = Offset(w, h)))
                    drawRect(Brush.verticalGradient(
                        listOf(Color(0x55FFFFFF), Color(0x00FFFFFF), Color(0x22000000)),
                        startY = 0f, endY = h))
                }
            }
            .padding(horizontal = 14.dp, vertical = 12.dp)
    ) {
        // The placeholder and the text field share the same Box and origin. The placeholder is
        // drawn only while value is empty, so it shows under the empty field and disappears with
        // the first character.
        if (value.isEmpty()) {
            Text(
                "Введите название или первую букву...",
                color    = tc.copy(0.6f),
                fontSize = 12.sp,
                softWrap = false,
                maxLines = 1
            )
        }
        // With singleLine the field never wraps, so the box keeps one line of height.
        BasicTextField(
            value         = value,
            onValueChange = onValueChange,
            singleLine    = true,
            textStyle     = TextStyle(
                color    = tc,
                fontSize = 13.sp
            ),
            cursorBrush = SolidColor(tc),
            modifier    = Modifier.fillMaxWidth()
        )
    }
}

// ============================================================================
// SILVER LIST CARD — контейнер списка с двумя разделителями, как DEFAULT/AUTO
// ============================================================================

@Composable
private fun SilverListCard(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // A bare read of revision, used here as in SilverSearchField.
    AppThemeState.revision
    val isGlass   = AppThemeState.theme == UiTheme.GLASS

    val shape    = RoundedCornerShape(16.dp)
    val tc       = ThemeFontColor.color
    // Measured in pixels, because drawRect sizes are pixels, so the physical width of the lines
    // does not change with screen density.
    val dividerWidth = 2f  // ширина разделителей
    Column(
        modifier = modifier
            .clip(shape)
            .border(1.dp, if (isGlass) tc.copy(0.75f) else SilverBorder.copy(alpha = 0.7f), shape)
            .drawBehind {
                val w = size.width; val h = size.height
                if (isGlass) {
                    // Glass: тон темы
                    drawRect(Brush.verticalGradient(
                        listOf(Color(0x33FFFFFF), Color(0x14FFFFFF), Color(0x40000000)),
                        startY = 0f, endY = h))
                } else {
                    // Иначе: серебро
                    drawRect(Brush.linearGradient(silverColors,
                        start = Offset(0f, 0f), end = Offset(w, h)))
                    drawRect(Brush.verticalGradient(
                        listOf(Color(0x44FFFFFF), Color(0x00FFFFFF), Color(0x22000000)),
                        startY = 0f, endY = h))
                }
                // Два вертикальных разделителя по 1/3
                val lineColor = if (isGlass) tc.copy(0.5f) else Color(0x66000000)
                // Each divider is centred on its third line by shifting it left by half its width.
                // For example, with w = 900 px and dividerWidth = 2 this draws x from 299 to 301.
                drawRect(lineColor, topLeft = Offset(w / 3f - dividerWidth / 2, 0f), size = Size(dividerWidth, h))
                // The second divider sits at two thirds of the width. For w = 900 it covers x from
                // 599 to 601. Both lines line up with the three equal-weight header columns on the
                // screen, because the header Row fills the card's full width.
                drawRect(lineColor, topLeft = Offset(w * 2f / 3f - dividerWidth / 2, 0f), size = Size(dividerWidth, h))
            }
    ) {
        // The dividers are drawn behind the content, so any part of the content with its own fill
        // covers or tints them.
        content()
    }
}

// ============================================================================
// RECESS BOX — «утопленный» контейнер, обводка как у кнопки, без текущего фона
// ============================================================================

@Composable
private fun RecessBox(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // A bare read of revision, used here as in the other styled containers.
    AppThemeState.revision
    val isGlass = AppThemeState.theme == UiTheme.GLASS

    val shape = RoundedCornerShape(12.dp)
    val tc    = ThemeFontColor.color

    // The padding comes before clip, so the 8dp inset is left outside the rounded shape. The
    // bottom inset also keeps the box off the card's lower edge.
    Box(
        modifier = modifier
            .padding(start = 8.dp, end = 8.dp, bottom = 8.dp)
            .clip(shape)
            .drawBehind {
                // Paints a dark-to-light vertical fill, then a 3px strip at the top and a 3px
                // light strip at the bottom. Together these make the box look sunken.
                val w = size.width; val h = size.height
                // Внутренний фон — чуть темнее
                drawRect(Brush.verticalGradient(
                    listOf(Color(0xAA000000), Color(0x55000000), Color(0x33FFFFFF)),
                    startY = 0f, endY = h))
                // Тень вверху
                drawRect(if (isGlass) tc.copy(0.6f) else Color(0x99000000),
                    topLeft = Offset(0f, 0f), size = Size(w, 3f))
                // Блик снизу
                drawRect(Color(0xAAFFFFFF),
                    topLeft = Offset(0f, h - 3f), size = Size(w, 3f))
            }
            // Рамка — как у кнопки
            .border(1.dp, if (isGlass) tc.copy(0.55f) else Color(0x55000000), shape)
    ) {
        // Содержимое обрезается по тем же скруглённым углам
        Box(modifier = Modifier.fillMaxSize().clip(shape)) {
            // The inner clip stops scrolled rows from drawing past the rounded corners, and the
            // border above is drawn outside this inner Box.
            content()
        }
    }
}

// ============================================================================
// RECESS BOX CONTENT — список найденных приложений, по строке AppRouteRow на приложение
// ============================================================================

@Composable
private fun RecessBoxContent(
    searchResults: List<AppInfo>,
    context: Context,
    searchQuery: String,
    routes: MutableState<Map<String, SplitTunnelConfig.AppRoute>>
) {
    // Because the results are empty whenever the query is empty, the first message shows before
    // any typing and the second shows when the query matches nothing.
    when {
        searchResults.isEmpty() -> {
            Box(Modifier.fillMaxSize().padding(vertical = 32.dp), contentAlignment = Alignment.Center) {
                Text(
                    if (searchQuery.isEmpty()) "Начните вводить название приложения" else "Приложения не найдены",
                    color    = ThemeFontColor.color,
                    fontSize = 14.sp
                )
            }
        }
        else -> {
            // Built from the results, the context and the shared routes, then called for each row
            // with the LazyItemScope receiver and the row's index.
            val itemContent = AppRouteItemContent(searchResults, context, routes)
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(1.dp)
            ) {
                // Rows are keyed by package name, so each row keeps its identity when the filter
                // changes. LazyColumn requires unique keys, so two results with the same package
                // name would fail here.
                items(searchResults.size, key = { searchResults[it].packageName }) { index ->
                    itemContent(this, index)
                }
            }
        }
    }
}
