/*
 * Holds a dialog's display settings as an ActiveAndroid row in the dialogs table, alongside
 * in-memory state (padding, data, fields) that has no column of its own. deepCopy builds a
 * detached copy bound to a given screen, copying the JSON data, each field and the layout through
 * their own deepCopy methods. mapFieldTitle renames a field on the in-memory list by name.
 */
package com.gardafen.members.sdk.data

import com.activeandroid.Model
import com.activeandroid.annotation.Column
import com.activeandroid.annotation.Table
import com.gardafen.members.sdk.ui.EnterAnimationStyle
import com.gardafen.members.sdk.ui.ExitAnimationStyle
import com.gardafen.members.sdk.ui.TransitionStyle
import com.gardafen.members.sdk.utils.FieldUtils
import com.gardafen.members.sdk.views.Padding
import org.json.JSONException
import org.json.JSONObject

@Table(name = "dialogs")
class TDDialog : Model() {
    @Column(name = "name")
    var name = ""

    @Column(name = "transition")
    var transition = TransitionStyle.NONE

    @Column(name = "enter_animation")
    var enterAnimation = EnterAnimationStyle.SLIDE_FROM_BOTTOM

    @Column(name = "exit_animation")
    var exitAnimation = ExitAnimationStyle.SLIDE_TO_BOTTOM

    @Column(name = "shade_color")
    var shadeColor: String? = null

    @Column(name = "duration")
    var duration = 200L

    @Column(name = "padding")
    var dbPadding: String? = null

    @Column(name = "screen")
    var screen: Screen? = null
    /**
     * No column, so padding lives only in memory; the stored form is the dbPadding string.
     */
    var padding: Padding? = null

    @Column(name = "data")
    var dbData = ByteArray(0)
    var data: JSONObject? = null

    fun dbFields(): MutableList<Field> {
        // ActiveAndroid getMany loads Field rows whose dialog column refers to this dialog's id,
        // independent of the in-memory fields list.
        val fields = getMany(Field::class.java, "dialog")
        return fields
    }

    @Column(name = "layout")
    var layout: Layout? = null

    var fields: MutableList<Field> = mutableListOf()

    fun deepCopy(container: Screen?): TDDialog? {
        val newDialog = TDDialog()
        data?.let {
            try {
                // Serializing and reparsing gives the copy its own JSONObject; if that fails, the
                // copy's data stays null.
                newDialog.data = JSONObject(it.toString())
            } catch (exception: JSONException) {
            }
        }
        newDialog.name = name
        newDialog.transition = transition
        newDialog.enterAnimation = enterAnimation
        newDialog.exitAnimation = exitAnimation
        newDialog.shadeColor = shadeColor
        newDialog.duration = duration
        newDialog.screen = container
        newDialog.padding = padding

        fields.forEach {
            // Each copied field is linked back to the new dialog and appended, keeping the
            // original order.
            val newField = it.deepCopy(newDialog.fields, null, null, null, null)
            newField.dialog = newDialog
            newDialog.fields.add(newField)
        }

        layout?.let {
            newDialog.layout = it.deepCopy(null, newDialog)
        }

        return newDialog
    }

    fun mapFieldTitle(fieldName: String, fieldTitle: String) {
        val field = FieldUtils.findFieldBy(fields, false) { it.name == fieldName }
        // If no field matches, nothing changes.
        field?.title = fieldTitle
    }
}
