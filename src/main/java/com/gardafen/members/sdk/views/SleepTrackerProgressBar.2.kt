package com.gardafen.members.sdk.views

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import com.gardafen.members.sdk.R

/**
 * Draws the sleep tracker line with the given drawable resources spread evenly over it.
 **/
@Composable
fun SleepTracker(items: List<Int>) {
    // The line image fills the width and the row of icons is centred over it vertically.
    Box(
        contentAlignment= Alignment.Center,
        content = {
            Image(
                painter = painterResource(R.drawable.ic_tdh_sleeptracker_line),
                contentDescription = "",
                modifier = Modifier.fillMaxWidth(),
                contentScale = ContentScale.FillWidth
            )
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Every item but the last is followed by a weighted spacer, so the first icon sits
                // at the start, the last at the end and the gap is shared evenly; one item stays
                // at the start.
                items.forEachIndexed() { index, item ->
                    SleepTrackerItem(item, index != items.lastIndex)
                }
            }
        }
    )
}

@Composable
fun RowScope.SleepTrackerItem(
    resourceId: Int,
    addSpacer: Boolean
) {
    Image(
        painter = painterResource(resourceId),
        contentDescription = ""
    )
    // Equal weights split the leftover width equally between spacers.
    if(addSpacer) Spacer(Modifier.weight(1f))
}
