/*
 * Shows a full-screen grid of the device's images and passes the chosen image's Uri to onPicked. A
 * LaunchedEffect keyed on reloadKey checks the read permission and either asks for it or loads the
 * Uri list off the main thread with loadImages. loadImages fills one ordered set, first from
 * MediaStore and then from a bounded folder walk in walkImages, capped at 400 entries. Each grid
 * cell decodes its own thumbnail in the background with loadThumb. The loading, permissionDenied
 * and images states decide which of four views is drawn.
 */
package com.fenlezo.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Size
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.fenlezo.ui.components.AppBackgroundImage
import com.fenlezo.ui.components.ThemedButton
import com.fenlezo.ui.components.ThemedTitleWithClose
import com.fenlezo.ui.theme.rememberUiScale
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lowercase extensions only; isImage lowercases the file's extension before the lookup, so
 * "IMG.JPG" matches "jpg".
 */
private val IMAGE_EXT = setOf("jpg", "jpeg", "png", "webp", "bmp", "gif")

/**
 * Each exit goes through the callbacks: the back key and the title's close button both call
 * onClose, and tapping a cell calls onPicked with that cell's Uri.
 */
@Composable
fun TvImagePickerScreen(onPicked: (Uri) -> Unit, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val scale = rememberUiScale()

    var images by remember { mutableStateOf<List<Uri>>(emptyList()) }
    // Starts true so the loading text is shown on the first frame, before the effect has checked
    // the permission.
    var loading by remember { mutableStateOf(true) }
    var permissionDenied by remember { mutableStateOf(false) }
    // Incrementing this is the only way to restart the load: the permission callback does it after
    // a grant, and the retry button does it after a denial.
    var reloadKey by remember { mutableIntStateOf(0) }

    BackHandler(onBack = onClose)

    // API 33 (TIRAMISU) and later use the media-specific image permission; older systems use the
    // general external storage read permission.
    fun readPermissionName(): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_IMAGES
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
    }

    // The grant path does not load directly; it bumps reloadKey so the effect runs again, finds
    // the permission now held and loads.
    val permsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        permissionDenied = !granted
        // On denial show the retry screen instead of re-requesting in a loop
        if (granted) reloadKey++ else loading = false
    }

    // Re-runs whenever reloadKey changes: checks permission, then scans for images
    LaunchedEffect(reloadKey) {
        // The permission check is repeated on every run, so a grant made outside the app is picked
        // up when the retry button is pressed.
        val perm = readPermissionName()
        val hasPerm = ContextCompat.checkSelfPermission(ctx, perm) ==
            PackageManager.PERMISSION_GRANTED
        if (!hasPerm) {
            // The effect stops here; any loading happens in a later run triggered by the launcher
            // callback.
            permsLauncher.launch(perm)
            return@LaunchedEffect
        }
        loading = true
        // loadImages does blocking queries and disk walks, so it runs on the IO dispatcher; the
        // state is assigned back on the composition's dispatcher.
        images = withContext(Dispatchers.IO) { loadImages(ctx) }
        loading = false
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        AppBackgroundImage(modifier = Modifier.fillMaxSize())

        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp * scale, vertical = 12.dp * scale),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            ThemedTitleWithClose(
                text = "Выберите картинку",
                onClose = onClose,
                fontSize = (18f * scale).sp,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(modifier = Modifier.height(8.dp * scale))

            // Order matters: loading wins over every other state, and the empty-list message
            // appears only when not loading and not denied, so a denial is never shown as an empty
            // folder.
            when {
                loading -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "Загрузка картинок…",
                            color = Color(0xFF00FF00),
                            fontSize = (14f * scale).sp
                        )
                    }
                }
                permissionDenied -> {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = "Нет доступа к изображениям.\nРазрешите доступ в настройках.",
                            color = Color(0xFF00FF00),
                            fontSize = (14f * scale).sp
                        )
                        Spacer(modifier = Modifier.height(12.dp * scale))
                        ThemedButton(
                            text = "Запросить доступ",
                            onClick = { reloadKey++ }
                        )
                    }
                }
                images.isEmpty() -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "На устройстве не найдено изображений",
                            color = Color(0xFF00FF00),
                            fontSize = (14f * scale).sp
                        )
                    }
                }
                else -> {
                    // Four fixed columns; each cell is square because ImageCell sets a 1:1 aspect
                    // ratio over the column width.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(4),
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(8.dp * scale),
                        horizontalArrangement = Arrangement.spacedBy(8.dp * scale)
                    ) {
                        items(images) { uri ->
                            ImageCell(uri, scale) { onPicked(uri) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * A grey rounded tile that stays empty until its thumbnail arrives, and stays empty if decoding
 * returns null.
 */
@Composable
private fun ImageCell(uri: Uri, scale: Float, onClick: () -> Unit) {
    val ctx = LocalContext.current
    // Keyed on uri so a cell reused for a different image drops the old bitmap instead of showing
    // it while the new one loads.
    var bmp by remember(uri) { mutableStateOf<Bitmap?>(null) }

    // Restarted per uri and cancelled when the cell leaves composition, so scrolled-away cells
    // stop their load.
    LaunchedEffect(uri) {
        bmp = withContext(Dispatchers.IO) { loadThumb(ctx, uri) }
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .clip(RoundedCornerShape(10.dp * scale))
            .background(Color(0x33000000))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // Copied to a local so the null check smart-casts; the delegated property cannot be
        // smart-cast.
        val b = bmp
        if (b != null) {
            Image(
                bitmap = b.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
    }
}

// Collects up to 400 images: first from MediaStore, then by walking common storage folders
private fun loadImages(context: Context): List<Uri> {
    // Keeps insertion order, newest MediaStore images first, then walk results, and drops
    // identical Uris. A file found both ways is kept twice, as a content Uri and as a file Uri,
    // because the two Uris differ.
    val result = LinkedHashSet<Uri>()
    try {
        // From Q on every external volume is queried by name; earlier systems only have the single
        // external volume.
        val volumes = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.getExternalVolumeNames(context)
        } else setOf(MediaStore.VOLUME_EXTERNAL)

        val proj = arrayOf(MediaStore.Images.Media._ID)
        for (vol in volumes) {
            try {
                val base = MediaStore.Images.Media.getContentUri(vol)
                // Only the _ID column is read; the Uri is built from it, and rows come newest
                // first by DATE_ADDED.
                context.contentResolver.query(
                    base, proj, null, null,
                    "${MediaStore.Images.Media.DATE_ADDED} DESC"
                )?.use { c ->
                    val idCol = c.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                    // The cap checks the shared set, so it limits the total across all volumes,
                    // not each volume: if the first volume yields 400, later volumes add nothing.
                    while (c.moveToNext() && result.size < 400) {
                        val id = c.getLong(idCol)
                        result.add(Uri.withAppendedPath(base, id.toString()))
                    }
                }
            } catch (_: Exception) {}
        }
    } catch (_: Exception) {}

    // The fixed folders are tried before any volume root, so their images fill the set first.
    val roots = ArrayList<File>()
    try {
        val ext = Environment.getExternalStorageDirectory()
        roots += File(ext, "Pictures")
        roots += File(ext, "DCIM")
        roots += File(ext, "Download")
        roots += File(ext, "Movies")
        roots += File(ext, "Documents")
        // Storage roots of other volumes: the parent of each "Android" folder
        for (d in context.getExternalFilesDirs(null)) {
            // Climbs from an app files dir such as "<root>/Android/data/<package>/files" up to
            // "Android"; its parent "<root>" is added. Null array entries and paths with no
            // "Android" ancestor add nothing.
            var p = d
            while (p != null && p.name != "Android") p = p.parentFile
            p?.parentFile?.let { roots += it }
        }
    } catch (_: Exception) {}

    for (r in roots) {
        // walkImages also stops at the limit, so this check only saves starting a walk once the
        // set is full.
        if (result.size >= 400) break
        walkImages(r, result, 400)
    }
    return result.toList()
}

/**
 * Iterative depth-first walk using an explicit stack, so deep trees cannot overflow the call
 * stack.
 */
private fun walkImages(dir: File?, out: MutableSet<Uri>, limit: Int) {
    if (dir == null || !dir.exists() || !dir.isDirectory) return
    val stack = ArrayDeque<File>()
    stack.addLast(dir)
    var count = 0
    // count caps directories opened per call at 5000, bounding the time spent on large trees that
    // hold few images.
    while (stack.isNotEmpty() && out.size < limit && count < 5000) {
        val d = stack.removeLast()
        count++
        val children = try { d.listFiles() } catch (_: Exception) { null } ?: continue
        for (c in children) {
            if (out.size >= limit) break
            if (c.isDirectory) {
                // Hidden folders and any "Android" folder are never entered, which also keeps the
                // walk out of app data below a volume root.
                if (!c.name.startsWith(".") && c.name != "Android") stack.addLast(c)
            } else if (isImage(c)) {
                out.add(Uri.fromFile(c))
            }
        }
    }
}

/**
 * Matches by extension only; file content is not checked, so a renamed non-image can be listed and
 * then fail to decode.
 */
private fun isImage(f: File): Boolean {
    if (!f.isFile) return false
    return IMAGE_EXT.contains(f.extension.lowercase())
}

private fun loadThumb(context: Context, uri: Uri): Bitmap? {
    return try {
        // Asks for a 320x320 thumbnail so grid cells never decode full-size images. Any failure,
        // or a system before Q that lacks loadThumbnail, falls through to a direct decode.
        check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        context.contentResolver.loadThumbnail(uri, Size(320, 320), null)
    } catch (_: Exception) {
        try {
            // File Uris from the folder walk are decoded straight from their path; any other Uri
            // is read through the content resolver. Both paths decode the image at full size.
            if (uri.scheme == "file") {
                BitmapFactory.decodeFile(File(uri.path ?: "").absolutePath)
            } else {
                MediaStore.Images.Media.getBitmap(context.contentResolver, uri)
            }
        } catch (_: Exception) { null }
    }
}
