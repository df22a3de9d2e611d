/*
 * Shows a source image through a stencil bitmap held by the main activity, inside a strip with the
 * navigation bar's height. setBitmap wraps the source in an edge-clamped shader on the paint, and
 * onDraw draws the activity's mask with that paint. redraw(top) shifts the shader vertically so
 * the visible part of the source follows a scroll offset.
 */
package com.gardafen.members.sdk.views;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;

public final class TitleBarMaskingImageView extends View {
	private Paint paint = new Paint();
	private Matrix mShaderMatrix = new Matrix();
	private Bitmap source;
	private Shader targetShader;
	private MainActivity mainAct;

	public TitleBarMaskingImageView(MainActivity mainAct) {

		super(mainAct);

		this.mainAct = mainAct;
		setLayerType(View.LAYER_TYPE_HARDWARE, null);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The width comes from the normal measure pass, but the height is always the navigation
		// bar dimension, whatever the parent asks for.
		setMeasuredDimension(getMeasuredWidth(), getResources().getDimensionPixelSize(R.dimen.gardafen_navigation_bar_height));
	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		// The Bitmap that acts as the stencil.
		Bitmap mask = mainAct.titleBarMask;

		// Nothing is drawn until both the activity's mask and a source bitmap exist.
		if (mask != null && source != null) {
			canvas.drawBitmap(mask, 0, 0, paint);
		}
	}

	public void setBitmap(Bitmap source){

		if (source == null) return;

		this.source = source;
		// Bitmap used for the header reveal
		Bitmap targetImage = Bitmap.createBitmap(source);
		// CLAMP repeats the edge pixels wherever the view reaches past the bitmap.
		targetShader = new BitmapShader(targetImage, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		paint.setShader(targetShader);
		invalidate();
	}

	/**
	 * It only acts after setBitmap has created the shader. Example: top = 120 translates the
	 * shader by -120, so source row 120 lines up with the view's top.
	 */
	public void redraw(int top) {


			if (mainAct.titleBarMask != null && source != null) {
				mShaderMatrix.setTranslate(0, -top);
				targetShader.setLocalMatrix(mShaderMatrix);
				paint.setShader(targetShader);
				invalidate();
			}


	}
}
