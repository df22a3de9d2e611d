package com.gardafen.members.sdk.views.form.text.field.container

import java.util.Date

/**
 *  Formcontainer for date picker fields.
 *  Supports EditableTextFormContainer because of the text field.
 */

interface CalendarPickerFormContainer : FormContainer, EditableTextFormContainer {
    //  The selected date for this form field.
    var selectedDate: Date?

}
