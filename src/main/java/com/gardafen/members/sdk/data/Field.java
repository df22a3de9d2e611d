/*
 * A model in the "fields" table that describes one element of a screen: its text and styling
 * strings, an optional Layout and Action, and the screen, footer screen, hidden-fields screen,
 * conditional or dialog that owns it. Links, options, rules and field layouts are held in
 * in-memory lists. The dbX methods load them from the tables whose "field" column points at this
 * row. The runtime view, listener, data map and sibling list are not stored. getFieldByName
 * searches a list by name, and deepCopy builds a new unsaved tree pointing at new owners.
 */
package com.gardafen.members.sdk.data;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.Padding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@Table(name = "fields")
public final class Field extends Model {
    public static final String FIELD_DATA_KEY = "field_data";

    @Nullable
    @Column(name = "layout")
    public Layout layout;

    @Column(name = "color")
    public String color = "";

    @Column(name = "image")
    public String image = "";

    @Column(name = "name")
    public String name = "";

    @Column(name = "osController")
    public String osController = "";

    /**
     * Runtime padding; dbPadding is its stored string twin, starting as "".
     */
    public Padding padding = new Padding();

    @Column(name = "padding")
    public String dbPadding = "";

    /**
     * Runtime parameter list; dbParams is its stored twin.
     */
    public ArrayList<String> params = new ArrayList<>();
    @Column(name = "params")
    public String dbParams = "";

    @Column(name = "placeholder")
    public String placeholder = "";

    @Column(name = "text")
    public String text = "";

    @Column(name = "textColor")
    public String textColor = "";

    @Column(name = "requestKey")
    public String requestKey = "";

    @Column(name = "title")
    public String title = "";

    @Column(name = "type")
    public String type = "";

    @Column(name = "action")
    public Action action;

    @Column(name = "screenFooter")
    public Screen screenFooter;

    @Column(name = "screenHiddenFields")
    public Screen screenHiddenFields;

    @Column(name = "conditional")
    public Conditional conditional;

    @Column(name = "screen")
    public Screen screen;

    @Column(name = "data")
    public byte[] dbData;

    @Column(name = "accessibilityLabel")
    public String accessibilityLabel;

    @Column(name = "accessibilityHint")
    public String accessibilityHint;

    @Column(name = "fieldLayout")
    public FieldLayout fieldLayout;

    @Column(name = "dialog")
    public TDDialog dialog;

    public List<Link> links = new ArrayList<>();

    /**
     * ActiveAndroid getMany queries the rows of the given class whose named column holds this
     * row's id. The results are returned as is and are not put into links.
     */
    public List<Link> dblinks() {
        return getMany(Link.class, "field");
    }

    public List<FieldOption> dbOptions() {
        return getMany(FieldOption.class, "field");
    }

    /**
     * Starts empty and is annotated non-null, so callers may iterate it without a check.
     */
    @NonNull
    public List<FieldOption> options = new ArrayList<>();

    public List<Rule> dbRules() {
        return getMany(Rule.class, "field");
    }

    public List<Rule> rules = new ArrayList<>();

    public List<FieldLayout> dbFieldLayouts() {
        return getMany(FieldLayout.class, "field");
    }

    public List<FieldLayout> fieldLayouts = new ArrayList<>();

    public View view;

    public boolean addedToRoot;
    /**
     * Sibling list of this field; deepCopy stores whatever list the caller passes.
     */
    public List<Field> fields;
    public ClickActionListener clickActionListener;
    /**
     * Free-form runtime values; deepCopy copies the map but not the values inside it.
     */
    public HashMap<String, Object> data = new HashMap<>();
    public int topMargin;

    @Override
    public String toString() {
        return "Field{" +
                "color='" + color + '\'' +
                ", image='" + image + '\'' +
                ", name='" + name + '\'' +
                ", params=" + params +
                ", placeholder='" + placeholder + '\'' +
                ", text='" + text + '\'' +
                ", textColor='" + textColor + '\'' +
                ", title='" + title + '\'' +
                ", type='" + type + '\'' +
                ", action=" + action +
                ", data=" + data +
                '}';
    }

    /**
     * A linear scan in which the first field with an equal name wins, so with duplicate names
     * later fields are never found. A null name or an empty list returns null.
     */
    public static Field getFieldByName(@NonNull List<Field> fieldList,
                                       @Nullable  String fieldName) {
        if (fieldName == null) return null;
        for (Field field : fieldList) {
            if (field.name.equals(fieldName)) {
                return field;
            }
        }
        return null;
    }

    public void setOnActionListener(ClickActionListener listener) {
        clickActionListener = listener;
    }

    public boolean isFooter()  {
        return screenFooter != null;
    }

    /**
     * Builds a new unsaved Field. newField.screen is set before the options are copied because
     * FieldOption.deepCopy reads it to re-parent each option's action. Padding, view, listener and
     * the sibling list are shared. Params and data get new collections with the same elements.
     * Links are copied with this field as owner and no option. The single dialog and fieldLayout
     * columns and the db string twins are not copied.
     */
    public Field deepCopy(List<Field> fields,
                          Screen newScreen,
                          Screen newScreenFooter,
                          Screen newScreenHiddenFields,
                          Conditional newConditional) {
        var newField = new Field();
        newField.color = color;
        newField.image = image;
        newField.name = name;
        newField.osController = osController;
        newField.padding = padding;
        newField.params = new ArrayList<>(params);
        newField.placeholder = placeholder;
        newField.text = text;
        newField.textColor = textColor;
        newField.title = title;
        newField.type = type;
        newField.requestKey = requestKey;
        newField.screen = newScreen;
        for (Link link : links) {
            newField.links.add(link.deepCopy(newField, null));
        }
        for (FieldOption option : options) {
            newField.options.add(option.deepCopy(newField));
        }
        for (Rule rule : rules) {
            newField.rules.add(rule.deepCopy(newField));
        }
        for (FieldLayout fieldLayout : fieldLayouts) {
            newField.fieldLayouts.add(fieldLayout.deepCopy(newField));
        }
        newField.action = action == null ? null : action.deepCopy(newScreen, newField);
        newField.screen = newScreen;
        newField.screenFooter = newScreenFooter;
        newField.screenHiddenFields = newScreenHiddenFields;
        newField.conditional = newConditional;
        newField.accessibilityLabel = accessibilityLabel;
        newField.accessibilityHint = accessibilityHint;
        newField.addedToRoot = addedToRoot;
        newField.view = view; // can't be a copy
        // Callers pass the list the copy will join; Conditional.deepCopy, for example, passes
        // newConditional.fields.
        newField.fields = fields;
        newField.clickActionListener = clickActionListener;
        newField.topMargin = topMargin;
        // The layout copy gets the new field as owner and no dialog.
        newField.layout = layout == null ? null : layout.deepCopy(newField, null);
        newField.data = new HashMap<>(data);
        return newField;
    }
}
