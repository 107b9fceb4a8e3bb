/*
 * Renders the "add media" block of the upload form: two picker buttons, a card showing whether a
 * monitored folder is saved and, for the "File Memori" method only, an Auto Detect Folder switch
 * and a "Hapus Folder" button. All form values live in MutableState objects owned by the caller.
 * The class reads and writes them through delegated properties, so any change made here recomposes
 * every other holder of the same state. Turning the switch on copies the current upload settings
 * into FolderAutoDetectStore before FolderAutoDetectService starts. Clearing the folder stops
 * monitoring first, then releases the persisted tree permission only if neither the queue nor
 * Hi-Res still uses that folder.
 */
package com.mimevex.android

import android.content.Context
import android.content.res.Configuration
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mimevex.android.data.AuthStore
import com.mimevex.android.data.FolderAutoDetectService
import com.mimevex.android.data.FolderAutoDetectStore
import com.mimevex.android.data.MimeVexLog
import com.mimevex.android.data.FotoYuApi
import com.mimevex.android.data.QueueStore
import java.util.Locale

/**
 * Keeps no state of its own; mediaState, methodState and statusState are passed unchanged to the
 * picker buttons, so whatever those buttons write is seen here on the next recomposition.
 */
internal class UploadSourceActionsPanel(
    private val screenConfiguration: Configuration,
    private val context: Context,
    private val token: String,
    private val licenseStore: LicenseStore,
    private val queueStore: QueueStore,
    private val auth: AuthStore,
    private val launcher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val mediaState: MutableState<String>,
    private val methodState: MutableState<String>,
    private val folderLauncher: ManagedActivityResultLauncher<Uri?, Uri?>,
    private val statusState: MutableState<String>,
    private val folderNameState: MutableState<String>,
    private val selectedState: MutableState<FotoYuApi.Tree?>,
    private val folderAutoEnabledState: MutableState<Boolean>,
    private val priceState: MutableState<String>,
    private val profileState: MutableState<String>,
    private val videoProfileState: MutableState<String>,
    private val customPxState: MutableState<String>,
    private val videoCustomPxState: MutableState<String>,
    private val qualityState: MutableState<String>,
    private val rotateState: MutableState<Boolean>,
    private val exifEnabledState: MutableState<Boolean>,
    private val descriptionState: MutableState<String>,
    private val filesState: MutableState<List<Uri>>,
    private val filesPageState: MutableState<Int>
) {
    /**
     * Reading these inside Content subscribes the composition to the caller's state, and the click
     * callbacks below write straight back into it through the same delegates.
     */
    private var media: String by mediaState
    private var method: String by methodState
    private var status: String by statusState
    private var folderName: String by folderNameState

    private var selected: FotoYuApi.Tree? by selectedState

    private var folderAutoEnabled: Boolean by folderAutoEnabledState

    private var price: String by priceState

    private var profile: String by profileState
    private var videoProfile: String by videoProfileState
    private var customPx: String by customPxState
    private var videoCustomPx: String by videoCustomPxState
    private var quality: String by qualityState
    private var rotate: Boolean by rotateState
    private var exifEnabled: Boolean by exifEnabledState
    private var description: String by descriptionState
    private var files: List<Uri> by filesState
    private var filesPage: Int by filesPageState

    @Composable
    fun ColumnScope.Content() {
        Text("Tambah Media", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)

        Text(
            "Pilih file satuan atau seluruh folder. Urutan file dipertahankan.",
            color = Color.Gray,
            style = MaterialTheme.typography.bodySmall
        )

        // Below 390 dp the two buttons stack at full width; from 390 dp up they share one row with
        // weight 1f each, e.g. 360 dp stacks while 411 dp puts them side by side, each taking half
        // the width minus the 8 dp gap.
        if (screenConfiguration.screenWidthDp < 390) {
            // Layar sempit: tombol ditumpuk.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                ChooseFilesButton(Modifier.fillMaxWidth(), launcher, mediaState, methodState)
                ChooseFolderButton(Modifier.fillMaxWidth(), folderLauncher, context, statusState, methodState)
            }
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                ChooseFilesButton(Modifier.weight(1f), launcher, mediaState, methodState)
                ChooseFolderButton(Modifier.weight(1f), folderLauncher, context, statusState, methodState)
            }
        }

        // The config is read from the store on each recomposition and is not held in state, so the
        // card shows whatever the store holds at that moment; a change in the store alone does not
        // trigger a recomposition.
        val folderConfig = FolderAutoDetectStore.config(context)
        val folderUriReady = folderConfig.folderUri.isNotBlank()

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xFFF4F8FF))
                .padding(11.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(9.dp)
        ) {

            Icon(
                Icons.Default.Folder,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = Blue
            )

            Column(Modifier.weight(1f)) {
                Text(
                    "Folder ${if (folderUriReady) "dipilih" else "belum dipilih"}",
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelLarge
                )

                Text(
                    if (folderUriReady) {
                        // Fallback chain: stored folder name, then the folderName state, then a
                        // fixed label, so the subtitle is never blank once a URI is stored.
                        folderConfig.folderName.ifBlank { folderName }.ifBlank { "Folder tersimpan" }
                    } else {
                        "Pilih folder untuk memuat foto/video dan pemantauan otomatis"
                    },
                    color = Color.Gray,
                    maxLines = 2,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            if (folderUriReady) {
                Icon(
                    Icons.Default.CheckCircle,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = Color(0xFF16803C)
                )
            }
        }

        // The auto-detect controls appear only for this exact method string; any other value gets
        // the note in the else branch instead.
        if (method == "File Memori") {
            // All four conditions must hold for monitoring to be turned on; the license check
            // calls licenseStore again on each recomposition.
            val folderReady = folderUriReady && selected != null && token.isNotBlank() && licenseStore.isActive()
            // The lambda is rebuilt only when these keys change, yet it reads selected, media,
            // price, the profiles and the other form fields through the delegates at call time, so
            // it always uses their current values.
            val onCheckedChange: (Boolean) -> Unit = remember(folderReady, folderUriReady, token, context, licenseStore, auth) {
                { enabled: Boolean ->
                    val tree = selected
                    // Only an attempt to turn on can be blocked, and turning off always goes to
                    // the else branch. The when picks the first missing requirement in order, e.g.
                    // with no folder and no tree the message asks for the folder. Its final branch
                    // assumes the license is the only thing left.
                    if (enabled && !folderReady) {
                        status = when {
                            !folderUriReady -> "Pilih Folder dahulu untuk mengaktifkan Auto Detect Folder."
                            tree == null -> "Pilih FotoTree/Event terlebih dahulu."
                            token.isBlank() -> "Login FotoYu diperlukan."
                            else -> "Lisensi MimeVex aktif diperlukan."
                        }
                        // The log records only four booleans, so the token itself is never
                        // written.
                        MimeVexLog.write(
                            context,
                            "WARN",
                            "FOLDER_AUTO_ENABLE_BLOCKED folderUri=$folderUriReady tree=${tree != null} token=${token.isNotBlank()} license=${licenseStore.isActive()}"
                        )
                    } else {
                        // Owner key: the trimmed, US-lowercased username, or "default" when there
                        // is no account or the name is blank, so " Photo1 " and "photo1" map to
                        // the same key.
                        val owner = auth.account()?.username?.trim()?.lowercase(Locale.US).orEmpty().ifBlank { "default" }
                        if (enabled && tree != null) {
                            FolderAutoDetectStore.saveUploadConfig(
                                context,
                                owner,
                                media,
                                tree.id,
                                tree.tagId.ifBlank { tree.id },
                                tree.name,
                                tree.locationJson,
                                tree.locationName,
                                price.toDoubleOrNull() ?: 0.0,
                                auth.account()?.currencyID.orEmpty(),
                                if (media == "photo") profile else videoProfile,
                                (if (media == "photo") customPx else videoCustomPx).toIntOrNull() ?: 1440,
                                quality.toIntOrNull() ?: 82,
                                rotate,
                                exifEnabled,
                                description.trim()
                            )
                        }
                        // The stored flag and the service are updated before folderAutoEnabled,
                        // and that state write is what recomposes the switch and the subtitle.
                        FolderAutoDetectStore.setEnabled(context, enabled)
                        if (enabled) FolderAutoDetectService.start(context) else FolderAutoDetectService.stop(context)
                        folderAutoEnabled = enabled
                        MimeVexLog.write(context, "INFO", "FOLDER_AUTO_TOGGLE enabled=$enabled folder=$folderName method=$method")
                        status = if (enabled) {
                            "Auto Detect Folder aktif. File baru akan otomatis masuk Antrean dan diproses Upload."
                        } else {
                            "Auto Detect Folder dinonaktifkan."
                        }
                    }
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {

                Column(Modifier.weight(1f)) {
                    Text(
                        "Auto Detect Folder",
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        when {
                            // Same order as the blocked messages above, except that an enabled
                            // monitor wins over any missing requirement, so it still reads AKTIF
                            // after, say, a logout.
                            folderAutoEnabled -> "AKTIF • file baru otomatis masuk Antrean"
                            !folderUriReady -> "Pilih folder dahulu untuk mengaktifkan pemantauan"
                            selected == null -> "Pilih FotoTree/Event terlebih dahulu"
                            token.isBlank() -> "Login FotoYu untuk mengaktifkan upload otomatis"
                            !licenseStore.isActive() -> "Lisensi aktif diperlukan"
                            else -> "NONAKTIF • file baru menunggu proses manual"
                        },
                        color = if (folderAutoEnabled) Color(0xFF16803C) else Color.Gray,
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                // Enabled when ready or already on, so an active monitor can always be switched
                // off even after a requirement is lost.
                Switch(
                    checked = folderAutoEnabled,
                    onCheckedChange = onCheckedChange,
                    enabled = folderReady || folderAutoEnabled
                )
            }

            if (folderAutoEnabled) {
                Text(
                    "Pemantauan tetap berjalan di background selama Android mengizinkan layanan aktif.",
                    color = Color(0xFF16803C),
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // Keyed on folderConfig, so oldUri is the URI from the config this lambda was built
            // with; while the config compares equal across recompositions, the same lambda is
            // reused.
            val onClick = remember(folderConfig, context, queueStore, auth) {
                {
                    val oldUri = folderConfig.folderUri

                    // Auto-detect is switched off and the service stopped before anything else,
                    // whether or not it was running.
                    FolderAutoDetectStore.setEnabled(context, false)
                    FolderAutoDetectService.stop(context)

                    // A queue item in any of these three statuses counts as pending; items with
                    // any other status do not keep the permission.
                    val pendingQueueExists = queueStore.all().any {
                        it.status in setOf("Menunggu", "Menyiapkan", "Uploading")
                    }
                    val accountOwner = auth.account()?.username?.trim()?.lowercase(Locale.US).orEmpty().ifBlank { "default" }
                    // The Hi-Res folder is read from a per-account preferences file named with the
                    // same owner key as above; a missing entry reads as an empty string.
                    val hiResFolder = context.getSharedPreferences(
                        "mimevex_hires_$accountOwner",
                        Context.MODE_PRIVATE
                    ).getString("original_folder_uri", "")
                        .orEmpty()
                    val sameFolderUsedByHiRes = hiResFolder == oldUri

                    // Jangan lepas persistable grant bila antrean lama masih proses atau item Hi-Res masih
                    // memiliki URI yang sama.
                    if (!pendingQueueExists && !sameFolderUsedByHiRes) {
                        // The grant is released only when neither the queue nor Hi-Res still needs
                        // the tree; e.g. one item in "Uploading" keeps it, even though the folder
                        // config is cleared below.
                        releasePersistableTreePermission(context, oldUri)
                    }

                    // The store is cleared before the form state is reset. Emptying files and
                    // setting the page back to 0 removes the listed files from the old folder,
                    // while existing queue entries stay as they are.
                    FolderAutoDetectStore.clearFolder(context)
                    folderName = ""
                    folderAutoEnabled = false
                    files = emptyList()
                    filesPage = 0
                    // The message follows the same two flags that decided the release above, so it
                    // says the permission was kept exactly when it was.
                    status = if (pendingQueueExists || sameFolderUsedByHiRes) {
                        "Folder pemantauan dihapus. Izin baca dipertahankan karena masih dipakai Antrean atau Hi-Res."
                    } else {
                        "Folder pemantauan dihapus. Antrean yang sudah ada tidak diubah."
                    }
                    // oldPath logs the stored folder name, not the URI;
                    // persistedPermissionRetained repeats the same condition that skipped the
                    // release.
                    MimeVexLog.write(
                        context,
                        "INFO",
                        "FOLDER_CLEARED source=UPLOAD oldPath=${folderConfig.folderName} pendingQueue=$pendingQueueExists sameFolderUsedByHiRes=$sameFolderUsedByHiRes persistedPermissionRetained=${pendingQueueExists || sameFolderUsedByHiRes}"
                    )
                }
            }

            // Enabled only while a folder URI is stored, so onClick starts from a config that has
            // a saved folder.
            OutlinedButton(
                onClick = onClick,
                modifier = Modifier.fillMaxWidth(),
                enabled = folderUriReady
            ) {
                Icon(Icons.Default.Delete, contentDescription = null, modifier = Modifier.size(17.dp))
                Spacer(Modifier.width(7.dp))
                Text("Hapus Folder")
            }
        } else {
            // Shown for every method other than "File Memori", with no switch or clear button.
            Text(
                "Auto Detect Folder tersedia untuk Memori Perangkat. Pada Tether USB, gunakan Auto Upload Kamera.",
                color = Color.Gray,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
