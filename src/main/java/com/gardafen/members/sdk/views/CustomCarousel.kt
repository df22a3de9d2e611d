/*
 * Shows a carousel of text pages, one per field option, each inflated from a fixed page layout. In
 * init, setDataArray turns every option into a CarouselPage holding the rendered text, the option
 * value and a color. The page count then sizes the carousel, and createPages turns each entry into
 * a view. On a configuration change each page's main text font is set again and the carousel is
 * measured anew.
 */
package com.gardafen.members.sdk.views

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.text.HtmlCompat
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.TDFonts

class CustomCarousel(activity: Activity, field: Field) : CustomCarouselBase(activity, field) {

    private var pages: ArrayList<CarouselPage> = ArrayList()

    /**
     * setDataArray must run first because pages.size is read right after.
     */
    init {
        setDataArray()
        setUpCarousel(pages.size)
    }

    private fun setDataArray() {
        for (index in 0 until field.options.size) {
            val option = field.options[index]
            val text = when {
                // Markdown is checked before HTML, so a field with both params is rendered as
                // Markdown.
                field.params.contains("TDFieldOptionMarkdown") -> Misc.setTextWithMarkdown(activity, null, option.text)
                field.params.contains("TDFieldOptionHTML") -> HtmlCompat.fromHtml(option.text, HtmlCompat.FROM_HTML_MODE_LEGACY)
                else -> option.text
            }

            // The color comes from the field, not the option, so every page gets the same color.
            // It is black when textColor is empty.
            var color = Color.BLACK
            if (field.textColor.isNotEmpty()) {
                color = ColorUtils.colorForColorString(activity, field.textColor)
            }
            pages.add(CarouselPage(text, option.value, color))

        }
    }

    override fun createPages(): ArrayList<View> {
        val views: ArrayList<View> = ArrayList()
        for (page in pages) {
            // With a null parent, the layout params of the XML root are not applied to the
            // inflated view.
            val view = activity.layoutInflater.inflate(R.layout.gardafen_carousel_page, null)
            val textView = view.findViewById<TextView>(R.id.carousel_text)

            textView.text = page.text

            // Set the color for the TextView
            textView.setTextColor(page.textColor)
            textView.letterSpacing = Misc.getDefaultLetterSpacing(context)

            // Check if the author text should be set
            if (page.author.isNotEmpty()) {
                val authorTextView = view.findViewById<TextView>(R.id.carousel_author)
                authorTextView.text = "-" + page.author

                // Set the color for the author TextView
                authorTextView.setTextColor(page.textColor)
                authorTextView.letterSpacing = Misc.getDefaultLetterSpacing(context)
            } else {
                view.findViewById<View>(R.id.carousel_author).visibility = View.GONE
            }

            views.add(view)
        }
        return views
    }

    override fun onConfigurationChanged() {
        val carousel = carousel ?: return

        // The height is cleared, then every page is measured again before the layout params are
        // reapplied.
        carousel.height = 0
        for (page in carousel.pages) {
            page.findViewById<TextView>(R.id.carousel_text).apply {
                // Only the main text gets the medium font again; the author line is left as it
                // was.
                TDFont.setFont(this, TDFonts.mediumFont())
            }
            carousel.measurePage(page)
        }
        carousel.setLayoutParams()
    }

    companion object {
        fun create(context: ActivityBase, root: ViewGroup, field: Field, idx: Int): Boolean {
            val carousel = CustomCarousel(context, field)
            UIFactory.Helpers.addToRootView(carousel, root, idx)
            // Layout params are applied only under a ConstraintLayout root. The field's view is
            // not set here, and the method always returns true.
            if(root is ConstraintLayout) {
                UIFactory.Helpers.applyFieldLayoutParams(context, field)
            }
            return true
        }

        var TYPE: String = "carousel"
    }

}
