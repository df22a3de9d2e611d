/*
 * Renders one row of the message inbox: either a message entry, or an empty-inbox placeholder
 * picked by whether tdMessageV2 is empty. initView inflates the matching layout and performSetup
 * fills it. The overrides here adjust label fonts, route the finalizing step by row position and
 * resize the separator after the row. Message rows load the sender avatar and fall back to painted
 * initials on failure, and they tint an unread dot. Colors come from the row's color manager;
 * MessageV2ColorManager prefers a non-empty palette over the colors it was built with.
 */
package com.gardafen.members.sdk.views.rows

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.AccessibilityDelegateCompat
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.ListViewController
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.data.palette.PaletteValues
import com.gardafen.members.sdk.data.rows.MessageInboxTableRowData
import com.gardafen.members.sdk.data.rows.TableRowData
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.TDFonts
import com.gardafen.members.sdk.utils.accessibility.message.list.MessageInboxCellAccessibilityDelegate
import com.gardafen.members.sdk.utils.colormanager.ColorSet
import com.gardafen.members.sdk.utils.colormanager.DefaultColorManager
import com.gardafen.members.sdk.utils.imageloader.OnFailListener
import com.gardafen.members.sdk.utils.palette.PaletteUtil
import com.gardafen.members.sdk.views.TableRowSeparator
import com.gardafen.members.sdk.views.TdAvatarInitials
import com.gardafen.members.sdk.views.WebImageView

