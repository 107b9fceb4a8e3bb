package com.mimevex.android

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mimevex.android.data.WatermarkSettings
import kotlin.math.roundToInt

/** A title, its explanation and a switch. */
@Composable
internal fun WatermarkToggleRow(title: String, subtitle: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = FotoText, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
            Text(subtitle, color = Color(0xFF626B76), style = MaterialTheme.typography.bodySmall)
        }
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

@Composable
private fun WatermarkPanel(content: @Composable () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) { content() }
    }
}

@Composable
private fun WatermarkSlider(label: String, value: Float, range: ClosedFloatingPointRange<Float>, text: String, onChange: (Float) -> Unit) {
    Text("$label: $text", color = FotoText, style = MaterialTheme.typography.bodySmall)
    Slider(value = value.coerceIn(range), onValueChange = onChange, valueRange = range)
}

/** Type (text or PNG), text or PNG file, size, position, opacity and margin. */
@Composable
internal fun WatermarkSettingsCard(
    settings: WatermarkSettings,
    positions: List<Pair<String, String>>,
    positionMenuExpanded: Boolean,
    onPositionMenu: (Boolean) -> Unit,
    onUpdate: ((WatermarkSettings) -> WatermarkSettings) -> Unit,
    onPickPng: () -> Unit,
    onClearPng: () -> Unit,
    hasPng: Boolean,
    pngName: String,
    pngMessage: String,
) {
    WatermarkPanel {
        Text("Pengaturan Watermark", color = FotoText, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf("Text" to "Teks", "PNG" to "Logo PNG").forEach { (type, label) ->
                FilterChip(
                    selected = settings.type == type,
                    onClick = { onUpdate { it.copy(type = type) } },
                    label = { Text(label) },
                )
            }
        }
        if (settings.type == "PNG") {
            Text(pngName, color = FotoText, style = MaterialTheme.typography.bodySmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onPickPng) { Text("Pilih PNG") }
                if (hasPng) OutlinedButton(onClick = onClearPng) { Text("Hapus PNG") }
            }
        } else {
            OutlinedTextField(
                value = settings.text,
                onValueChange = { value -> onUpdate { it.copy(text = value.take(200)) } },
                label = { Text("Teks watermark") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        if (pngMessage.isNotBlank()) Text(pngMessage, color = Color(0xFF946200), style = MaterialTheme.typography.bodySmall)
        WatermarkSlider("Ukuran", settings.sizePercent.toFloat(), 3f..60f, "${settings.sizePercent}%") { v ->
            onUpdate { it.copy(sizePercent = v.roundToInt()) }
        }
        Box {
            OutlinedButton(onClick = { onPositionMenu(true) }) {
                Text("Posisi: " + (positions.firstOrNull { it.first == settings.position }?.second ?: settings.position))
            }
            DropdownMenu(expanded = positionMenuExpanded, onDismissRequest = { onPositionMenu(false) }) {
                positions.forEach { (key, label) ->
                    DropdownMenuItem(text = { Text(label) }, onClick = {
                        onPositionMenu(false)
                        onUpdate { it.copy(position = key) }
                    })
                }
            }
        }
        if (settings.position == "CUSTOM") {
            WatermarkSlider("X", settings.xPercent.toFloat(), 0f..100f, "${settings.xPercent}%") { v ->
                onUpdate { it.copy(xPercent = v.roundToInt()) }
            }
            WatermarkSlider("Y", settings.yPercent.toFloat(), 0f..100f, "${settings.yPercent}%") { v ->
                onUpdate { it.copy(yPercent = v.roundToInt()) }
            }
        }
        WatermarkSlider("Opasitas", settings.opacityPercent.toFloat(), 0f..100f, "${settings.opacityPercent}%") { v ->
            onUpdate { it.copy(opacityPercent = v.roundToInt()) }
        }
        WatermarkSlider("Margin", settings.marginPercent, 0f..20f, "%.1f%%".format(settings.marginPercent)) { v ->
            onUpdate { it.copy(marginPercent = (v * 10).roundToInt() / 10f) }
        }
    }
}

/** The chosen preview photo with the watermark drawn on it. */
@Composable
internal fun WatermarkPreviewCard(
    previewPhoto: String,
    previewAspect: Float,
    previewBitmap: Bitmap?,
    rendering: Boolean,
    warning: String,
    onPick: () -> Unit,
    onClear: () -> Unit,
) {
    WatermarkPanel {
        Text("Preview Watermark", color = FotoText, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        if (previewBitmap != null) {
            Image(
                bitmap = previewBitmap.asImageBitmap(),
                contentDescription = "Preview watermark",
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxWidth().aspectRatio(previewAspect.coerceIn(0.3f, 4f)),
            )
        } else if (previewPhoto.isBlank()) {
            Text("Pilih foto untuk melihat hasil watermark.", color = Color(0xFF626B76), style = MaterialTheme.typography.bodySmall)
        }
        if (rendering) CircularProgressIndicator()
        if (warning.isNotBlank()) Text(warning, color = Color(0xFFB3261E), style = MaterialTheme.typography.bodySmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = onPick) { Text("Pilih Foto Preview") }
            if (previewPhoto.isNotBlank()) OutlinedButton(onClick = onClear) { Text("Hapus Preview") }
        }
    }
}
