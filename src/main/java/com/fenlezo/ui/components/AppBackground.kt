/*
 * Keeps one user-picked background image in app-private storage and stores its path and scale mode
 * in shared preferences, then draws it with Compose. save copies a content uri into a fixed file
 * by way of a temp file. loadBitmap decodes that file, downsampled so each side stays within
 * MAX_DIM. AppBackgroundImage reloads on the IO dispatcher whenever the context,
 * AppBackgroundState.version or refreshKey changes, and falls back to the bundled drawable while
 * no bitmap is available. Saving does not redraw by itself: bump or a new refreshKey is needed for
 * the composable to re-read.
 */
package com.fenlezo.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import com.fenlezo.R
import java.io.File
import java.io.FileOutputStream
import kotlin.io.copyTo
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Хранилище пользовательского фона.
 *
 * Что умеет:
 *  - загрузка фона пользователем, режим масштабирования (fill/fit/crop/center).
 *
 * Диск:
 *   filesDir/user_bg              — пользовательский фон
 */
object AppBackground {

    private const val PREFS = "app_bg"
    private const val KEY_PATH = "custom_path"
    private const val KEY_SCALE = "scale_mode"
    private const val FILE_NAME = "user_bg"

    /**
     * Pixel limit for each side of the decoded bitmap; loadBitmap doubles the sample size until
     * both sides fit.
     */
    private const val MAX_DIM = 2048

    /**
     * id is the value written to preferences and matched back by loadScale; label is display text.
     */
    enum class ScaleMode(val id: String, val label: String) {
        FILL("fill", "Растянуть"),
        FIT("fit", "Вписать"),
        CROP("crop", "Заполнить"),
        CENTER("center", "По центру (1:1)");
    }

    fun customPath(context: Context): String? {
        // A stored path whose file no longer exists counts as no custom background, so hasCustom
        // and loadBitmap fall back as well.
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_PATH, null) ?: return null
        return if (File(p).exists()) p else null
    }

    fun hasCustom(context: Context) = customPath(context) != null

    /** Копирует изображение по uri во внутреннее хранилище и запоминает путь. */
    fun save(context: Context, uri: Uri): Boolean {
        // Any exception during the copy or the rename returns false instead of propagating.
        return try {
            // Always the same file, so each save replaces the previous background. The copy goes
            // to a side file first, so a failed copy leaves the previous one whole.
            val dst = File(context.filesDir, FILE_NAME)
            val tmp = File(context.filesDir, "$FILE_NAME.tmp")
            // If the resolver yields no stream, save returns false and leaves the stored path
            // untouched.
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(tmp).use { out -> input.copyTo(out) }
            } ?: return false
            // If the rename fails, the preference is not updated.
            if (!tmp.renameTo(dst)) return false
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_PATH, dst.absolutePath).apply()
            true
        } catch (e: Exception) { false }
    }

    /** Очищает пользовательский фон */
    fun clear(context: Context) {
        // Deletion errors are swallowed, and the key is removed regardless, so customPath returns
        // null afterwards.
        try { File(context.filesDir, FILE_NAME).delete() } catch (e: Exception) { }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_PATH).apply()
    }

    // ── Масштабирование ───────────────────────────────────────────────

    fun saveScale(context: Context, mode: ScaleMode) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_SCALE, mode.id).apply()
    }

    fun loadScale(context: Context): ScaleMode {
        val id = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_SCALE, ScaleMode.FILL.id)
        // A missing or unknown stored id falls back to FILL.
        return ScaleMode.values().firstOrNull { it.id == id } ?: ScaleMode.FILL
    }

    // ── Загрузка bitmap ───────────────────────────────────────────────

    /** Загружает фон с диска (или null), уменьшая его так, чтобы стороны не превышали MAX_DIM */
    fun loadBitmap(context: Context): Bitmap? {
        val path = customPath(context) ?: return null
        return try {
            // The first pass reads only the dimensions and allocates no pixels.
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, opts)
            // Non-positive sizes mean the file did not decode as an image.
            if (opts.outWidth <= 0 || opts.outHeight <= 0) return null
            var sample = 1
            val w = opts.outWidth
            val h = opts.outHeight
            // Powers of two, e.g. 5000x3000: at sample 2 the width of 2500 still exceeds 2048, so
            // sample becomes 4, giving about 1250x750.
            while (w / sample > MAX_DIM || h / sample > MAX_DIM) sample *= 2
            val load = BitmapFactory.Options().apply { inSampleSize = sample }
            // The second pass decodes pixels at that sample size, and the result can itself be
            // null.
            BitmapFactory.decodeFile(path, load)
        } catch (e: Exception) { null }
    }
}

/**
 * version is Compose state, so composables that read it recompose after bump and reload the
 * background.
 */
object AppBackgroundState {
    var version by mutableIntStateOf(0)
        private set

    fun bump() { version++ }
}

@Composable
fun AppBackgroundImage(
    modifier: Modifier = Modifier,
    refreshKey: Int = 0
) {
    val context = LocalContext.current

    // 背景版本号：变化时重新读取背景
    val v = AppBackgroundState.version
    // The scale mode is re-read from preferences on every recomposition.
    val scaleMode = AppBackground.loadScale(context)

    val scale = when (scaleMode) {
        AppBackground.ScaleMode.FILL   -> ContentScale.FillBounds
        AppBackground.ScaleMode.FIT    -> ContentScale.Fit
        AppBackground.ScaleMode.CROP   -> ContentScale.Crop
        AppBackground.ScaleMode.CENTER -> ContentScale.None
    }

    // context、版本号或 refreshKey 变化时，在 IO 线程重新加载位图
    val bmp by produceState<Bitmap?>(initialValue = null, context, v, refreshKey) {
        value = withContext(Dispatchers.IO) {
            AppBackground.loadBitmap(context)
        }
    }

    if (bmp != null) {
        Image(
            bitmap = bmp!!.asImageBitmap(),
            contentDescription = null,
            modifier = modifier.fillMaxSize(),
            contentScale = scale
        )
    } else {
        // The fallback also covers a missing custom file or a failed decode; it uses the bare
        // modifier and always crops.
        Image(
            painter = painterResource(R.drawable.bg_app),
            contentDescription = null,
            modifier = modifier,
            contentScale = ContentScale.Crop
        )
    }
}
