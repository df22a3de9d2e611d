/*
 * A plain FrameLayout whose setLayerType does nothing, so layer-type requests made on it are
 * ignored.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Paint;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

public final class HomeScreenShadingContainer
  extends FrameLayout
{
  public void setLayerType(int layerType, @Nullable Paint paint) {}
  
  public HomeScreenShadingContainer(Context context)
  {
    super(context);
  }
}
