/*
 * Grants someone access to a Drive item and then reloads its permissions. Both calls run in order
 * on the IO dispatcher, and the listing runs only if the grant did not throw. The busy flag is
 * held during the work, and the result text goes to status.
 */
package com.mimevex.android

import androidx.compose.runtime.MutableState
import com.mimevex.android.data.DrivePermission
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ShareAccessTask(
    private val accessToken: MutableState<String>,
    private val preparing: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val targetId: String,
    private val shareEmail: MutableState<String>,
    private val shareRole: MutableState<String>,
    private val drivePermissions: MutableState<List<DrivePermission>>,
) {
    suspend operator fun invoke() {
        preparing.value = true
        try {
            withContext(Dispatchers.IO) {
                ShareGrantStep(targetId, accessToken, shareEmail, shareRole)()
            }
            val permissions = withContext(Dispatchers.IO) {
                ShareListPermissionsStep(targetId, accessToken)()
            }
            drivePermissions.value = permissions
            // This message is built before shareEmail is cleared below because it quotes the
            // address; swapping the two lines would show an empty address.
            status.value = "Akses diberikan kepada ${shareEmail.value} sebagai ${driveRoleLabel(shareRole.value)}."
            shareEmail.value = ""
        } catch (e: Exception) {
            status.value = explainDriveApiError("Gagal menambahkan akses", e)
        } finally {
            preparing.value = false
        }
    }
}
