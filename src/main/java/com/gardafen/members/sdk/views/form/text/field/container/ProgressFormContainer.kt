/*
 * Adds a loading flag and a progress spinner to any form container.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import com.gardafen.members.sdk.views.spinner.ProgressSpinner

interface ProgressFormContainer : FormContainer {
    var isLoading: Boolean
    val spinner: ProgressSpinner
}
