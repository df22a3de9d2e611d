/*
 * ActiveAndroid row for one layout section, which keeps its field names both as an in-memory list
 * and as the stored string.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.ArrayList;
import java.util.List;

/**
 * Persisted section of a screen layout: fields holds field names in display order; dbFields is its
 * stored, pipe-joined form.
 */
@Table(name = "sections")
public final class Section extends Model {
    @Column(name = "name")
    public String name = "";

    @Column(name = "fields")
    public String dbFields = "";

    @Column(name = "screenLayout")
    public ScreenLayout screenLayout;

    public List<String> fields = new ArrayList<>();

    public Section deepCopy(ScreenLayout newScreenLayout) {
        var newSection = new Section();
        newSection.name = name;
        newSection.dbFields = dbFields;
        // The list is copied, so editing the copy's names leaves this section's list untouched.
        // dbFields is copied as it is and is not rebuilt from fields.
        newSection.fields = new ArrayList<>(fields);
        newSection.screenLayout = newScreenLayout;
        return newSection;
    }
}
