/*
 * Renders a rating field as a FormSurvey above a row that holds a text button and a call-to-action
 * button. The call-to-action stays invisible, or with TalkBack grey and disabled, until the survey
 * reports a value. Tapping it starts posting the rating together with the screen's consult_id
 * hidden field, then hands the field's own action to the view controller. The text button hands
 * over its built-in dialog dismiss action. Field values are read from the survey, and setting a
 * value does nothing.
 */
package com.gardafen.members.sdk

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.gardafen.members.sdk.api.GardafenAPI
import com.gardafen.members.sdk.controllers.IFieldControllerActions
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.views.CallToActionButton
import com.gardafen.members.sdk.views.CustomButton
import com.gardafen.members.sdk.views.FormSurvey
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class FormRatingWithButtons(context: ActivityBase, field: Field,
                                     private val viewController: IFieldControllerActions) : LinearLayout(context), FieldValueHandler {

    private val field: Field
    private val stars: FormSurvey

    override fun getField(): Field = field

    companion object {
        var TYPE = "formSurveyWithButtons"

        /**
         * Inserts the new view into root at index, applies the field layout params only when root
         * is a ConstraintLayout, and returns true in every case.
         */
        fun create(context: ActivityBase, root: ViewGroup, field: Field, index: Int, controllerActions: IFieldControllerActions): Boolean {
            val buttons = FormRatingWithButtons(context, field, controllerActions)
            UIFactory.Helpers.addToRootView(buttons, root, index)
            if (root is ConstraintLayout) {
                UIFactory.Helpers.applyFieldLayoutParams(context, field)
            }
            return true
        }
    }

    init {
        this.field = field
        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        setOrientation(LinearLayout.VERTICAL)
        setLayoutParams(layoutParams)

        stars = FormSurvey(context, field)

        val positiveButton = CallToActionButton(context, positiveField())
        // Both buttons have zero width and weights of 3 and 2, so the positive button gets 3/5 of
        // the row; in a 500 px row that is 300 px against 200 px.
        positiveButton.setLayoutParams(LayoutParams(0, LayoutParams.WRAP_CONTENT, 3f))

        if (ApiInstance.isTalkbackEnabled()) {
            positiveButton.setBackgroundColor(ColorUtils.colorForColorString(getContext(), "darkGray"))
            positiveButton.setEnabled(false)
        } else {
            // INVISIBLE still takes up its share of the row, so the row keeps its layout when the
            // button appears.
            positiveButton.setVisibility(View.INVISIBLE)
        }

        // The rating is sent in a coroutine, and the field action runs right away without waiting
        // for the request.
        positiveButton.setOnClickListener(OnClickListener {
            sendRating()
            viewController.handleAction(field.action, field)
        })
        // The first reported value turns the button purple and enables it under TalkBack, and
        // makes it visible in every case.
        stars.valueListener {
            if (ApiInstance.isTalkbackEnabled()) {
                positiveButton.setBackgroundColor(ColorUtils.colorForColorString(getContext(), "purple"))
                positiveButton.setEnabled(true)
            }
            positiveButton.setVisibility(View.VISIBLE)
        }

        val negativeButton = CustomButton(context, negativeField())
        negativeButton.setLayoutParams(LayoutParams(0, LayoutParams.MATCH_PARENT, 2f))
        negativeButton.setGravity(Gravity.CENTER)

        // The listener goes on the button's first child, so only taps on that child trigger the
        // dismiss action.
        val textView = negativeButton.getChildAt(0)
        textView.setOnClickListener(OnClickListener {
            viewController.handleAction(negativeButton.getField().action, negativeButton.getField())
        })

        val buttons = LinearLayout(getContext())
        buttons.setLayoutParams(LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        buttons.setOrientation(HORIZONTAL)
        buttons.addView(negativeButton)
        buttons.addView(positiveButton)

        addView(stars)
        addView(buttons)

        // The field keeps a reference to this view.
        field.view = this
    }

    private fun sendRating() {
        // A missing screen, a missing consult_id hidden field or a null text each drop the request
        // without any error.
        val screen = viewController.screen ?: return

        val field = screen.hiddenFields?.firstOrNull { it.name == "consult_id" } ?: return
        val consultID = field.text ?: return

        // The survey value is read when the coroutine runs, and the call is not tied to this
        // view's lifetime.
        GlobalScope.launch {
            val method = GardafenAPI.HTTPMethod.POST
            val endPoint = "/submit_rating"
            val map = hashMapOf<String, Any>()
            map["answer"] = stars.getFieldValue()
            map["consult_id"] = consultID
            ApiInstance.gardafenAPI.makeApiCall(method, endPoint, map, false)
        }
    }

    /**
     * A text field with a localized title, the TDFieldOptionBold param and a dialog action whose
     * value is dismiss.
     */
    private fun negativeField(): Field {
        val field = Field()
        field.type = "text"
        field.title = ApiInstance.activityHelper.getLocalizedString("survey_negative_button")
        val list = arrayListOf<String>()
        list.add("TDFieldOptionBold")
        field.params = list
        val action = Action()
        action.type = "dialog"
        action.value = "dismiss"
        field.action = action
        return field
    }

    /**
     * A purple call-to-action field with a localized title and no action of its own, since its
     * click is handled here.
     */
    private fun positiveField(): Field {
        val field = Field()
        field.type = "callToActionButton"
        field.color = "purple"
        field.title = ApiInstance.activityHelper.getLocalizedString("survey_positive_button")
        return field
    }

    override fun conditionalFieldAction() {
    }

    override fun getFieldValue(): Any {
        return stars.getFieldValue()
    }

    override fun setFieldValue(value: Any?) {
    }

    override fun getBottomMargin(): Int {
        return 0
    }

    override fun onConfigurationChanged() {

    }
}
