/*
 * A model in the "conditionals" table that ties a field name, type, value and insertAfter to a
 * screen, and holds the fields belonging to the conditional in an in-memory list. dbFields loads
 * those fields from the rows whose "conditional" column points here.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.ArrayList;
import java.util.List;

@Table(name = "conditionals")
public final class Conditional extends Model {
    @Column(name = "fieldName")
    public String fieldName;

    @Column(name = "type")
    public String type;

    @Column(name = "value")
    public String value;

    @Column(name = "insertAfter")
    public String insertAfter;

    @Column(name = "screen")
    public Screen screen;

    public List<Field> fields = new ArrayList<>();

    public List<Field> dbFields() {
        return getMany(Field.class, "conditional");
    }

    /**
     * Each field is copied with newConditional as its owner, newConditional.fields as its sibling
     * list, and no footer or hidden-fields screen. Copies are appended in the original order.
     */
    public Conditional deepCopy(Screen newScreen) {
        var newConditional = new Conditional();
        newConditional.fieldName = fieldName;
        newConditional.type = type;
        newConditional.value = value;
        newConditional.insertAfter = insertAfter;
        for (Field field : fields) {
            newConditional.fields.add(field.deepCopy(newConditional.fields, newScreen, null, null, newConditional));
        }
        newConditional.screen = newScreen;
        return newConditional;
    }
}
