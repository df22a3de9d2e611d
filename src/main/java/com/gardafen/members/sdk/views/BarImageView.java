/*
 * An ImageView for a bar field that shifts its parent LinearLayout's top margin when its measured
 * height changes. The margin centres the icon against the bar height and adds the field's top
 * padding.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;

public final class BarImageView extends ImageView
{
    private Field field;
    private int height;

    public BarImageView(Context context, Field field)
    {
        super(context);
        this.field = field;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Caching the height means the margin is recomputed only when the measurement changes, not
        // on every measure pass.
        if(getMeasuredHeight()!=height)
        {
            height = getMeasuredHeight();
            // icon height correction
            ViewParent parent = getParent();
            if(parent!=null && parent instanceof LinearLayout)
            {
                LinearLayout layout = (LinearLayout) parent;
                // For example, height 60 px, bar height 40 px, padding.top 2 and density 2 give
                // -round(10) + round(4) = -6 px. The parent's own params are changed, not this
                // view's.
                if(layout.getLayoutParams() instanceof LinearLayout.LayoutParams)
                    ((LinearLayout.LayoutParams)layout.getLayoutParams()).topMargin = -Math.round((height - getResources().getDimension(R.dimen.gardafen_bar_field_height))/2) + Math.round(field.padding.top * getResources().getDisplayMetrics().density);
            }
        }
    }
}
