/*
 * Shows a field's HTML text read-only in a WebView. The text is normalised, written back to
 * field.text, wrapped in a body with a fixed font style and loaded as base64 data. Inside a
 * ScrollView, key-up events for arrow up, arrow down and Tab make the ScrollView follow the
 * focused element in the page, whose rectangle comes from a WebViewFocusHelper. Attaching finds
 * the ScrollView and detaching drops it.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.GardafenViewUtils;
import com.gardafen.members.sdk.utils.WebViewFocusHelper;

import java.io.UnsupportedEncodingException;

public final class HTMLTextField
  extends WebView
  implements FieldValueHandler
{
  public static String TYPE = "htmlTextField";
  private String htmlTextData;
  private Field field;
  private ScrollView parentScrollView;
  /**
   * 16 dp in pixels from the system density: the gap kept between the focused element and the
   * scroll view's edges.
   */
  private final int scrollInset = (int)(16.0F * Resources.getSystem().getDisplayMetrics().density);
  private final Rect focusedRect = new Rect();
  private final Rect parentScrollBounds = new Rect();
  private WebViewFocusHelper focusHelper;
  
  /**
   * A no-op, so any layer type requested for this view is ignored.
   */
  @Override
  public void setLayerType(int layerType, Paint paint) {}

  protected void onAttachedToWindow()
  {
    super.onAttachedToWindow();
    parentScrollView = ((ScrollView)GardafenViewUtils.findParentOfType(this, ScrollView.class));
    // The helper is made once, on the first attach inside a ScrollView, and kept across later
    // attaches.
    if ((parentScrollView != null) && 
      (focusHelper == null)) {
      focusHelper = new WebViewFocusHelper(this);
    }
  }
  
  public boolean dispatchKeyEvent(KeyEvent event)
  {
    boolean bool = super.dispatchKeyEvent(event);
    if (parentScrollView == null) {
      return bool;
    }
    // Action 1 is key-up, and codes 19, 20 and 61 are D-pad up, D-pad down and Tab. Tab scrolls
    // down and Shift+Tab (modifier 1) scrolls up. This runs after super has handled the key.
    if (event.getAction() == 1)
    {
      if (event.getKeyCode() == 19) {
        if (event.hasNoModifiers()) {
          scrollParentToFocusedRect(false);
        }
      } else if (event.getKeyCode() == 20) {
        if (event.hasNoModifiers()) {
          scrollParentToFocusedRect(true);
        }
      }
      else if (event.getKeyCode() == 61) {
        if (event.hasNoModifiers()) {
          scrollParentToFocusedRect(true);
        } else if (event.hasModifiers(1)) {
          scrollParentToFocusedRect(false);
        }
      }
    }
    return bool;
  }
  
  protected void onDetachedFromWindow()
  {
    super.onDetachedFromWindow();
    parentScrollView = null;
  }
  
  public HTMLTextField(Context context, Field field)
  {
    super(context);
    this.field = field;
    this.field.view = this;
    
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
    setLayoutParams(layoutParams);
    
    getSettings().setDefaultTextEncodingName("utf-8");
    setWebChromeClient(new WebChromeClient());
    
    setWebViewData();
  }
  
  public void setHtmlData(String text)
  {
    if (text == null) {
      return;
    }
    field.text = text;
    setWebViewData();
  }
  
  private void setWebViewData()
  {
    // The cleaned text is written back, so field.text and getFieldValue return the normalised
    // HTML.
    htmlTextData = field.text;
    cleanHtmlTextData();
    field.text = htmlTextData;
    
    String body = "<body>" + field.text + "</body>";
    String style = "<style>body{font-family:'Effra-Regular'; font-size: 15px;}</style>";
    String parsedHtml = body + style;
    try
    {
      // Base64 stops loadData from reading characters such as '#' and '%' in the HTML as URL
      // syntax; the plain call below runs only if UTF-8 is reported unsupported.
      String base64 = Base64.encodeToString(parsedHtml.getBytes("UTF-8"), 0);
      loadData(base64, "text/html; charset=utf-8", "base64");
    }
    catch (UnsupportedEncodingException e)
    {
      loadData(parsedHtml, "text/html", "utf-8");
    }
  }
  
  private void cleanHtmlTextData()
  {
    htmlTextData = htmlTextData.replaceAll("\u2018", "'");
    htmlTextData = htmlTextData.replaceAll("\u2019", "'");
    htmlTextData = htmlTextData.replaceAll(Character.toString('\u00a0'), " ");
    htmlTextData = htmlTextData.replaceAll(Character.toString('\u00a9'), "&copy;");
    
    String tag = "<img src=\"../../graphics/global/hdr_ftrAdamlogo.gif\" width=\"77\" height=\"15\" border=\"0\" alt=\"adam.com\" />";
    htmlTextData = htmlTextData.replaceAll(tag, "");
    htmlTextData = htmlTextData.replace("E\"));\n", "\n");
    
    htmlTextData = htmlTextData.replaceAll("<em>", "<b>");
    htmlTextData = htmlTextData.replaceAll("</em>", "</b>");
  }
  
  public Object getFieldValue()
  {
    // Empty text counts as no value.
    return field.text.isEmpty() ? null : field.text;
  }
  
  public void conditionalFieldAction() {}
  
  public int getBottomMargin()
  {
    return 0;
  }
  
  public Field getField()
  {
    return field;
  }
  
  public void setFieldValue(Object value) {}
  
  public void onConfigurationChanged() {}
  
  public static boolean create(Context context, ViewGroup viewGroup, Field field, int id)
  {
    HTMLTextField htmlTextField = new HTMLTextField(context, field);
    UIFactory.Helpers.addToRootView(htmlTextField, viewGroup, id);
    
    UIFactory.Helpers.applyFieldLayoutParams(context, field);
    return true;
  }
  
  /**
   * Shrinks the visible window by scrollInset at the top and bottom, and scrolls only when the
   * focused element does not fit in it. Example: an 800 px view with a 48 px inset leaves a 704 px
   * window. Moving down to an element ending at y 1500 gives target 796, so the view scrolls to
   * 748 and the element's bottom sits 48 px above the bottom edge.
   */
  private void scrollParentToFocusedRect(boolean bottom)
  {
    if (parentScrollView == null) {
      return;
    }
    focusedRect.set(focusHelper.getFocusedRectSync());
    focusedRect.offset(0, getTop());
    parentScrollBounds.set(parentScrollView.getScrollX(), parentScrollView.getScrollY(), parentScrollView
      .getScrollX() + parentScrollView
      .getWidth(), parentScrollView
      .getScrollY() + parentScrollView
      .getHeight());
    parentScrollBounds.inset(0, scrollInset);
    
    if (!parentScrollBounds.contains(focusedRect))
    {
      int targetY = bottom ? focusedRect.bottom - parentScrollBounds.height() : focusedRect.top;
      
      parentScrollView.smoothScrollTo(0, targetY - scrollInset);
    }
  }
}
