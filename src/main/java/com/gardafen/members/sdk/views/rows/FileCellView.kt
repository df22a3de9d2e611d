/*
 * Builds a single-line file row: it inflates the file layout, shows the row's name label in the
 * regular body font, and hands the data to the inherited click, carrot and finalizing helpers
 * before tagging the view with it.
 */
package com.gardafen.members.sdk.views.rows

import android.annotation.SuppressLint
import android.widget.LinearLayout
import android.widget.TextView
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.ListViewController
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.data.rows.TableRowData
import com.gardafen.members.sdk.utils.TDFonts

@SuppressLint("ViewConstructor")
class FileCellView(context: MainActivity, tableRowData: TableRowData, listViewController: ListViewController, showMoreViewsContainer: LinearLayout?, counter: Int) : TableRow(context)
{
    init
    {
        rowView = inflate(context, R.layout.gardafen_row_list_view_file, null)
        addView(rowView!!)

        val nameTextView = findViewById<TextView>(R.id.common_row_name_label)
        nameTextView.text = tableRowData.nameLabel
        TDFont.setFont(nameTextView, TDFonts.regularFont().withRegularBodySize(context))

        setRowClickListener(listViewController, tableRowData, this)
        handleCarrot(tableRowData)
        handleViewFinalizingTasks(listViewController, tableRowData, counter, showMoreViewsContainer)
        // The view tag and rowData both point at the same TableRowData, so a lookup by tag or by
        // field reaches one object.
        setTag(R.id.table_row_key, tableRowData)

        rowData = tableRowData
    }
}
