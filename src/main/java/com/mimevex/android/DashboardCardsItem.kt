/*
 * Draws the dashboard's upload-count summary as one white, clickable card inside a lazy list item.
 * DashboardCardsItem wraps the card, sends any tap on it to onPage with "Antrean", and passes its
 * counts to DashboardCardContent. That function lays the stats out as one row with dividers when
 * wide is true, or as a two-row grid otherwise. Each number is drawn by DashboardStat.
 */
package com.mimevex.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class DashboardCardsItem(
    private val onPage: (String) -> Unit,
    private val wide: Boolean,
    private val waiting: Int,
    private val preparing: Int,
    private val uploading: Int,
    private val photoDone: Int,
    private val videoDone: Int,
    private val failed: Int,
    private val duplicate: Int
) : @Composable LazyItemScope.() -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Remembering the lambda keyed on onPage keeps the same click handler across
        // recompositions until onPage itself changes.
        val onQueueClick = remember(onPage) {
            {
                onPage("Antrean")
            }
        }
        // The clickable modifier is on the card itself, so a tap on any stat, label or padding
        // opens the same page.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onQueueClick),
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            border = BorderStroke(1.dp, Color(0xFFE5EAF1))
        ) {
            DashboardCardContent(
                wide = wide,
                waiting = waiting,
                preparing = preparing,
                uploading = uploading,
                photoDone = photoDone,
                videoDone = videoDone,
                failed = failed,
                duplicate = duplicate
            )
        }
    }
}

@Composable
private fun DashboardCardContent(
    wide: Boolean,
    waiting: Int,
    preparing: Int,
    uploading: Int,
    photoDone: Int,
    videoDone: Int,
    failed: Int,
    duplicate: Int
) {
    // The wide layout uses SpaceAround and no weights, so each stat column takes only its content
    // width and the leftover space is shared around them.
    if (wide) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(18.dp),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.CenterVertically
        ) {
            DashboardStat("Menunggu", waiting.toString(), FotoBlue)
            DashboardStatDivider()
            // Paired counts are summed into one figure: preparing 2 and uploading 3 show "5", and
            // the same applies to photo and video completions.
            DashboardStat("Sedang Dikerjakan", (preparing + uploading).toString(), Color(0xFF1271FF))
            DashboardStatDivider()
            DashboardStat("Selesai", (photoDone + videoDone).toString(), FotoGreen)
            DashboardStatDivider()
            DashboardStat("Bermasalah", failed.toString(), Color(0xFFFF5C6C))
            DashboardStatDivider()
            DashboardStat("Terdeteksi Ganda", duplicate.toString(), FotoText)
        }
    } else {
        // The narrow layout splits the same five stats into two rows without dividers. The 9dp
        // inner paddings add up to an 18dp gap between the rows, matching the 18dp outer edges.
        Column(modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(18.dp, 18.dp, 18.dp, 9.dp)
            ) {
                // weight(1f) on every stat splits each row evenly, so these two stats get half the
                // width each and the three in the next row get a third each.
                DashboardStat("Menunggu", waiting.toString(), FotoBlue, Modifier.weight(1f))
                DashboardStat("Sedang Dikerjakan", (preparing + uploading).toString(), Color(0xFF1271FF), Modifier.weight(1f))
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(18.dp, 9.dp, 18.dp, 18.dp)
            ) {
                DashboardStat("Selesai", (photoDone + videoDone).toString(), FotoGreen, Modifier.weight(1f))
                DashboardStat("Bermasalah", failed.toString(), Color(0xFFFF5C6C), Modifier.weight(1f))
                DashboardStat("Terdeteksi Ganda", duplicate.toString(), FotoText, Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun DashboardStat(label: String, value: String, color: Color, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        Text(value, color = color, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
        // The value is held to one line, while the label may wrap to a second line when a weighted
        // column is narrow.
        Text(label, color = FotoText, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 2)
    }
}

@Composable
private fun DashboardStatDivider() {
    // A 1dp by 52dp vertical line, placed only between stats in the wide row.
    Box(Modifier.width(1.dp).height(52.dp).background(Color(0xFFE3E8F0)))
}
