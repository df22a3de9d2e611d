/*
 * A model in the "field_options" table for one choice of a field: name, text, value, description,
 * score, selected flag, an optional action and links. view holds the option's runtime view.
 * dbLinks loads the links whose "fieldOption" column points at this row. deepCopy re-parents a
 * copy onto a new field.
 */
package com.gardafen.members.sdk.data;

import android.view.View;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.ArrayList;
import java.util.List;

@Table(name = "field_options")
public final class FieldOption extends Model {
    @Column(name = "name")
    public String name = "";

    @Column(name = "selected")
    public boolean selected;

    @Column(name = "text")
    public String text = "";

    @Column(name = "value")
    public String value = "";

    @Column(name = "description")
    public String description = "";

    /**
     * Primitive int, so an option without a score holds 0.
     */
    @Column(name = "score")
    public int score;

    @Column(name = "accessibilityLabel")
    public String accessibilityLabel = "";

    @Column(name = "action")
    public Action action;

    public List<Link> links = new ArrayList<>();

    @Column(name = "field")
    public Field field;

    public List<Link> dbLinks() {
        return getMany(Link.class, "fieldOption");
    }

    public View view;

    /**
     * Reads newField.screen, so the caller must set the new field's screen first.
     */
    public FieldOption deepCopy(Field newField) {
        var newFieldOption = new FieldOption();
        newFieldOption.name = name;
        newFieldOption.selected = selected;
        newFieldOption.text = text;
        newFieldOption.value = value;
        newFieldOption.description = description;
        newFieldOption.score = score;
        newFieldOption.accessibilityLabel = accessibilityLabel;
        // The copied action belongs to the new field and its screen, not to the option.
        newFieldOption.action = action == null ? null : action.deepCopy(newField.screen, newField);
        for (Link link : links) {
            // Each link copy is owned by the new option and has no field.
            newFieldOption.links.add(link.deepCopy(null, newFieldOption));
        }
        newFieldOption.field = newField;
        // The view is shared with the original, not copied.
        newFieldOption.view = view;
        return newFieldOption;
    }

    @Override
    public String toString() {
        return "{" +
                "name='" + name + '\'' +
                ", selected=" + selected +
                ", text='" + text + '\'' +
                ", value='" + value + '\'' +
                ", description='" + description + '\'' +
                ", score=" + score +
                "', accessibilityLabel=" + accessibilityLabel + '\'' +
                ", action=" + action +
                '}';
    }
}
