/*
 * Builds the URL and parameter map for an outgoing request, gathering values from a JSON object or
 * from the input fields and hidden fields of a screen controller. All values merge into one map,
 * so a later put replaces an earlier one with the same key, except where treatment values are
 * appended to lists and hidden fields only fill gaps.
 */
package com.gardafen.members.sdk.api;

import android.view.View;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class URLRequest {

    public String url;
    public HashMap<String, Object> params;

    public URLRequest() {
        this.url = "";
        this.params = new HashMap<>();
    }

    /**
     * The new map is a shallow copy, so mutable values such as the treatment lists built below are
     * shared by both requests.
     */
    public URLRequest copy() {

        URLRequest req = new URLRequest();
        req.url = new String(this.url);
        req.params = new HashMap<>(this.params);

        return req;
    }

    public void populateParams(JSONObject jsonObject) {

        if (jsonObject == null) {
            return;
        }

        try {
            // If the conversion throws, nothing is merged and the exception is dropped, leaving
            // params as it was.
            this.params.putAll(JSON.toMap(jsonObject));
        } catch (Exception e) {
            return;
        }
    }

    public void addParamsFromBaseViewController(BaseViewController vc) {

        for (Map.Entry entry : vc.fields.entrySet()) {

            if ((entry.getValue() instanceof FieldValueHandler)) {
                Field f = ((FieldValueHandler) entry.getValue()).getField();

                if (f != null) {
                    View v = f.view;

                    if (v != null) {
                        // The field's view must itself implement FieldValueHandler, because it is
                        // cast here, and a null value leaves the parameters untouched.
                        Object val = ((FieldValueHandler) v).getFieldValue();

                        if (val == null) {
                            continue;
                        }

                        // Branch order sets precedence: a map is merged key by key, a JSON value
                        // from a treatment field is appended to per-key lists, and any other value
                        // goes under requestKey, falling back to the field name.
                        if (val instanceof HashMap<?, ?>) {
                            params.putAll((HashMap) val);
                        } else if (val instanceof JSONObject && (
                            f.params.contains("TDFieldOptionIsTreatment"))) {

                            // Treatment values are collected into lists per key
                            try {
                                HashMap<String, Object> propMap = JSON.toMap((JSONObject) val);

                                for (String prop : propMap.keySet()) {

                                    // An existing key must already hold a list of strings; for
                                    // example two treatment fields giving {"drug":"a"} and
                                    // {"drug":"b"} leave drug mapped to ["a", "b"].
                                    if (params.containsKey(prop)) {
                                        ArrayList<String> arr = (ArrayList<String>) params.get(prop);
                                        arr.add((String) propMap.get(prop));
                                        params.put(prop, arr);

                                    } else {
                                        ArrayList<String> arr = new ArrayList<>();
                                        arr.add((String) propMap.get(prop));
                                        params.put(prop, arr);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } else if (!f.requestKey.isEmpty()) {
                            // requestKey must be non-null, since isEmpty is called on it, and a
                            // non-empty key wins over the field name.
                            params.put(f.requestKey, val);
                        } else if (f.name != null) {
                            params.put(f.name, val);

                            // The email address is also sent under its confirmation key, so both
                            // keys carry the same value.
                            if (f.name.equals("email_address")) {
                                params.put("email_address_confirmation", val);
                            }
                        }
                    }
                }
            }
        }

        // Hidden fields are added after the visible ones and only for names not yet present, so a
        // value collected from an input field overrides a hidden field of the same name.
        List<Field> hiddenFields = vc.screenData.hiddenFields;

        if (hiddenFields != null) {

            for (Field field : hiddenFields) {

                Logger.TDLogI(this, " addParamsFromBaseViewController: adding hidden field to params: " +
                        field.name + " : " + field.text);

                if (field.name != null && !params.containsKey(field.name)) {
                    params.put(field.name, field.text);
                }
            }
        }
    }
}
