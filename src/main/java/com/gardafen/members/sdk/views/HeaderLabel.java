/*
 * A form section header: a TextView with a fixed text colour, the header font and equal horizontal
 * margins, which accessibility services see as a heading. It implements FieldValueHandler only so
 * it can sit among form fields: it has no field or value and ignores values set on it.
 * onConfigurationChanged reapplies the font and margins.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.TDFonts;

public final class HeaderLabel
  extends TextView
  implements FieldValueHandler
{
  private LinearLayout.LayoutParams layoutParams;
  
  public HeaderLabel(Context context)
  {
    super(context);
    init();
  }
  
  private void init()
  {
    setTextColor(-15197927);
    setTextSize();
    layoutParams = new LinearLayout.LayoutParams(-2, -2);
    applyLayoutParams();
    
    // Marking the node as a heading lets screen readers jump between section headers.
    ViewCompat.setAccessibilityDelegate(this, new AccessibilityDelegateCompat()
    {
      public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info)
      {
        super.onInitializeAccessibilityNodeInfo(host, info);
        info.setHeading(true);
      }
    });
  }
  
  private void applyLayoutParams()
  {
    // Reuses the same LayoutParams object, changing only the left and right margins, so a
    // configuration change updates it in place.
    int margin = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
    layoutParams.setMargins(margin, 0, margin, 0);
    
    setLayoutParams(layoutParams);
  }
  
  private void setTextSize()
  {
    TDFont.setFont(this, TDFonts.fieldHeaderFont());
  }
  
  public int getBottomMargin()
  {
    return getResources().getDimensionPixelSize(R.dimen.gardafen_header_bottom_padding);
  }
  
  public void onConfigurationChanged()
  {
    setTextSize();
    applyLayoutParams();
  }
  
  public void conditionalFieldAction() {}
  
  public void setFieldValue(Object value) {}
  
  public Field getField()
  {
    return null;
  }
  
  public String getFieldValue()
  {
    return null;
  }
}
