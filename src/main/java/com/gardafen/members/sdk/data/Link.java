/*
 * ActiveAndroid row for one link. deepCopy returns a new, unsaved row with the same string, url
 * and range, attached to the owners it is given. toString prints those three values.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Persisted link inside a field's or an option's text: string is the linked text, url where it
 * leads. A link belongs to a field or to a field option.
 */
@Table(name = "links")
public final class Link extends Model {
    @Column(name = "string")
    public String string = "";

    @Column(name = "url")
    public String url = "";

    @Column(name = "range")
    public String range = "";

    @Column(name = "field")
    public Field field;

    @Column(name = "fieldOption")
    public FieldOption fieldOption;

    /**
     * Either owner may be passed as null, so a copy can hang off only a field or only an option.
     */
    public Link deepCopy(Field newField, FieldOption newFieldOption) {
        // The copy gets no row id until it is saved.
        var newLink = new Link();
        newLink.string = string;
        newLink.url = url;
        newLink.range = range;
        newLink.field = newField;
        newLink.fieldOption = newFieldOption;
        return newLink;
    }

    @Override
    public String toString() {
        return "Link{" +
                "string='" + string + '\'' +
                ", url='" + url + '\'' +
                ", range='" + range + '\'' +
                '}';
    }
}
