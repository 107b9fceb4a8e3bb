/*
 * Draws the app-information settings entry as a lazy-list item: a SettingsCard with a fixed title
 * and info icon whose body is AppInfoSettingsContent. Every constructor value is forwarded
 * unchanged to that content, so this class keeps no state of its own. The two MutableState values
 * stay owned by the caller and are shared with the content.
 */
package com.mimevex.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.mimevex.android.data.UpdateManager

import kotlinx.coroutines.CoroutineScope

class AppInfoSettingsItem(
    private val version: String,
    private val tablet: Boolean,
    private val isDownloadingUpdate: Boolean,
    private val updateOperationMessage: String,
    private val updateScope: CoroutineScope,
    private val onCheckUpdate: suspend () -> UpdateManager.CheckResult,
    private val checkingUpdate: MutableState<Boolean>,
    private val updateMessage: MutableState<String>,
    private val updateProgress: Float?,
) {
    /**
     * Declared as an extension on LazyItemScope, so it can only be called with a lazy-list item
     * scope as its receiver.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // The content's invoke is a member extension, so it needs two receivers: run supplies the
        // content object, and this@SettingsCard supplies the card lambda's receiver.
        SettingsCard("Informasi Aplikasi", Icons.Default.Info) {
            // Render the card body within the card's column scope
            AppInfoSettingsContent(
                version,
                tablet,
                isDownloadingUpdate,
                updateOperationMessage,
                updateScope,
                onCheckUpdate,
                checkingUpdate,
                updateMessage,
                updateProgress,
            ).run { this@SettingsCard.invoke() }
        }
    }
}
