/*
 * Bundles the arguments for MainActivityBlock so it can be called later as a function of a
 * composer and an Int.
 */
package com.mimevex.android

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

internal class MainActivityLambda80(
    private val title: String,
    private val subtitle: String,
    private val detail: String,
    private val color: Long,
    private val contentColor: Long,
    private val borderColor: Long,
    private val modifier: Modifier,
    private val onClick: () -> Unit,
    private val defaults: Int,
    private val changed: Int,
) : Function2<Composer?, Int?, Unit> {
    override fun invoke(
        composer: Composer?,
        changed: Int?,
    ) {
               // The parameter changed hides the field, so this.changed passes the stored value
               // and changed passes the one given to invoke.
               MainActivityBlock(title, subtitle, detail, color, contentColor, borderColor, modifier, onClick, defaults, this.changed, composer, changed)    }
}
