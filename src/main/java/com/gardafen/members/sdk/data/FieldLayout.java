/*
 * ActiveAndroid row for a container field's layout. containerFields is the list held in memory,
 * while dbContainerFields queries the stored fields whose fieldLayout column points at this row.
 * deepCopy clones the layout and all of its fields for a new owning field.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.ArrayList;
import java.util.List;

/**
 * Persisted layout of a container field ("fieldLayouts" entry): the fields laid out inside the
 * container from minWidth on.
 */
@Table(name = "field_layouts")
public final class FieldLayout extends Model {
    @Column(name = "layoutId")
    public String layoutId = "";

    @Column(name = "minWidth")
    public int minWidth;

    @Column(name = "field")
    public Field field;

    /**
     * This is not a column, so it is not saved with the row.
     */
    public List<Field> containerFields = new ArrayList<>();

    public List<Field> dbContainerFields() {
        return getMany(Field.class, "fieldLayout");
    }

    public FieldLayout deepCopy(Field newField) {
        var newLayout = new FieldLayout();
        newLayout.layoutId = layoutId;
        newLayout.minWidth = minWidth;
        newLayout.field = newField;
        for (Field f : containerFields) {
            // Each field copy is linked back to the new layout, so the copied tree does not point
            // at this layout.
            Field newContainerField = f.deepCopy(newLayout.containerFields, null, null, null, null);
            newContainerField.fieldLayout = newLayout;
            newLayout.containerFields.add(newContainerField);
        }
        return newLayout;
    }
}
