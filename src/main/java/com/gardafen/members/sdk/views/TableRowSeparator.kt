package com.gardafen.members.sdk.views

import android.content.Context
import android.view.View

/**
 * The line between two table rows; a type of its own so row lists can tell it from the rows.
 */
class TableRowSeparator(context: Context) : View(context)
