/*
 * ActiveAndroid row for a screen layout. sections is the list held in memory, while dbSections
 * queries the stored sections whose screenLayout column points at this row. deepCopy clones the
 * layout and all its sections for a new screen.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.ArrayList;
import java.util.List;

/**
 * Persisted screen layout ("screenLayouts" entry): applies from minWidth on and orders the
 * screen's fields by its sections.
 */
@Table(name = "screen_layouts")
public final class ScreenLayout extends Model {
    @Column(name = "layoutId")
    public String layoutId = "";

    @Column(name = "minWidth")
    public int minWidth;

    @Column(name = "screen")
    public Screen screen;

    /**
     * This is not a column, so it lives only in memory.
     */
    public List<Section> sections = new ArrayList<>();

    public List<Section> dbSections() {
        return getMany(Section.class, "screenLayout");
    }

    public ScreenLayout deepCopy(Screen newScreen) {
        var newLayout = new ScreenLayout();
        newLayout.layoutId = layoutId;
        newLayout.minWidth = minWidth;
        newLayout.screen = newScreen;
        for (Section section : sections) {
            // Each section copy is bound to the new layout, so the copied layout shares no
            // sections with this one.
            newLayout.sections.add(section.deepCopy(newLayout));
        }
        return newLayout;
    }
}
