package com.fenlezo.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import com.fenlezo.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun AppBackgroundImage(
    modifier: Modifier = Modifier,
    refreshKey: Int = 0
) {
    val context = LocalContext.current

    // 背景版本号：变化时重新读取背景
    val v = AppBackgroundState.version
    val scaleMode = AppBackground.loadScale(context)

    // CENTER maps to None, so the bitmap is drawn at its own size and is clipped or leaves gaps.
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

    // Until the IO load finishes, bmp is null, so the bundled bg_app drawable shows. A null result
    // from loadBitmap also keeps that fallback, always cropped whatever the saved scale mode.
    if (bmp != null) {
        Image(
            bitmap = bmp!!.asImageBitmap(),
            contentDescription = null,
            modifier = modifier.fillMaxSize(),
            contentScale = scale
        )
    } else {
        Image(
            painter = painterResource(R.drawable.bg_app),
            contentDescription = null,
            modifier = modifier,
            contentScale = ContentScale.Crop
        )
    }
}
