/*
 * Builds one care-team list row for a provider. It inflates the profile layout and shows either a
 * remote avatar image or the provider's initials. It fills the title, subtitle and gray subtitle
 * text with their fonts, then wires click handling and the inherited finalizing steps. The row
 * data is stored both as a view tag under table_row_key and in rowData, so later code can find the
 * provider behind the row either way.
 */
package com.gardafen.members.sdk.views.rows

import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.ListViewController
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.data.rows.ProviderTableRowData
import com.gardafen.members.sdk.utils.TDFonts
import com.gardafen.members.sdk.utils.extensions.StringUtils
import com.gardafen.members.sdk.utils.imageloader.ImageLoader

class CareTeamProfileCellView(context: MainActivity, providerTableRowData: ProviderTableRowData, listViewController: ListViewController, showMoreViewsContainer: LinearLayout?, counter: Int) : TableRow(context)
{
    init
    {
        rowView = inflate(context, R.layout.gardafen_row_list_view_care_team_profile, null)
        addView(rowView!!)

        val avatarTextView = findViewById<TextView>(R.id.avatarTdTextView)
        val remoteImagePathStr = providerTableRowData.profileImage
        // A null, empty or whitespace-only image path falls to the initials branch, and exactly
        // one of the image view and the initials text stays visible in either branch.
        if (remoteImagePathStr != null && !remoteImagePathStr.isBlank())
        {
            val hideProgressBar = true
            val avatarImageView = findViewById<ImageView>(R.id.avatarImageView)
            ImageLoader.loadImage(context, remoteImagePathStr, avatarImageView, null, false, hideProgressBar)
            avatarTextView.visibility = View.GONE
        }
        else
        {
            // Initials are derived from nameLabel, the same text that the title shows below.
            avatarTextView.text = StringUtils.getInitials(providerTableRowData.nameLabel)
            TDFont.setFont(avatarTextView, TDFonts.regularFont().withHeaderSize(context))

            val avatarImageView = findViewById<ImageView>(R.id.avatarImageView)
            avatarImageView.visibility = View.GONE
        }

        val titleTextView = findViewById<TextView>(R.id.titleTdTextView)
        titleTextView.text = providerTableRowData.nameLabel
        TDFont.setFont(titleTextView, TDFonts.boldFont().withMediumBodySize(context))

        val subtitleTextView = findViewById<TextView>(R.id.subtitleTdTextView)
        subtitleTextView.text = providerTableRowData.subLabel
        TDFont.setFont(subtitleTextView, TDFonts.regularFont())

        val graySubtitleTextView = findViewById<TextView>(R.id.graySubtitleTdTextView)
        graySubtitleTextView.text = providerTableRowData.graySubtitle
        TDFont.setFont(graySubtitleTextView, TDFonts.regularFont())

        val carrotImage = findViewById<ImageView>(R.id.carrotImageView)
        carrotImage.setColorFilter(ContextCompat.getColor(context, R.color.grayColor))

        // The flag is set on the shared data object before handleViewFinalizingTasks receives it,
        // so that call already sees it as true.
        providerTableRowData.hideBottomDivider = true

        setRowClickListener(listViewController, providerTableRowData, this)
        handleViewFinalizingTasks(listViewController, providerTableRowData, counter, showMoreViewsContainer)
        setTag(R.id.table_row_key, providerTableRowData)

        rowData = providerTableRowData

        // defaultFocusHighlightEnabled exists only from API 26, so older devices skip this
        // assignment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            defaultFocusHighlightEnabled = false
        }
    }
}
