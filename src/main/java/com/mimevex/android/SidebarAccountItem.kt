/*
 * Renders the signed-in account block as a lazy-list item: a divider with 10 dp of space above it,
 * then the account card, which receives the logout callback unchanged.
 */
package com.mimevex.android

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mimevex.android.data.FotoYuApi

internal class SidebarAccountItem(
    private val account: FotoYuApi.Account,
    private val onLogout: () -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        HorizontalDivider(
            modifier = Modifier.padding(top = 10.dp)
        )
        AccountCard(account, onLogout)
    }
}
