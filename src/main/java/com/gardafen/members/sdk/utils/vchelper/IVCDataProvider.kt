/*
 * Gives a view controller's helper classes one view of its state: the request and response,
 * screen, selected data, field views, activity and navigation controllers. Only urlRequest and
 * urlResponse can be reassigned.
 */
package com.gardafen.members.sdk.utils.vchelper

import android.view.View
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.api.URLRequest
import com.gardafen.members.sdk.api.URLResponse
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.controllers.shared.NavigationController
import com.gardafen.members.sdk.data.Screen

interface IVCDataProvider {
    var urlRequest: URLRequest?
    var urlResponse: URLResponse?
    val screen: Screen
    val selectedData: HashMap<String, Any>
    /**
     * Field views keyed by field name, kept in insertion order; helpers look views up by name.
     */
    val fields: LinkedHashMap<String, View>
    val activity: ActivityBase
    val mainAct: MainActivity
    val baseController: BaseViewController
    val navigationController: NavigationController
}
