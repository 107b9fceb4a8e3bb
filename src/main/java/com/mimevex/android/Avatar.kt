package com.mimevex.android

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mimevex.android.data.AccountAvatarStore
import com.mimevex.android.data.FotoYuApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Round account photo: the local snapshot from AccountAvatarStore first, refreshed from the
 * account's photo URL; the first letter of the name while no photo is at hand. onStatus receives
 * the load status text.
 */
@Composable
internal fun Avatar(
    account: FotoYuApi.Account?,
    sizeDp: Int,
    token: String?,
    apiBaseUrl: String,
    onStatus: (String) -> Unit = {},
) {
    val context = LocalContext.current
    var bitmap by remember(account) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(account, token, apiBaseUrl) {
        bitmap = withContext(Dispatchers.IO) {
            AccountAvatarStore.fileFor(context, account)?.takeIf { it.isFile }
                ?.let { BitmapFactory.decodeFile(it.absolutePath) }
        }
        val photo = account?.photo.orEmpty()
        val result = downloadFotoYuAvatar(photo, apiBaseUrl, 512, 4 * 1024 * 1024L, token)
        result.bitmap?.let { downloaded ->
            withContext(Dispatchers.IO) { AccountAvatarStore.saveSnapshot(context, account, downloaded, photo) }
            bitmap = downloaded
        }
        onStatus(result.status)
    }
    val shown = bitmap
    Box(
        Modifier.size(sizeDp.dp).clip(CircleShape).background(Blue),
        contentAlignment = Alignment.Center,
    ) {
        if (shown != null) {
            Image(shown.asImageBitmap(), contentDescription = "Foto profil", modifier = Modifier.size(sizeDp.dp), contentScale = ContentScale.Crop)
        } else {
            val name = account?.let { it.fullName.ifBlank { it.username.ifBlank { it.email } } }.orEmpty()
            Text(name.firstOrNull()?.uppercase() ?: "?", color = Color.White, fontSize = (sizeDp * 0.4f).sp, fontWeight = FontWeight.Bold)
        }
    }
}
