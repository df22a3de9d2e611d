package com.gardafen.members.sdk.utils.field.propertyhandlers

import android.transition.TransitionManager
import android.view.View
import android.view.ViewGroup
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.field.FieldProperty
import com.gardafen.members.sdk.utils.StringRepresentable
import com.gardafen.members.sdk.utils.findParentViewGroupWithId
import com.gardafen.members.sdk.utils.enum_.EnumFactory
import com.gardafen.members.sdk.utils.field.IPropertyDefaultHandler
import org.json.JSONObject

/**
 * This class handles the 'OnUpdateVisibility' action for a field.
 *
 * It is responsible for updating the visibility of a field and optionally, animating it.
 *
 * The expected format for the action is as follows:
 *
 * ```
 * action: {
 *     type: OnUpdateVisibility,
 *     param: gone or visible
 *     fields: (...),
 *     mutations:
 *       (...)
 * }
 * ```
 *
 * @property type The type of FieldProperty this is handling.
 */
class VisibilityPropertyHandler : IPropertyDefaultHandler {

    /**
     * Only "visible" and "gone" are accepted; there is no mapping for View.INVISIBLE.
     */
    private enum class Visibility(override val string: String, val visibility: Int): StringRepresentable {
        VISIBLE("visible", View.VISIBLE),
        GONE("gone", View.GONE);
        companion object Factory: EnumFactory<Visibility>(Visibility::class)
    }

    private enum class Animation(override val string: String): StringRepresentable{
        UPDATE_LAYOUT("updateLayout");
        companion object Factory: EnumFactory<Animation>(Animation::class)
    }

    override val type = FieldProperty.Type.VISIBILITY

    override fun handle(
        view: View,
        newValue: String?,
        dictionary: JSONObject?
    ) {

        val paramString = newValue ?: return

        // An unrecognised param string is ignored, and the visibility stays as it is.
        val newVisibility = Visibility.fromString(paramString) ?: return

        // Don't do any animation if the visibility is unchanged
        if(view.visibility == newVisibility.visibility) return

        // beginDelayedTransition must run before the visibility change so the transition records
        // the starting state and animates the change that follows.
        handleAnimation(view, dictionary)

        view.visibility = newVisibility.visibility
    }


    /**
     * Determines the container that should be used for the transition and then invokes
     * the specific animation strategy
     *
     * @param view
     * @param paramDictionary The JSON dictionary containing any parameters passed to
     * the field action. This should contain the configuration for the animation. For
     * instance: {"animation": "updateLayout"}
     */
    private fun handleAnimation(view: View, paramDictionary: JSONObject?){

        if(paramDictionary == null) return

        // An absent "animation" key yields an empty string, not null, so it falls through to
        // fromStringOrNull and comes back null.
        val animationString = paramDictionary.optString("animation") ?: return

        val animation = Animation.fromStringOrNull(animationString)

        when (animation){

            Animation.UPDATE_LAYOUT -> {

                // Find the screen container that will animate the transition
                // the screen changes from here until the next transition is invoked
                val parentViewGroup =
                    view.findParentViewGroupWithId(R.id.gardafen_screen_items_container) ?:
                        view.parent as? ViewGroup

                parentViewGroup?.let { TransitionManager.beginDelayedTransition(it) }
            }
            null -> return
        }

    }
}
