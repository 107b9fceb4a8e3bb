/*
 * Renders the automatic Hi-Res card in one of two layouts: a stacked compact one or a wide
 * two-column one. It reads and writes Compose state objects handed in by the caller. Two controls
 * change behaviour. The interval dropdown stores the chosen seconds in both intervalSeconds and
 * the "intervalSeconds" preference. The switch stores the on/off state in enabled and the
 * "enabled" preference, calls scheduleHiRes, and, when turned on, starts an immediate sync in the
 * supplied scope that receives most of the shared state.
 */
package com.mimevex.android

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mimevex.android.data.ApiConfigStore
import com.mimevex.android.data.AuthStore
import com.mimevex.android.data.FotoYuApi
import java.text.SimpleDateFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own; every mutable field is owned by the caller, so writes made here are
 * seen by any other composable reading the same objects and trigger its recomposition.
 */
internal class HiResCardContent(
  private val compact: Boolean,
  private val enabled: MutableState<Boolean>,
  private val prefs: SharedPreferences,
  private val context: Context,
  private val owner: String,
  private val licenseStore: LicenseStore,
  private val scope: CoroutineScope,
  private val account: FotoYuApi.Account?,
  private val auth: AuthStore,
  private val folderStatus: MutableState<String>,
  private val apiStore: ApiConfigStore,
  private val discovered: MutableIntState,
  private val photoCount: MutableIntState,
  private val videoCount: MutableIntState,
  private val comparisons: MutableState<List<HiResComparisonEntry>>,
  private val history: MutableState<List<HiResHistoryEntry>>,
  private val processed: MutableIntState,
  private val pendingCount: MutableIntState,
  private val lastCheck: MutableState<String>,
  private val timeFormat: SimpleDateFormat,
  private val statusColor: Color,
  private val intervalMenu: MutableState<Boolean>,
  private val intervalLabel: String,
  private val intervalSeconds: MutableIntState,
  private val busy: MutableState<Boolean>,
) {
  /**
   * Declared as an operator extension on ColumnScope, so it can only be invoked from inside a
   * Column's content lambda, where the card's children join that column.
   */
  @Composable
  operator fun ColumnScope.invoke() {
    // Both branches write the same preference keys; besides layout, they differ in that this
    // switch launches hiResSyncCompact and the wide one launches hiResSyncRegular.
    if (compact) {
      Column(
        modifier = Modifier
          .fillMaxWidth()
          .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
      ) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
          Text("Hi-Res Otomatis", color = Color(0xFF20252C), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
          Text(
            "Begitu permintaan Hi-Res masuk dari FotoYu, MimeVex memasukkannya ke antrean, mencari original, meminta resend_link baru, lalu mengirim original ke storage FotoYu.",
            color = Color(0xFF747D89),
            style = MaterialTheme.typography.bodySmall,
          )
        }
        Row(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.spacedBy(8.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            // An 8 dp dot filled with statusColor; the caller picks that color, so the dot and the
            // label beside it always match.
            Box(modifier = Modifier.size(8.dp).clip(CircleShape).background(statusColor))
            Text(
              if (enabled.value) "Berjalan" else "Tidak berjalan",
              color = statusColor,
              fontWeight = FontWeight.SemiBold,
              style = MaterialTheme.typography.bodySmall,
            )
          }
          // Wrapping the button and the menu in one Box makes the DropdownMenu anchor to the
          // button's position.
          Box {
            OutlinedButton(
              onClick = { intervalMenu.value = true },
              contentPadding = PaddingValues(horizontal = 10.dp, vertical = 7.dp),
            ) { Text(intervalLabel) }
            // Opening and closing go only through intervalMenu: the button sets it true, and both
            // dismissal and a selection set it false.
            DropdownMenu(expanded = intervalMenu.value, onDismissRequest = { intervalMenu.value = false }) {
              // Fixed choices in seconds: 1, 5, 15 and 30 minutes. Picking 300 sets
              // intervalSeconds to 300 and writes 300 under "intervalSeconds". The button text
              // comes from intervalLabel, which this class receives as a plain String and does not
              // recompute from intervalSeconds.
              listOf(60, 300, 900, 1800).forEach { seconds ->
                DropdownMenuItem(
                  text = { Text(hiResIntervalLabel(hiResIntervalName(seconds))) },
                  onClick = {
                    intervalSeconds.intValue = seconds
                    prefs.edit().putInt("intervalSeconds", seconds).apply()
                    intervalMenu.value = false
                  },
                )
              }
            }
          }
          // The state is updated before the preference is written, so the switch moves at once
          // while apply() saves in the background. scheduleHiRes gets true only if the switch is
          // on and licenseStore.isActive() is true. Turning it on with an inactive license passes
          // false, while the sync below is still launched.
          Switch(
            checked = enabled.value,
            onCheckedChange = { checked ->
              enabled.value = checked
              prefs.edit().putBoolean("enabled", checked).apply()
              scheduleHiRes(context, owner, checked && licenseStore.isActive())
              if (checked) {
                // Runs only on switching on; turning off launches nothing and just passes false to
                // scheduleHiRes. The coroutine lives in the caller's scope, so its lifetime
                // follows that scope rather than this composable.
                scope.launch {
                  hiResSyncCompact(
                    licenseStore = licenseStore, account = account, auth = auth, prefs = prefs, context = context, timeFormat = timeFormat,
                    owner = owner, enabled = enabled, busy = busy, folderStatus = folderStatus, apiStore = apiStore,
                    discovered = discovered, photoCount = photoCount, videoCount = videoCount, comparisons = comparisons,
                    history = history, processed = processed, pendingCount = pendingCount, lastCheck = lastCheck,
                  )
                }
              }
            },
          )
        }
      }
    } else {
      // Wide layout: the text, status and interval picker take the remaining width through
      // weight(1f), while the switch column on the right sizes to its content.
      Row(
        modifier = Modifier
          .fillMaxWidth()
          .padding(20.dp),
        horizontalArrangement = Arrangement.spacedBy(18.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
          Text("Hi-Res Otomatis", color = Color(0xFF20252C), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
          Text(
            "Begitu permintaan Hi-Res masuk dari FotoYu, MimeVex memasukkannya ke antrean, mencari original, meminta resend_link baru, lalu mengirim original ke storage FotoYu.",
            color = Color(0xFF747D89),
            style = MaterialTheme.typography.bodyMedium,
          )
          Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
              Box(modifier = Modifier.size(8.dp).clip(CircleShape).background(statusColor))
              Text(if (enabled.value) "Berjalan" else "Tidak berjalan", color = statusColor, fontWeight = FontWeight.SemiBold)
            }
            // Same dropdown wiring and the same four interval values as the compact branch, so a
            // change to the choices has to be made in both places.
            Box {
              OutlinedButton(onClick = { intervalMenu.value = true }) {
                Text(intervalLabel)
              }
              DropdownMenu(expanded = intervalMenu.value, onDismissRequest = { intervalMenu.value = false }) {
                listOf(60, 300, 900, 1800).forEach { seconds ->
                  DropdownMenuItem(
                    text = { Text(hiResIntervalLabel(hiResIntervalName(seconds))) },
                    onClick = {
                      intervalSeconds.intValue = seconds
                      prefs.edit().putInt("intervalSeconds", seconds).apply()
                      intervalMenu.value = false
                    },
                  )
                }
              }
            }
          }
        }
        // Adds a second status word above the switch, which the compact layout lacks, driven by
        // the same enabled state and statusColor.
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
          Text(if (enabled.value) "Aktif" else "Nonaktif", color = statusColor, fontWeight = FontWeight.Bold)
          // Same toggle sequence as the compact switch: update state, write the preference,
          // schedule, then launch a sync only when switched on.
          Switch(
            checked = enabled.value,
            onCheckedChange = { checked ->
              enabled.value = checked
              prefs.edit().putBoolean("enabled", checked).apply()
              scheduleHiRes(context, owner, checked && licenseStore.isActive())
              if (checked) {
                // Launches hiResSyncRegular with exactly the arguments that the compact branch
                // passes to hiResSyncCompact.
                scope.launch {
                  hiResSyncRegular(
                    licenseStore = licenseStore, account = account, auth = auth, prefs = prefs, context = context, timeFormat = timeFormat,
                    owner = owner, enabled = enabled, busy = busy, folderStatus = folderStatus, apiStore = apiStore,
                    discovered = discovered, photoCount = photoCount, videoCount = videoCount, comparisons = comparisons,
                    history = history, processed = processed, pendingCount = pendingCount, lastCheck = lastCheck,
                  )
                }
              }
            },
          )
        }
      }
    }
  }
}
