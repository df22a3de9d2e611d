/*
 * A model in the "layouts" table holding the visual settings of one field or dialog: font and text
 * sizing, alignment, background, border, placement against the parent, string-named anchors,
 * padding, visibility, size, aspect ratio, spacing and elevation. Several settings pair a stored
 * string column (dbInnerPadding, dbWidth, dbHeight, dbBelowMultiple) with an in-memory typed value
 * that is not persisted, and nothing in this class converts between the two. The boxed Float and
 * Integer columns can hold null, which leaves that setting unset. deepCopy copies the typed values
 * by reference into a layout for a new owner.
 */
package com.gardafen.members.sdk.data;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.gardafen.members.sdk.ui.AlignXParent;
import com.gardafen.members.sdk.ui.AlignYParent;
import com.gardafen.members.sdk.ui.AnchorXAlign;
import com.gardafen.members.sdk.ui.AnchorYAlign;
import com.gardafen.members.sdk.ui.BackgroundStyle;
import com.gardafen.members.sdk.ui.Font;
import com.gardafen.members.sdk.ui.Size;
import com.gardafen.members.sdk.ui.TextAlign;
import com.gardafen.members.sdk.views.Padding;

import java.util.List;

@Table(name = "layouts")
public final class Layout extends Model {
    @Column(name = "font")
    public Font font;

    /**
     * Boxed, so null separates an unset size from 0.
     */
    @Column(name = "font_size")
    public Float fontSize;

    @Column(name = "font_size_max")
    public Float fontSizeMax;

    @Column(name = "text_align")
    public TextAlign textAlign;

    @Column(name = "background_color")
    public String backgroundColor;

    @Column(name = "background_style")
    public BackgroundStyle backgroundStyle;

    @Column(name = "corner_radius")
    public Float cornerRadius;

    @Column(name = "border_thickness")
    public Float borderThickness;

    /**
     * Annotated both as a colour value and as a colour resource, so the integer alone does not
     * show which one it holds.
     */
    @ColorInt
    @ColorRes
    @Column(name = "border_color")
    public Integer borderColor;

    @Column(name = "align_x_parent")
    public AlignXParent alignXParent;

    @Column(name = "align_y_parent")
    public AlignYParent alignYParent;

    /**
     * The anchor target is a string that is paired with an alignment enum; the X and Y anchors are
     * set separately.
     */
    @Column(name = "anchor_x_to")
    public String anchorXTo;

    @Column(name = "anchor_x_align")
    public AnchorXAlign anchorXAlign;

    @Column(name = "anchor_y_to")
    public String anchorYTo;

    @Column(name = "anchor_y_align")
    public AnchorYAlign anchorYAlign;

    /**
     * Eight edge anchors: each ties one edge of this element (left, right, top or bottom) to an
     * edge of the string-named target.
     */
    @Column(name = "anchor_left_to_left")
    public String anchorLeftToLeft;

    @Column(name = "anchor_left_to_right")
    public String anchorLeftToRight;

    @Column(name = "anchor_right_to_right")
    public String anchorRightToRight;

    @Column(name = "anchor_right_to_left")
    public String anchorRightToLeft;

    @Column(name = "anchor_top_to_top")
    public String anchorTopToTop;

    @Column(name = "anchor_top_to_bottom")
    public String anchorTopToBottom;

    @Column(name = "anchor_bottom_to_bottom")
    public String anchorBottomToBottom;

    @Column(name = "anchor_bottom_to_top")
    public String anchorBottomToTop;

    /**
     * Runtime padding, not persisted; dbInnerPadding below is its stored twin.
     */
    public Padding innerPadding;

    @Column(name = "inner_padding")
    public String dbInnerPadding;

    /**
     * Starts as true, so a new layout is visible unless it is set to false.
     */
    @Column(name = "visible")
    public boolean visible = true;

    /**
     * Stored width string; width below is its runtime Size and is not persisted.
     */
    @Column(name = "width")
    public String dbWidth;
    public Size width;

    @Column(name = "height")
    public String dbHeight;
    public Size height;

    @Column(name = "aspect_ratio")
    public Float aspectRatio;

    /**
     * Stored string for belowMultiple, whose runtime list is not persisted.
     */
    @Column(name = "below_multiple")
    public String dbBelowMultiple;
    public List<String> belowMultiple;

    @Column(name = "wireframe")
    public String wireframe;

    @Column(name = "letter_spacing")
    public Float letterSpacing;

    @Column(name = "line_height")
    public Float lineHeight;

    @Column(name = "elevation")
    public Float elevation;

    /**
     * Owner references: either field or dialog. Field.deepCopy passes a null dialog.
     */
    @Column(name = "field")
    public Field field;

    @Column(name = "dialog")
    public TDDialog dialog;

    /**
     * The copy is shallow: innerPadding, width, height and the belowMultiple list are the same
     * objects as the original's, so changing one of them changes both layouts. The db string twins
     * are not copied and stay null.
     */
    public Layout deepCopy(Field newField, TDDialog dialog) {
        var newLayout = new Layout();
        newLayout.font = font;
        newLayout.fontSize = fontSize;
        newLayout.fontSizeMax = fontSizeMax;
        newLayout.textAlign = textAlign;
        newLayout.backgroundColor = backgroundColor;
        newLayout.backgroundStyle = backgroundStyle;
        newLayout.cornerRadius = cornerRadius;
        newLayout.borderThickness = borderThickness;
        newLayout.borderColor = borderColor;
        newLayout.alignXParent = alignXParent;
        newLayout.alignYParent = alignYParent;
        newLayout.anchorXTo = anchorXTo;
        newLayout.anchorXAlign = anchorXAlign;
        newLayout.anchorYTo = anchorYTo;
        newLayout.anchorYAlign = anchorYAlign;
        newLayout.anchorLeftToLeft = anchorLeftToLeft;
        newLayout.anchorLeftToRight = anchorLeftToRight;
        newLayout.anchorRightToRight = anchorRightToRight;
        newLayout.anchorRightToLeft = anchorRightToLeft;
        newLayout.anchorTopToTop = anchorTopToTop;
        newLayout.anchorTopToBottom = anchorTopToBottom;
        newLayout.anchorBottomToBottom = anchorBottomToBottom;
        newLayout.anchorBottomToTop = anchorBottomToTop;
        newLayout.innerPadding = innerPadding;
        newLayout.visible = visible;
        newLayout.width = width;
        newLayout.height = height;
        newLayout.aspectRatio = aspectRatio;
        newLayout.belowMultiple = belowMultiple;
        newLayout.wireframe = wireframe;
        newLayout.letterSpacing = letterSpacing;
        newLayout.lineHeight = lineHeight;
        newLayout.elevation = elevation;
        newLayout.field = newField;
        newLayout.dialog = dialog;
        return newLayout;
    }
}
