package com.fenlezo.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import kotlin.io.copyTo
import kotlin.io.use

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

    private const val MAX_DIM = 2048

    enum class ScaleMode(val id: String, val label: String) {
        FILL("fill", "Растянуть"),
        FIT("fit", "Вписать"),
        CROP("crop", "Заполнить"),
        CENTER("center", "По центру (1:1)");
    }

    fun customPath(context: Context): String? {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_PATH, null) ?: return null
        // A stored path whose file is gone counts as no custom background.
        return if (File(p).exists()) p else null
    }

    fun hasCustom(context: Context) = customPath(context) != null

    /** Копирует изображение по uri во внутреннее хранилище и запоминает путь. */
    fun save(context: Context, uri: Uri): Boolean {
        return try {
            // Always the same file, so each save overwrites the previous background.
            val dst = File(context.filesDir, FILE_NAME)
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(dst).use { out -> input.copyTo(out) }
            } ?: return false
            // The path is stored only after the copy has finished.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_PATH, dst.absolutePath).apply()
            true
        } catch (e: Exception) { false }
    }

    /** Очищает пользовательский фон */
    fun clear(context: Context) {
        // A failed delete is ignored; the key is still removed, so customPath returns null
        // afterwards.
        try { File(context.filesDir, FILE_NAME).delete() } catch (e: Exception) { }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_PATH).apply()
    }

    // ── Масштабирование ───────────────────────────────────────────────

    fun saveScale(context: Context, mode: ScaleMode) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_SCALE, mode.id).apply()
    }

    fun loadScale(context: Context): ScaleMode {
        val id = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_SCALE, ScaleMode.FILL.id)
        // An unknown or missing id falls back to FILL.
        return ScaleMode.values().firstOrNull { it.id == id } ?: ScaleMode.FILL
    }

    // ── Загрузка bitmap ───────────────────────────────────────────────

    /** Загружает фон с диска (или null), уменьшая его так, чтобы стороны не превышали MAX_DIM */
    fun loadBitmap(context: Context): Bitmap? {
        val path = customPath(context) ?: return null
        return try {
            // This pass reads only the width and height, without allocating pixels.
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, opts)
            if (opts.outWidth <= 0 || opts.outHeight <= 0) return null
            var sample = 1
            val w = opts.outWidth
            val h = opts.outHeight
            // Doubles the sample until both sides fit. For 5000x3000, sample 2 gives 2500 (over
            // 2048), so sample 4 gives 1250x750.
            while (w / sample > MAX_DIM || h / sample > MAX_DIM) sample *= 2
            val load = BitmapFactory.Options().apply { inSampleSize = sample }
            BitmapFactory.decodeFile(path, load)
        } catch (e: Exception) { null }
    }
}
