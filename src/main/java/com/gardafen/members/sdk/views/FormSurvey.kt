/*
 * Star rating input laid out as a horizontal row of equal-width ImageViews, one per entry in
 * field_data's "answers" array, or five when that array is absent. Tapping a star sets a 1-based
 * rating, fills every star up to it, and calls the value listener. It also announces the choice
 * when TalkBack is on. getFieldValue turns the rating into the matching answer string when answers
 * exist. Otherwise it returns the rating number as text, which is "0" before any tap.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.FieldValueHandler
import org.json.JSONArray
import org.json.JSONObject

@SuppressLint("ViewConstructor")
class FormSurvey(context: Context, private val field: Field) : LinearLayout(context), FieldValueHandler {
    override fun getField(): Field = field

    private var selectedRating = 0
    var listener: ((Int) -> Unit)? = null
    private var answerArray: JSONArray? = null

    init {
        field.view = this
        orientation = HORIZONTAL

        // The row has a fixed height of 100dp, with 16dp of inner padding and a 16dp bottom
        // margin.
        val imageHeight = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 100f, resources.displayMetrics
        ).toInt()
        val padding = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics
        ).toInt()

        val params = LayoutParams(
            LayoutParams.MATCH_PARENT,
            imageHeight
        )
        params.setMargins(0, 0, 0, padding)
        layoutParams = params
        setPadding(padding, padding, padding, padding)

        val answerContentDescription = { rating: Int ->
            ApiInstance.activityHelper.getLocalizedString(
                "survey_rating_icon",
                rating
            )
        }

        // Rating is the tapped child's index plus one. Tapping the third star gives 3, fills stars
        // 0 to 2 and empties the rest.
        val onClick = { view: View ->
            selectedRating = indexOfChild(view) + 1
            this.listener?.invoke(selectedRating)
            announceSelection(selectedRating)

            // Update all star icons
            for (i in 0 until childCount) {
                (getChildAt(i) as ImageView).let { star ->
                    if (i < selectedRating) {
                        star.setImageResource(R.drawable.ic_star_filled)
                    } else {
                        star.setImageResource(R.drawable.ic_star_empty)
                    }
                }
            }
        }
        // Requires field_data to be a JSONObject; a missing or different value makes this cast
        // throw.
        val fieldData = field.data["field_data"] as JSONObject
        answerArray = fieldData.optJSONArray("answers")

        // An absent "answers" array gives five stars, and an empty array gives none.
        val survey_options = answerArray?.length() ?: 5

        // Create one star icon per answer, five when no answers are given
        repeat(survey_options) {
            val icon = ImageView(context).apply {
                setImageResource(R.drawable.ic_star_empty)
                setColorFilter(ColorUtils.colorForColorString(context, "purple"))
                // Zero width with weight 1 makes every star share the row width equally.
                layoutParams = LayoutParams(
                    0, LayoutParams.MATCH_PARENT, 1f
                )
                // Descriptions use the 1-based rating, matching the value set on tap.
                contentDescription = answerContentDescription(it + 1)

                isClickable = true
                setOnClickListener(onClick)

            }
            addView(icon)
        }
    }

    /**
     * Replaces any previous listener; it is the same as assigning the listener property.
     */
    fun valueListener(listener: (Int) -> Unit) {
        this.listener = listener
    }
    override fun conditionalFieldAction() {

    }
    private fun announceSelection(rating: Int){
        // The localized rating text is placed into the "%s selected." string, and the result is
        // announced only when TalkBack is on.
        if (!ApiInstance.isTalkbackEnabled()) return
        val ratingString = ApiInstance.activityHelper.getLocalizedString("survey_rating_icon", rating)
        announceForAccessibility(ApiInstance.activityHelper.getLocalizedString("%s selected.", ratingString))
    }

    override fun getBottomMargin(): Int {
        return 0
    }

    override fun onConfigurationChanged() {
    }

    /**
     * With answers ["Poor","OK","Good"], tapping the second star returns "OK". With no answers,
     * tapping the fourth returns "4".
     */
    override fun getFieldValue(): String {
        answerArray?.let{
            if(selectedRating>0){
                return it[selectedRating-1] as String
            }
        }
        return selectedRating.toString()
    }

    override fun setFieldValue(value: Any?) {
    }

    companion object {
        var TYPE: String = "formSurvey"

        /**
         * Adds the row at the given position and applies layout params only for a ConstraintLayout
         * parent; it always returns true.
         */
        fun create(context: ActivityBase, root: ViewGroup, field: Field, position: Int): Boolean {
            val formSurvey = FormSurvey(context, field)
            UIFactory.Helpers.addToRootView(formSurvey, root, position)
            if (root is ConstraintLayout) {
                UIFactory.Helpers.applyFieldLayoutParams(context, field)
            }
            return true
        }
    }
}
