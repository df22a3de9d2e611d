/*
 * Lets a list controller replace templated fields and exposes two string keys.
 */
package com.gardafen.members.sdk.controllers

import com.gardafen.members.sdk.data.Field

interface ITemplatedListViewController {
    fun replaceTemplatedFields(fields: List<Field>)

    val dataKey: String
    val fieldKey: String
}