@SuppressLint("ViewConstructor")
class MessageInboxCellView(
    context: MainActivity,
    val tableRowData: MessageInboxTableRowData,
    listViewController: ListViewController,
    showMoreViewsContainer: LinearLayout?,
    counter: Int
) : MessageCenterInboxCellView(context, tableRowData, listViewController, showMoreViewsContainer, counter, tableRowData.tdMessageV2.isEmpty)
{
    /**
     * Inflates with a null root, so the attachment comes from addView afterwards. Message rows
     * copy the cell's drawable state, such as pressed or selected, so their background follows
     * touches on the cell.
     */
    @SuppressLint("InflateParams")
    override fun initView()
    {
        val inflater = mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        rowView =
            if (noMessages)
            {
                inflater.inflate(R.layout.gardafen_row_list_view_message_inbox_empty, null)
            }
            else
            {
                inflater.inflate(R.layout.gardafen_row_list_view_message_inbox, null)?.apply {
                    isDuplicateParentStateEnabled = true
                }
            }
        rowView?.let { addView(it) }
    }

    /**
     * Labels are filled in both modes. Clicks, avatar, unread marker, background and ellipsizing
     * apply only to real messages, while the placeholder only tints its image. Finalizing and
     * divider sizing run last, so they act on the fully built row.
     */
    override fun performSetup()
    {
        handleNameLabel(rowData)
        handleSublabel(rowData)
        handleRightLabel(rowData)

        if (!noMessages)
        {
            setRowClickListener(listViewController, rowData, this)

            (rowData as? MessageInboxTableRowData)?.let {
                handleAvatarImage(it)
                handleUnreadMarker(rowData as MessageInboxTableRowData)
            }

            handleBackgroundColor(listViewController, rowData, counter)
            handleEllipsize(rowData)
        }
        else
        {
            handleEmptyImage()
        }

        handleViewFinalizingTasks(listViewController, rowData, counter, showMoreViewsContainer)
        configureBottomDivider(listViewController)
    }

    /**
     * A null rowPosition defers to the parent's four-argument version. Any other value goes to the
     * overload that takes the position, with true as its last argument.
     */
    override fun handleViewFinalizingTasks(controller: ListViewController?, data: TableRowData?,
                                           counter: Int, showMoreViewsContainer: LinearLayout?)
    {
        when (val rowPosition = (data as MessageInboxTableRowData).rowPosition)
        {
            null ->
            {
                super.handleViewFinalizingTasks(controller, data, counter, showMoreViewsContainer)
            }
            else ->
            {
                handleViewFinalizingTasks(controller, data, counter, showMoreViewsContainer, rowPosition, true)
            }
        }
    }

    /**
     * The empty placeholder shrinks the name label to wrap its text, colors it black and uses the
     * header font. Message rows instead use the message list text size.
     */
    override fun handleNameLabel(data: TableRowData?): TextView?
    {
        val nameLabelTextView = super.handleNameLabel(data)
        if (noMessages)
        {
            nameLabelTextView!!.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
            nameLabelTextView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            nameLabelTextView.setTextColor(Color.BLACK)

            TDFont.setFont(nameLabelTextView, TDFonts.boldFont().withHeaderSize(context))
        }
        else
        {
            TDFont.setFont(nameLabelTextView, TDFonts.boldFont().fontWithSize(context, R.dimen.tdfont_message_list_text))
        }
        return nameLabelTextView
    }

    override fun handleSublabel(rowData: TableRowData)
    {
        super.handleSublabel(rowData)
        // In the placeholder, the sublabel is forced visible and shows the row's subLabel text.
        if (noMessages)
        {
            subLabelTextView.text = rowData.subLabel
            subLabelTextView.visibility = View.VISIBLE
            TDFont.setFont(subLabelTextView, TDFonts.regularFont().withMediumBodySize(context))
        }
        else
        {
            TDFont.setFont(nameLabel, TDFonts.boldFont().fontWithSize(context, R.dimen.tdfont_message_list_text))
        }
    }

    override fun createAccessibilityDelegate(): AccessibilityDelegateCompat
    {
        // Throws ClassCastException if rowData is any other row type, unlike the safe cast in
        // performSetup.
        val tdMessageV2 = (rowData as MessageInboxTableRowData).tdMessageV2
        return MessageInboxCellAccessibilityDelegate(this, tdMessageV2)
    }

    // Resizes the separator that follows this row (or the second to last child when the position is unknown)
    private fun configureBottomDivider(controller: ListViewController?)
    {
        // For example, rowPosition 3 targets child 4, and a null position with 10 children targets
        // child 8. An index outside the range gives null from getChildAt, and a child that is not
        // a separator is left alone.
        val rowPosition = (rowData as MessageInboxTableRowData).rowPosition
        (controller?.screenItemsContainer)?.let {
            it.getChildAt(rowPosition?.let { it+1 } ?: run { it.childCount-2 })?.run {
                if (this is TableRowSeparator)
                {
                    this.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        this@MessageInboxCellView.context.resources.getDimensionPixelSize(R.dimen.gardafen_general_separator))
                }
            }
        }
    }

    private fun handleAvatarImage(data: MessageInboxTableRowData)
    {
        val avatarImage = findViewById<WebImageView>(R.id.common_row_chat_image)
        val initials = findViewById<TdAvatarInitials>(R.id.common_row_chat_image_initials)
        val avatarUrl = data.tdMessageV2.avatarUrl
        // A blank URL or the literal text "null" skips the network load and goes straight to
        // initials, the same path a failed load takes.
        if (avatarUrl.isNotBlank() && avatarUrl != "null")
        {
            avatarImage.loadImageWithUrl(avatarUrl, object: OnFailListener
            {
                override fun onFailure()
                {
                    onLoadFailure(avatarImage, initials, data)
                }
            }, false)
        }
        else
        {
            onLoadFailure(avatarImage, initials, data)
        }
    }

    private fun onLoadFailure(view: WebImageView, initials: TdAvatarInitials, data: MessageInboxTableRowData)
    {
        // INVISIBLE rather than GONE keeps the image's slot in the layout.
        view.visibility = View.INVISIBLE
        initials.visibility = View.VISIBLE

        val message = data.tdMessageV2
        val colorManager = data.colorManager
        // All three colors come from the row's color manager. With MessageV2ColorManager, a
        // non-empty palette overrides the avatar colors it was given.
        val backgroundColor = colorManager.getColorStringByName(PaletteValues.AVATAR_BACKGROUND)
        val textColor = colorManager.getColorStringByName(PaletteValues.AVATAR_TEXT)
        val borderColor = colorManager.getColorStringByName(PaletteValues.BORDER)
        initials.setInitials(message.providerName, backgroundColor, textColor, borderColor)
        TDFont.setFont(initials, TDFonts.regularFont().fontWithSize(context, R.dimen.tdfont_message_list_initials))
    }

    private fun handleEmptyImage()
    {
        val thumbnail = findViewById<ImageView>(R.id.row_inbox_empty_img)
        thumbnail.setColorFilter(ColorUtils.brandPrimaryColor(thumbnail.context))
    }

    private fun isViewed(): Boolean
    {
        return (rowData as MessageInboxTableRowData).tdMessageV2.viewed
    }

    private fun handleUnreadMarker(data: MessageInboxTableRowData)
    {
        val thumbnail = findViewById<ImageView>(R.id.common_row_thumbnail)
        thumbnail.setImageResource(R.drawable.icn_newmsg_dot_dashboard)

        // The dot drawable is set on every call. A viewed message only hides it as INVISIBLE,
        // which keeps its space in the layout.
        if (isViewed())
        {
            thumbnail.visibility = View.INVISIBLE
        }
        else
        {
            // With MessageV2ColorManager and an empty palette, a null newMessageColor yields an
            // empty string, which is then passed to colorForColorString.
            val colorValue = data.colorManager.getColorStringByName(PaletteValues.NEW_MESSAGE)
            thumbnail.setColorFilter(ColorUtils.colorForColorString(context, colorValue))
            thumbnail.visibility = View.VISIBLE
        }
    }

    // Palette colors take precedence over the colors passed in
    class MessageV2ColorManager(
        colorSet: ColorSet,
        context: Context,
        private val newMessageColor: String?,
        private val avatarColor: String,
        private val avatarTextColor: String
    ): DefaultColorManager(colorSet, context)
    {
        /**
         * Only the avatar background, avatar text and new-message names are overridden. Each uses
         * palette.colorString when PaletteUtil.isNotEmpty(palette) holds and the constructor value
         * otherwise, so with an empty palette AVATAR_TEXT returns avatarTextColor. Every other
         * name falls through to DefaultColorManager.
         */
        override fun getColorStringByName(colorName: PaletteValues): String
        {
            return when (colorName)
            {
                PaletteValues.AVATAR_BACKGROUND ->
                {
                    when
                    {
                        PaletteUtil.isNotEmpty(palette) -> palette.colorString(PaletteValues.AVATAR_BACKGROUND)
                        else -> avatarColor
                    }
                }
                PaletteValues.AVATAR_TEXT ->
                {
                    when
                    {
                        PaletteUtil.isNotEmpty(palette) -> palette.colorString(PaletteValues.AVATAR_TEXT)
                        else -> avatarTextColor
                    }
                }
                PaletteValues.NEW_MESSAGE ->
                {
                    when
                    {
                        PaletteUtil.isNotEmpty(palette) -> palette.colorString(PaletteValues.NEW_MESSAGE)
                        else -> newMessageColor.orEmpty()
                    }
                }
                else -> super.getColorStringByName(colorName)
            }
        }
    }
}
