package com.gardafen.members.sdk.utils;

import com.gardafen.members.sdk.data.Field;

/**
 * A view built for a screen field: gives back its field and the value it holds for forms.
 */
public interface FieldValueHandler {
    Field getField();

    Object getFieldValue();

    void setFieldValue(Object value);

    int getBottomMargin();

    void conditionalFieldAction();

    void onConfigurationChanged();
}
