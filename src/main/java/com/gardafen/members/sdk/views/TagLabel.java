/*
 * Draws a short text label on a rounded background and sizes its own layout params to fit the
 * text. setText stores the label, measures it with the label paint and invalidates; onDraw then
 * paints the background rectangle and the text. Height and text baseline scale with both the
 * system font scale and screen density, and onConfigurationChanged recomputes them together with
 * the font and measured size.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.TDFonts;

public final class TagLabel extends View {

	private Context context;
	private String label;
	private float height;
	private float labelYPos;
	private float density;
	private float sidePadding;
	private float backgroundRadius;
	private RectF backgroundRect = new RectF();

	private Paint paintBackground = new Paint();
	private Paint paintLabel = new Paint();

	public TagLabel(Context context) {

		super(context);
		init(context);
	}

	public TagLabel(Context context, @Nullable AttributeSet attrs) {

		super(context, attrs);
		init(context);
	}

	/**
	 * If the font scale setting is absent, 1 is used. Example: font scale 1.3 at density 2 gives
	 * baseValue 2.6, a height of 39 px and a baseline at 28.99 px.
	 */
	private void setHeight() {

		float fontScale = Settings.System.getFloat(context.getContentResolver(), Settings.System.FONT_SCALE, 1);
		float baseValue = fontScale * (getResources().getDisplayMetrics().density);
		height = baseValue * 15;
		labelYPos = baseValue * 11.15f;
	}

	private void init(Context context) {

		this.context = context;
		density = getResources().getDisplayMetrics().density;

		// Height accounting for the font size.
		setHeight();

		// This inset sits on each side of the text and is counted twice in the measured width.
		sidePadding = 4 * density;

		backgroundRadius = 4 * density;

		// Initialize label paint
		paintLabel.setAntiAlias(true);
		paintLabel.setColor(0xffffffff);
		setTextSize();
		// Letter spacing is in ems and grows with density, for example 0.08 em at density 2.
		paintLabel.setLetterSpacing(density / 25);

		// Initialize the background paint
		paintBackground.setAntiAlias(true);
		paintBackground.setColor(Color.TRANSPARENT);
	}

	private void setTextSize() {

		TDFont.setFont(paintLabel, TDFonts.tagLabelFont());
	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		// Background
		canvas.drawRoundRect(backgroundRect, backgroundRadius, backgroundRadius, paintBackground);

		// Label
		if (label != null) {
			canvas.drawText(label, sidePadding, labelYPos, paintLabel);
		}
	}

	/**
	 * {@link #setColor} is required for a visible background, which is transparent by default.
	 */
	public void setText(String label) {

		// A null label is ignored and the previous text is kept.
		if (label == null) {
			return;
		}
		this.label = label;
		measureText();
		invalidate();
	}

	/**
	 * This writes into the layout params the view already has, so they must be set before setText.
	 * Example: text 50 px wide at density 2 gives a width of 50 + 8 + 8 = 66 px.
	 */
	private void measureText() {

		Rect labelRect = new Rect();
		paintLabel.getTextBounds(label, 0, label.length(), labelRect);

		ViewGroup.LayoutParams params = getLayoutParams();
		params.width = Math.round(paintLabel.measureText(label) + sidePadding * 2);
		params.height = Math.round(height);

		// The background covers the whole measured size, so the rounded corners meet the view's
		// edges.
		backgroundRect.set(0, 0, params.width, params.height);
	}

	public void setColor(int color) {

		paintBackground.setColor(color);
		invalidate();
	}

	public void onConfigurationChanged() {

		// With no label there is nothing to measure.
		if (label == null) {
			return;
		}

		setHeight();
		setTextSize();
		measureText();
		invalidate();
	}
}
