/*
 * Shows a sleep tracker line in Compose, with one marker for each entry in the field's "fields"
 * data object. Each time Content composes, parseSleepTrackerFields and parseFields turn that
 * object into one Boolean per entry. getSleepTrackerItems maps each Boolean to a check-circle or
 * empty-circle drawable, and SleepTracker overlays those markers on a full-width line image.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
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
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.res.painterResource
import androidx.constraintlayout.widget.ConstraintLayout
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.Misc
import org.json.JSONObject

@SuppressLint("ViewConstructor")
class SleepTrackerProgressBar(context: Context, private val field: Field
) : AbstractComposeView(context) {

    init {
        field.view = this
    }

    /**
     * Produces one drawable ID per parsed entry, in the same order: active entries get the check
     * circle, inactive ones the empty circle.
     */
    private fun getSleepTrackerItems(): List<Int> {
        return parseSleepTrackerFields().map { isActive ->
            if (isActive)
                R.drawable.ic_tdh_sleeptracker_check_circle
            else
                R.drawable.ic_tdh_sleeptracker_empty_circle
        }
    }

    @Composable
    override fun Content() {
        SleepTracker(items = getSleepTrackerItems())
    }
    private fun parseSleepTrackerFields(): List<Boolean> {
        // When the data is missing or is not a JSONObject, the list is empty and only the line
        // image is drawn.
        val sleepTrackerFields = Misc.fieldDataObject(field, SLEEP_TRACKER_FIELDS) as? JSONObject
        return sleepTrackerFields?.let { parseFields(it) } ?: emptyList()
    }

    /**
     * Entries whose value is not a JSONObject are dropped, and optBoolean gives false when
     * "active" is missing. Example: {"a":{"active":true},"b":{},"c":5} yields [true, false].
     */
    private fun parseFields(fieldsObject: JSONObject): List<Boolean> {
        return fieldsObject.keys()
            .asSequence()
            .mapNotNull { fieldsObject.optJSONObject(it)?.optBoolean(FIELD_ACTIVE) }
            .toList()
    }

    companion object {
        const val TYPE: String = "sleep_tracker_progress_bar"
        const val SLEEP_TRACKER_DATA: String = "sleep_tracker"
        const val SLEEP_TRACKER_FIELDS: String = "fields"
        const val FIELD_ACTIVE: String = "active"

        fun create(
            context: ActivityBase,
            rootView: ViewGroup, field: Field, fieldPosition: Int
        ): Boolean {
            val sleepTrackerComponent = SleepTrackerProgressBar(
                context,
                field
            )
            // The return value is whatever addFieldWithParams reports. The ConstraintLayout params
            // are applied whether or not the add succeeded.
            val added = UIFactory.Helpers.addFieldWithParams(
                context, rootView, fieldPosition,
                sleepTrackerComponent, field
            )
            if (rootView is ConstraintLayout) {
                UIFactory.Helpers.applyFieldLayoutParams(context, field)
            }
            return added
        }
    }
}

/**
 * Draws the sleep tracker line with the given drawable resources spread evenly over it.
 **/
@Composable
fun SleepTracker(items: List<Int>) {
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
                // A spacer follows every item except the last, so the weight-1 spacers share the
                // leftover row width equally. With three items, the two spacers put the first
                // marker at the start and the last at the end. A single item gets no spacer.
                items.forEachIndexed() { index, item ->
                    SleepTrackerItem(item, index != items.lastIndex)
                }
            }
        }
    )
}

/**
 * Declared on RowScope because Modifier.weight is available only inside a Row.
 */
@Composable
fun RowScope.SleepTrackerItem(
    resourceId: Int,
    addSpacer: Boolean
) {
    Image(
        painter = painterResource(resourceId),
        contentDescription = ""
    )
    if(addSpacer) Spacer(Modifier.weight(1f))
}
