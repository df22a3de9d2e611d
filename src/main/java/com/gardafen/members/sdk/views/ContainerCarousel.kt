/*
 * Shows a carousel with one page per entry in field.fieldLayouts, built from each layout's
 * container fields. The init block sizes the carousel from that list and registers onPageSwitched.
 * Each switch reports a "carouselPageSwitched" event to the view controller and then may move
 * accessibility focus onto the new page. applyProperty can replace the whole page list at runtime:
 * it removes the carousel, parses the layouts again and repeats the same two setup calls as init.
 */
package com.gardafen.members.sdk.views

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.field.FieldActionEvent
import com.gardafen.members.sdk.data.field.FieldProperty
import com.gardafen.members.sdk.ui.Container
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.ScreenParser
import com.gardafen.members.sdk.utils.extensions.AccessibilityUtils
import com.gardafen.members.sdk.utils.extensions.FieldActionEventUtil
import com.gardafen.members.sdk.utils.field.IFieldPropertyAware
import org.json.JSONArray

class ContainerCarousel(activity: Activity, field: Field, val uiFactory: UIFactory) :

    CustomCarouselBase(activity, field),
    IFieldPropertyAware {

    override fun createPages(): ArrayList<View> {
        val views: ArrayList<View> = ArrayList()
        for (screenLayout in field.fieldLayouts) {
            // Only the first container field of a layout becomes the page root, and an empty
            // containerFields list throws here.
            val containerField = screenLayout.containerFields[0]
            val container = Container(activity, containerField).apply {
                constraintSet.clone(this)
            }
            UIFactory.Helpers.applyFieldLayoutParams(activity, field)
            // The page is added before its layout is filled. A failing setContainerLayout is only
            // logged, so the page stays in the list.
            views.add(container)
            try {
                uiFactory.setContainerLayout(container, field, screenLayout.containerFields)
            } catch (e: Exception) {
                Logger.TDLogE(this, "setContainerLayout error: ${e.message}")
            }
        }
        return views
    }

    init {
        setUpCarousel(field.fieldLayouts.size)
        setPageSwitchedListener(::onPageSwitched)
    }

    override fun onConfigurationChanged() {
        val carousel = carousel ?: return

        // The height is cleared, then every page is notified and measured again before the layout
        // params are reapplied.
        carousel.height = 0
        for (page in carousel.pages) {
            (page as? Container)?.onConfigurationChanged()
            carousel.measurePage(page)
        }
        carousel.setLayoutParams()
    }

    private fun onPageSwitched(pageNumber: Int) {
        // pageNumber indexes fieldLayouts directly, so it must be below fieldLayouts.size. The
        // event carries that layout's layoutId.
        val fieldActionEvent = FieldActionEvent("carouselPageSwitched", field.fieldLayouts[pageNumber].layoutId)
        this.uiFactory.viewController.handleActionEvent(fieldActionEvent, FieldActionEventUtil.getActionEventStates(field))
        focusFirstFocusableView(pageNumber)
    }

    private fun focusFirstFocusableView(pageNumber: Int) {

        // Focus moves only when findAccessibilityFocus finds something for this carousel.
        if (AccessibilityUtils.findAccessibilityFocus(this) != null) {
            // First field on the page that has a title or text
            field.fieldLayouts[pageNumber].containerFields.firstOrNull {
                    // A field is skipped only when both title and text are blank. If none
                    // qualifies, or the match has no view, nothing is focused.
                    !(it.title.isBlank() && it.text.isBlank())
                }?.view?.let {
                    AccessibilityUtils.focusAccessibility(it)
                }

        }
    }

    companion object {
        fun create(context: Activity, root: ViewGroup, field: Field, idx: Int, uiFactory: UIFactory): Boolean {
            val carousel = ContainerCarousel(context, field, uiFactory)
            // The carousel is stored as the field's view before it is added to root at idx. The
            // method always returns true.
            field.view = carousel
            UIFactory.Helpers.addToRootView(carousel, root, idx)
            UIFactory.Helpers.applyFieldLayoutParams(context, field)
            return true
        }

        var TYPE = "containerCarousel"
    }

    /**
     * Only UPDATE_CAROUSEL_PAGES is handled; any other type returns false.
     */
    override fun applyProperty(property: FieldProperty): Boolean {
        when (property.type) {
            FieldProperty.Type.UPDATE_CAROUSEL_PAGES -> {
                val pages = property.data?.get("pages") as? JSONArray
                // A missing or non-array "pages" leaves the carousel as it was, but the property
                // is still reported as handled.
                if (pages != null) {
                    removeCarouselAndIndicators()
                    // Old layouts are cleared before parsing. For example, a three-object "pages"
                    // array ends in setUpCarousel(3).
                    field.fieldLayouts.clear()
                    for (i in 0 until pages.length()) {
                        ScreenParser.parseFieldLayout(pages.getJSONObject(i), field)
                    }
                    setUpCarousel(field.fieldLayouts.size)
                    // The listener is registered again after the rebuild, as in init.
                    setPageSwitchedListener(::onPageSwitched)
                }
                return true
            }
            else -> return false
        }
    }
}
