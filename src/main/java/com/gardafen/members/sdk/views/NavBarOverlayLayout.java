/*
 * Draws a round action button at the top right of its parent and, on tap, animates it open into a
 * white rounded panel that holds a close button and field views, then animates it closed again.
 * showIntroBubble and hideIntroBubble start a ValueAnimator whose 0–100 value feeds
 * setAnimatedValues. That method updates shared geometry fields, rebuilds the Bézier paths through
 * setPaths and invalidates, and onDraw paints whichever paths the drawPhase flags select. Below 50
 * the bubble grows with a notch under the button. From 50 the panel, button and connecting shape
 * morph toward the final rounded rectangle, and a transparent child over the open panel runs the
 * global action through the controller.
 */
package com.gardafen.members.sdk.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.controllers.shared.NavigationController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.utils.IndicatorViewActions;
import com.gardafen.members.sdk.views.spinner.ProgressSpinner;

import java.util.ArrayList;

/**
 * Implements the activity indicator hooks by swapping the icon for a spinner. The geometry fields
 * below are in this view's pixel coordinates and are shared by the animation callbacks, setPaths
 * and onDraw.
 */
public class NavBarOverlayLayout extends FrameLayout implements IndicatorViewActions {
    /**
     * Length in milliseconds of both the opening and the closing animation.
     */
    private static final int ANIM_DURATION = 350;
    /**
     * Set while the animated value is below 50, and onDraw then fills bubblePath. drawPhase2 is
     * set from 50 upward and stays set after opening ends, so the finished panel keeps being
     * painted; closing clears both.
     */
    private boolean drawPhase1;
    private boolean drawPhase2;
    private Path bubblePath = new Path();
    private Paint backgroundPaint = new Paint();
    private Paint backgroundShadowPaint = new Paint();
    private AccelerateDecelerateInterpolator ai = new AccelerateDecelerateInterpolator();
    /**
     * True from the end of opening until the end of closing; isAnimating blocks a second toggle
     * while either animation runs.
     */
    private boolean introBubbleShowing;
    private boolean isAnimating;
    private int closeBtnMargin;
    private int parentWidth;
    private int parentHeight;
    /**
     * Depth of the notch at the panel's top left, 40 dp; once open, the panel's top edge sits this
     * far below the button's top.
     */
    private float maxVcutOut;
    /**
     * Half the button size: corner radius of the closed shapes and of phase 1.
     */
    private float radius;
    /**
     * Corner radius of the panel in phase 2, moving from radius down to radiusFinal (4 dp).
     */
    private float phase2bRadius;
    /**
     * Height of the connector between button and panel, shrinking from the button's diameter to
     * zero in phase 2.
     */
    private float phase2hHeight;
    private float radiusFinal;
    private float bubbleTop;
    private float bubbleLeft;
    private float bubbleBottom;
    private float bubbleRight;
    /**
     * Current notch depth: 0 at the start of phase 1 and maxVcutOut throughout phase 2.
     */
    private float vCutOut;
    private float btnLeft;
    private float btnTop;
    private float btnRight;
    private float btnBottom;
    /**
     * Shadow opacity as a 0–1 fraction, converted to a 0–255 paint alpha in onDraw.
     */
    private float bkgShadowAlpha;
    private int paddingV;
    private int paddingH;
    private int btnPaddingRight;

    private int buttonSize;
    private int spinnerSize;
    private int arrowSize;
    private ImageView arrow;
    private ImageView buttonIcon;
    private ProgressSpinner spinner;
    /**
     * Size reported from onMeasure: the closed button area, or the parent's size while open.
     */
    private int viewWidth;
    private int viewHeight;
    private Path shapePhase2c = new Path();
    private Path shapePhase2b = new Path();
    private Path shapePhase2h = new Path();
    private Handler handler = new Handler();
    private LinearLayout fieldsContainer;
    private FrameLayout.LayoutParams spinnerLayoutParams;
    private FrameLayout.LayoutParams buttonIconLayoutParams;
    private FrameLayout.LayoutParams fieldsContainerLayoutParams;
    private FrameLayout.LayoutParams arrowLayoutParams;
    private BaseViewController controller;
    /**
     * Transparent child laid over the open panel to catch taps for globalAction.
     */
    private View actionHandlerView;
    private Action globalAction;

    public NavBarOverlayLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // ViewGroups skip onDraw by default; this lets the circle and paths draw.
        setWillNotDraw(false);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Sizes are read before the child views are built, because setButtonIcon and setSpinner
        // size their layout params from them.
        buttonSize = getResources().getDimensionPixelSize(R.dimen.gardafen_nav_bar_overlay_button_size);
        spinnerSize = getResources().getDimensionPixelSize(R.dimen.gardafen_nav_bar_overlay_spinner_size);
        // Added first so it is the bottom-most child; the icon, spinner, arrow and fields
        // container added later sit above it.
        setActionHandlerView();
        setButtonIcon(context);
        setSpinner(context);
        setArrow(context);
        // Tapping the view toggles the panel; both calls return at once while an animation runs.
        setOnClickListener(v -> {
            if (introBubbleShowing) {
                hideIntroBubble();
            } else {
                showIntroBubble();
            }
        });

        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(Color.WHITE);


        // Shadow blur is 7.25 dp with an offset of 2.25 dp right and down. Alpha starts at 0 and
        // is raised by setShadowAlpha during phase 2.
        final float shadowRadius = 7.25f *  ApiInstance.density;
        final float shadowPosition = 2.25f *  ApiInstance.density;
        backgroundShadowPaint.setAntiAlias(true);
        backgroundShadowPaint.setColor(Color.BLACK);
        backgroundShadowPaint.setShadowLayer(shadowRadius, shadowPosition, shadowPosition, Color.BLACK);
        backgroundShadowPaint.setAlpha(0);

        paddingV = getResources().getDimensionPixelSize(R.dimen.gardafen_nav_bar_overlay_margin_top);
        paddingH = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        // Scaled dp values; e.g. at a density of 2, btnPaddingRight is 47 px and closeBtnMargin is
        // 26 px.
        btnPaddingRight = Math.round(23.5f * ApiInstance.density);
        closeBtnMargin = Math.round(13 * ApiInstance.density);
        maxVcutOut = Math.round(40 * ApiInstance.density);
        radius = buttonSize / 2f;
        radiusFinal = 4 * ApiInstance.density;
        // Must run after the icon, spinner and arrow exist, since it writes their layout params.
        // drawPhase1 is false here, so setPaths builds the phase-2 shapes.
        setInitialSizes();
        setPaths();
        // Built last because its margins use paddingH, paddingV and maxVcutOut.
        addFieldsContainer(context);
    }

    private void setArrow(Context context) {
        arrow = new ImageView(context);
        // A 10.5 dp square pinned right; setInitialSizes sets its margins and setAnimatedValues
        // shows it only in phase 2.
        arrowSize = Math.round(10.5f * ApiInstance.density);

        arrowLayoutParams = new FrameLayout.LayoutParams(arrowSize, arrowSize);
        arrowLayoutParams.gravity = Gravity.RIGHT;

        arrow.setLayoutParams(arrowLayoutParams);
        arrow.setImageResource(R.drawable.icn_nav_bar_arrow);
        arrow.setVisibility(View.INVISIBLE);

        addView(arrow);
    }

    private void addFieldsContainer(Context context) {
        fieldsContainer = new LinearLayout(context);
        fieldsContainer.setOrientation(LinearLayout.VERTICAL);
        // Invisible until the animated value passes 80; setLabelAlpha then fades it in.
        fieldsContainer.setAlpha(0);
        fieldsContainerLayoutParams = new FrameLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
        // paddingH comes from the same general horizontal margin dimen, so the two cancel and the
        // left margin equals the call-to-action button padding; onMeasure mirrors it on the right.
        fieldsContainerLayoutParams.leftMargin = paddingH + getResources().getDimensionPixelSize(R.dimen.gardafen_call_to_action_button_padding)
                - getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        // Starts at the panel's top edge: paddingV plus the full notch depth.
        fieldsContainerLayoutParams.topMargin = Math.round(paddingV + maxVcutOut);
        fieldsContainer.setLayoutParams(fieldsContainerLayoutParams);

        addView(fieldsContainer);
    }

    /**
     * Stores the controller used by the tap target, then rebuilds the container with the close
     * button first so it stays above the fields.
     */
    public void setFields(Context context, ArrayList<Field> fields, BaseViewController controller) {
        this.controller = controller;
        fieldsContainer.removeAllViews();
        setCloseButton(context);

        for (int i = 0; i < fields.size(); i++) {
            Field field = fields.get(i);
            // The controller builds each field's view into fieldsContainer in list order; an empty
            // list leaves only the close button.
            controller.createViewForField(fieldsContainer, -1, field);
        }
    }

    private void setCloseButton(Context context) {
        ImageView closeButton = new ImageView(context);
        closeButton.setImageResource(R.drawable.icn_nav_bar_close);
        // Padding is 13 dp on the left and top, 5 dp less on the right and none at the bottom,
        // which widens the tap area.
        closeButton.setPadding(closeBtnMargin, closeBtnMargin, closeBtnMargin - Math.round(5 * ApiInstance.density), 0);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.RIGHT;
        closeButton.setLayoutParams(params);
        fieldsContainer.addView(closeButton);

        // Closes only when the panel is open and idle, since hideIntroBubble checks both.
        closeButton.setOnClickListener(v -> hideIntroBubble());
    }

    private void setButtonIcon(Context context) {
        buttonIcon = new ImageView(context);
        buttonIconLayoutParams = new FrameLayout.LayoutParams(buttonSize, buttonSize);
        // The icon, spinner and arrow are all pinned right, and setInitialSizes places them with
        // top and right margins.
        buttonIconLayoutParams.gravity = Gravity.RIGHT;

        buttonIcon.setLayoutParams(buttonIconLayoutParams);
        buttonIcon.setImageResource(R.drawable.icn_chat_bot);
        buttonIcon.setContentDescription("_button_chat_bot");

        addView(buttonIcon);
    }

    private void setSpinner(Context context) {
        spinner = new ProgressSpinner(context);
        spinnerLayoutParams = new FrameLayout.LayoutParams(spinnerSize, spinnerSize);
        spinnerLayoutParams.gravity = Gravity.RIGHT;
        spinner.setLayoutParams(spinnerLayoutParams);
        // Hidden until startActivityIndicatorView swaps it in for the icon.
        spinner.setVisibility(GONE);

        addView(spinner);
    }

    /**
     * Builds only the paths onDraw uses in the current phase, and is called after every geometry
     * change.
     */
    private void setPaths() {
        float vScalePath1 = getOffset(radius);

        if (drawPhase1) {
            setPhase1BubblePath(vScalePath1);
        } else {
            setPhase2tPath(vScalePath1);
            setPhase2bPath();
            setPhase2hPath(vScalePath1);
        }
    }

    private float getOffset(float radius) {
        // Handle length of about 0.556 of the radius, near the 0.552 ratio at which a cubic Bézier
        // approximates a quarter circle; e.g. a radius of 28 gives 15.6.
        return radius / 1.8f;
    }

    /**
     * Traces the phase-1 bubble clockwise from its top-right corner as a rounded rectangle. The
     * left part of its top edge is pushed down by vCutOut, and an S-curve climbs back to bubbleTop
     * where it meets the button.
     */
    private void setPhase1BubblePath(float vScalePath) {
        bubblePath.reset();
        bubblePath.moveTo(bubbleRight - radius, bubbleTop);
        float x1 = bubbleRight - radius + vScalePath;
        float y1 = bubbleTop;
        float x2 = bubbleRight;
        float y2 = bubbleTop + radius - vScalePath;
        float x3 = bubbleRight;
        float y3 = bubbleTop + radius;
        bubblePath.cubicTo(x1, y1, x2, y2, x3, y3);

        bubblePath.lineTo(bubbleRight, bubbleBottom - radius);
        x1 = bubbleRight;
        y1 = bubbleBottom - radius + vScalePath;
        x2 = bubbleRight - radius + vScalePath;
        y2 = bubbleBottom;
        x3 = bubbleRight - radius;
        y3 = bubbleBottom;

        bubblePath.cubicTo(x1, y1, x2, y2, x3, y3);
        bubblePath.lineTo(bubbleLeft + radius, bubbleBottom);
        x1 = bubbleLeft + radius - vScalePath;
        y1 = bubbleBottom;
        x2 = bubbleLeft;
        y2 = bubbleBottom - radius + vScalePath;
        x3 = bubbleLeft;
        y3 = bubbleBottom - radius;

        bubblePath.cubicTo(x1, y1, x2, y2, x3, y3);

        // Y of the lowered part of the top edge; the left edge stops one corner radius below it.
        float vyOffset = bubbleTop + vCutOut;
        bubblePath.lineTo(bubbleLeft, vyOffset + radius);
        x1 = bubbleLeft;
        y1 = vyOffset + radius - vScalePath;
        x2 = bubbleLeft + radius - vScalePath;
        y2 = vyOffset;
        x3 = bubbleLeft + radius;
        y3 = vyOffset;

        bubblePath.cubicTo(x1, y1, x2, y2, x3, y3);


        // cut-out that joins the top edge of the bubble to the button above it
        float vCutOutEndX = bubbleRight - radius * 2;
        float vCutOutEndY = bubbleTop + vCutOut / 2f;
        float vCutOutMidY = vCutOutEndY;
        // Half the straight top span between the two corner arcs, capped at the radius, sets the
        // S-curve's width.
        float vCutOutWidth = (bubbleRight - radius) - (bubbleLeft + radius);
        vCutOutWidth /= 2f;
        if (vCutOutWidth > radius) {
            vCutOutWidth = radius;
        }
        float cX1 = vCutOutWidth / 1.75f;
        float vCutOutTopX = bubbleRight - radius - vCutOutWidth;
        // If the notch is deeper than twice the radius, the midpoint falls below the top corner,
        // so the curve ends one radius above the lowered edge and a vertical run finishes the
        // climb. E.g. radius 28 and vCutOut 40 give a midpoint of top+20, which is not past
        // top+28, so no run is added.
        if (vCutOutMidY > bubbleTop + radius) {
            vCutOutEndY = vyOffset - radius;
        }
        // E.g. vCutOut 20 with no vertical run puts the end Y at top+10, so the height is 10.
        float vCutOutHeight = vyOffset - vCutOutEndY;
        // Handle shift set by how much wider than tall the S-curve is; it is negative when the
        // curve is taller.
        float handle = (vCutOutWidth - vCutOutHeight) * .5f;
        float h = vCutOutHeight / 1.75f;

        // Adds a straight stretch of the lowered edge only when the bubble is wide enough to leave
        // room past the S-curve.
        if (vCutOutEndX > bubbleLeft + radius * 2) {
            bubblePath.lineTo(vCutOutEndX - radius, vyOffset);
        }

        bubblePath.cubicTo(vCutOutTopX - vCutOutWidth + cX1, vyOffset, vCutOutTopX - handle, vCutOutEndY + h, vCutOutTopX, vCutOutEndY);

        if (vCutOutMidY > bubbleTop + radius) {
            bubblePath.lineTo(vCutOutTopX, bubbleTop + radius);
            vCutOutEndY = bubbleTop + radius;
        }
        bubblePath.cubicTo(vCutOutTopX + handle, vCutOutEndY - h, bubbleRight - radius - cX1, bubbleTop, bubbleRight - radius, bubbleTop);
        bubblePath.close();

    }

    /**
     * Connector filling the gap between the button circle and the panel's top right. Its outer
     * side curves down from above the button centre to the panel's right edge, and its inner side
     * runs back along the panel top and up the button's left side. As phase2hHeight falls to 0 it
     * flattens into the panel.
     */
    private void setPhase2hPath(float vScalePath) {
        shapePhase2h.reset();
        // Panel top in phase 2: the button's top plus the full notch depth.
        float top = btnTop + maxVcutOut;
        float dif = getOffset(phase2hHeight / 2);
        float yHOut = top - phase2hHeight;
        float yHIn = top - phase2hHeight / 2f;
        float yPathUpDown = top + phase2bRadius - phase2hHeight / 2f;
        float xOut = btnRight - radius;
        float xPath = bubbleRight - buttonSize - radius;
        float xWidth = bubbleRight;

        shapePhase2h.moveTo(xOut, yHOut);
        shapePhase2h.cubicTo(bubbleRight - radius, yHOut, xWidth, yPathUpDown - dif, xWidth, yPathUpDown);

        shapePhase2h.cubicTo(bubbleRight, yPathUpDown, bubbleRight, top + phase2bRadius, bubbleRight, top + phase2bRadius);
        shapePhase2h.lineTo(xPath, top);
        shapePhase2h.cubicTo(xPath + vScalePath, top, bubbleRight - buttonSize, yHIn + dif, bubbleRight - buttonSize, yHIn);
        shapePhase2h.cubicTo(bubbleRight - buttonSize, yHIn - dif, xOut, yHOut, xOut, yHOut);
        shapePhase2h.close();
    }

    /**
     * Rounded rectangle for the panel, from the notch line to bubbleBottom with corner radius
     * phase2bRadius, traced clockwise through the lettered points; onDraw also paints its shadow.
     */
    private void setPhase2bPath() {
        shapePhase2b.reset();
        float yPath = btnTop + maxVcutOut;
        float yPathInFront = yPath + phase2bRadius;

        float radiusPath = phase2bRadius;
        float dif = getOffset(radiusPath);
        shapePhase2b.moveTo(bubbleRight - radiusPath, yPath); // B

        shapePhase2b.cubicTo(bubbleRight - radiusPath + dif, yPath, bubbleRight, yPathInFront - dif, bubbleRight, yPathInFront); // C
        shapePhase2b.lineTo(bubbleRight, bubbleBottom - radiusPath); // D
        shapePhase2b.cubicTo(bubbleRight, bubbleBottom - radiusPath + dif, bubbleRight - radiusPath + dif, bubbleBottom, bubbleRight - radiusPath, bubbleBottom); // E
        shapePhase2b.lineTo(bubbleLeft + radiusPath, bubbleBottom); // F
        shapePhase2b.cubicTo(bubbleLeft + radiusPath - dif, bubbleBottom, bubbleLeft, bubbleBottom - radiusPath + dif, bubbleLeft, bubbleBottom - radiusPath); // G
        shapePhase2b.lineTo(bubbleLeft, yPathInFront); // A
        shapePhase2b.cubicTo(bubbleLeft, yPathInFront - dif, bubbleLeft + radiusPath - dif, yPath, bubbleLeft + radiusPath, yPath); // B

        shapePhase2b.close();
    }


    /**
     * Button shape for phase 2, filling shapePhase2c. It uses four corner curves with no straight
     * sides, so it is a circle while btnBottom minus btnTop equals twice the radius and deforms as
     * setAnimatedValues moves btnBottom.
     */
    private void setPhase2tPath(float vScalePath) {
        shapePhase2c.reset();
        shapePhase2c.moveTo(btnRight - radius, btnTop);
        float x1 = btnRight - radius + vScalePath;
        float y1 = btnTop;
        float x2 = btnRight;
        float y2 = btnTop + radius - vScalePath;
        float x3 = btnRight;
        float y3 = btnTop + radius;
        shapePhase2c.cubicTo(x1, y1, x2, y2, x3, y3);

        x1 = btnRight;
        y1 = btnBottom - radius + vScalePath;
        x2 = btnRight - radius + vScalePath;
        y2 = btnBottom;
        x3 = btnRight - radius;
        y3 = btnBottom;

        shapePhase2c.cubicTo(x1, y1, x2, y2, x3, y3);
        x1 = btnLeft + radius - vScalePath;
        y1 = btnBottom;
        x2 = btnLeft;
        y2 = btnBottom - radius + vScalePath;
        x3 = btnLeft;
        y3 = btnTop + radius;

        shapePhase2c.cubicTo(x1, y1, x2, y2, x3, y3);
        x1 = btnLeft;
        y1 = btnTop + radius - vScalePath;
        x2 = btnLeft + radius - vScalePath;
        y2 = btnTop;
        x3 = btnLeft + radius;
        y3 = btnTop;

        shapePhase2c.cubicTo(x1, y1, x2, y2, x3, y3);
        shapePhase2c.close();
    }

    /**
     * Returns unless the panel is fully open. Otherwise it reverses the opening, animating 100 to
     * 0 between the button's bounds and the panel's current left and bottom, so phase 2 runs first
     * and phase 1 last.
     */
    public void hideIntroBubble() {
        if (isAnimating || !introBubbleShowing)
            return;

        // The tap target is hidden first, so the panel cannot fire the action while it shrinks.
        actionHandlerView.setVisibility(View.GONE);
        float left = btnLeft;
        float bubbleX = bubbleLeft;
        float top = getButtonBottom();
        float bubbleY = bubbleBottom;

        isAnimating = true;
        ValueAnimator va = ValueAnimator.ofFloat(100, 0);
        int duration = ANIM_DURATION;
        va.setDuration(duration);
        va.addUpdateListener(a -> setAnimatedValues(a, left, bubbleX, top, bubbleY));
        va.start();
        va.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                isAnimating = false;
                // Restores the closed sizes and margins, and requestLayout shrinks the view back
                // to the button area through onMeasure. Clearing both phase flags leaves onDraw
                // with only the button circle.
                setInitialSizes();
                setPaths();
                requestLayout();
                introBubbleShowing = false;
                drawPhase1 = false;
                drawPhase2 = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    /**
     * Maps one frame onto the shared geometry. agg is the 0–100 value (rising when opening,
     * falling when closing) used as progress between the given start and end for the panel's left
     * and bottom edges. It also selects phase 1 below 50 and phase 2 from 50.
     */
    private void setAnimatedValues(ValueAnimator a, float xINI, float xEnd, float yINI, float yEnd) {
        float agg = (float) a.getAnimatedValue();
        bubbleLeft = (NavigationController.getInterpolatedValue(xINI, xEnd, agg));
        bubbleBottom = (NavigationController.getInterpolatedValue(yINI, yEnd, agg));

        if (agg < 50) {
            drawPhase1 = true;
            drawPhase2 = false;
        } else {
            drawPhase1 = false;
            drawPhase2 = true;
        }

        if (drawPhase1) {
            arrow.setVisibility(INVISIBLE);
            // Rescales the first half of the animation time to 0–100 with ease-in-out for the
            // notch depth; e.g. a time fraction of 0.25 gives interpolation(0.5) = 0.5, a progress
            // of 50.
            float fractionAnim1 = ai.getInterpolation(a.getAnimatedFraction() * 2f) * 100;
            vCutOut = (NavigationController.getInterpolatedValue(0, maxVcutOut, fractionAnim1));
        } else {
            arrow.setVisibility(VISIBLE);

            vCutOut = maxVcutOut;
            // Same rescaling for the second half: a time fraction of 0.75 gives (0.75 − 0.5) × 2 =
            // 0.5 and a progress of 50.
            float fractionAnim2 = ai.getInterpolation((a.getAnimatedFraction() - .5f) * 2f) * 100;

            //phase2b
            float top = btnTop + maxVcutOut;
            float bottom = btnTop + buttonSize;
            // The button shape's bottom moves from the notch line to the button's full height.
            btnBottom = (NavigationController.getInterpolatedValue(top, bottom, fractionAnim2));
            phase2bRadius = (NavigationController.getInterpolatedValue(radius, radiusFinal, fractionAnim2));

            // phase2h
            float vSize = radius * 2;
            phase2hHeight = (NavigationController.getInterpolatedValue(vSize, 0, fractionAnim2));
            // The panel's right edge moves from the button's right edge out to paddingH from the
            // view's right side.
            bubbleRight = (NavigationController.getInterpolatedValue(btnRight, viewWidth - paddingH, fractionAnim2));
        }
        setPaths();
        setLabelAlpha(agg);
        setShadowAlpha(agg);
        invalidate();
    }

    /**
     * No shadow in phase 1. From 50 the fraction is (v − 50) / 100, which peaks at 0.5 at v = 100;
     * onDraw turns that into an alpha of 128.
     */
    private void setShadowAlpha(float v) {
        if (v < 50) {
            bkgShadowAlpha = 0;
        } else {
            v -= 50;
            float fraction = v / 100f;
            bkgShadowAlpha = fraction;
        }
    }

    /**
     * Fields fade in over the last fifth as (v − 80) × 5 / 100, e.g. v = 90 gives 0.5 and v = 100
     * gives 1.
     */
    private void setLabelAlpha(float v) {
        if (v < 80) {
            fieldsContainer.setAlpha(0);
        } else {
            v -= 80;
            v *= 5;
            float alpha = v / 100f;
            fieldsContainer.setAlpha(alpha);
        }
    }

    /**
     * Closed-state layout: the view is just wide enough for the button with btnPaddingRight on its
     * right and paddingH on its left, and tall enough for paddingV above and below it.
     */
    private void setInitialSizes() {
        viewWidth = btnPaddingRight + buttonSize + paddingH;
        viewHeight = paddingV + getButtonHeight();

        buttonIconLayoutParams.topMargin = paddingV;
        buttonIconLayoutParams.rightMargin = btnPaddingRight;

        // Centres the spinner on the button; e.g. a 56 px button and a 32 px spinner give a 12 px
        // inset on top and right.
        int difF = Math.round((buttonSize - spinnerSize) / 2f);
        spinnerLayoutParams.topMargin = paddingV + difF;
        spinnerLayoutParams.rightMargin = btnPaddingRight + difF;

        bubbleTop = paddingV;

        btnLeft = paddingH;
        btnTop = paddingV;
        btnRight = bubbleLeft + buttonSize;
        btnBottom = getButtonHeight();

        // The arrow sits 32.25 dp from the right, and its bottom ends 2 dp below the panel's top
        // edge.
        arrowLayoutParams.rightMargin = Math.round(32.25f * ApiInstance.density);
        arrowLayoutParams.topMargin = Math.round(paddingV + maxVcutOut - arrowSize + 2 * ApiInstance.density);
    }


    /**
     * Distance from the view top to the button's bottom; getButtonBottom returns the same value.
     */
    private int getButtonHeight() {
        return paddingV + buttonSize;
    }

    private float getButtonLeft() {
        return ((View) getParent()).getWidth() - buttonSize - paddingH;
    }

    private float getButtonBottom() {
        return paddingV + buttonSize;
    }

    /**
     * Sums the measured heights plus vertical margins of the container's children to give the
     * panel height that opening needs. It relies on the last measure pass and casts each child's
     * params to margin params.
     */
    private int getTotalFieldsHeight() {
        int fieldsHeight = 0;
        for (int i = 0; i < fieldsContainer.getChildCount(); i++) {
            View child = fieldsContainer.getChildAt(i);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
            fieldsHeight += child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
        }
        return fieldsHeight;
    }

    private void showIntroBubble() {
        // Returns unless the panel is closed and idle.
        if (isAnimating || introBubbleShowing)
            return;
        float top = getButtonBottom();
        // Panel bottom: the fields' height plus the notch depth plus paddingV twice.
        int bottom = Math.round(getTotalFieldsHeight() + maxVcutOut + paddingV * 2);

        isAnimating = true;
        // Grows the view to the parent's size and collapses the bubble onto the button, pinned
        // btnPaddingRight from the parent's right edge, so the first frame starts from the button.
        viewWidth = parentWidth;
        viewHeight = parentHeight;
        float btnR = parentWidth - btnPaddingRight;
        btnRight = btnR;
        bubbleRight = btnR;
        btnLeft = btnRight - buttonSize;
        bubbleLeft = btnLeft;
        bubbleBottom = getButtonBottom();
        float bubbleLeftTemp = btnLeft;
        float left = paddingH;
        setPaths();
        requestLayout();

        // The animation is queued on the handler instead of starting inline, so it begins in a
        // later main-thread message after the size change is requested.
        handler.post(() -> {
            ValueAnimator va = ValueAnimator.ofFloat(0, 100);
            va.setDuration(ANIM_DURATION);
            // Opening runs 0 to 100, moving the left edge from the button's left to paddingH and
            // the bottom from the button's bottom to the computed panel bottom.
            va.addUpdateListener(a -> setAnimatedValues(a, bubbleLeftTemp, left, top, bottom));
            va.start();
            va.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    isAnimating = false;
                    introBubbleShowing = true;
                    // The tap target appears only once the panel is fully open.
                    positionActionHandlerView();
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        });
    }

    /**
     * Stretches the tap target across the panel between the general horizontal margins, from
     * paddingH plus the notch depth down to the panel's bottom edge.
     */
    private void positionActionHandlerView() {
        actionHandlerView.setVisibility(View.VISIBLE);
        int horizontalMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        final LayoutParams layoutParams = (LayoutParams) actionHandlerView.getLayoutParams();
        layoutParams.leftMargin = horizontalMargin;
        layoutParams.rightMargin = horizontalMargin;
        int vOffset = Math.round(paddingH + maxVcutOut);
        layoutParams.topMargin = vOffset;
        layoutParams.width = LayoutParams.MATCH_PARENT;
        layoutParams.height = Math.round(bubbleBottom - vOffset);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The parent's size is read on each pass. Only a change rewrites the fields container's
        // height and its width, which keeps the left margin on both sides.
        int newWidth = (((View) getParent()).getWidth());
        int newHeight = (((View) getParent()).getHeight());
        if (newWidth != parentWidth || newHeight != parentHeight) {
            parentWidth = newWidth;
            parentHeight = newHeight;

            fieldsContainerLayoutParams.width = newWidth - (fieldsContainerLayoutParams.leftMargin * 2);
            fieldsContainerLayoutParams.height = newHeight;
        }

        // Replaces the size the parent offered with the closed or open size set by the show and
        // hide paths.
        setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The button circle is drawn on every frame, open or closed.
        canvas.drawCircle(btnLeft + radius, btnTop + radius, radius, backgroundPaint);

        if (drawPhase2) {
            // A shadow pass then a fill pass of the same panel path, so the shadow shows only
            // around the white panel.
            backgroundShadowPaint.setAlpha(Math.round(bkgShadowAlpha * 255f));

            canvas.drawPath(shapePhase2b, backgroundShadowPaint);
            canvas.drawPath(shapePhase2b, backgroundPaint);
        }
        // bubblePath and the button and connector shapes are drawn only mid-animation; after
        // opening ends, only the circle and panel remain.
        if (isAnimating) {
            if (drawPhase1)
                canvas.drawPath(bubblePath, backgroundPaint);
            else if (drawPhase2) {
                canvas.drawPath(shapePhase2c, backgroundPaint);
                canvas.drawPath(shapePhase2h, backgroundPaint);
            }
        }
        super.onDraw(canvas);
    }

    @Override
    public void startActivityIndicatorView() {
        // Shows the spinner in place of the icon and closes the panel when it is open and idle.
        buttonIcon.setVisibility(GONE);
        spinner.setVisibility(VISIBLE);
        hideIntroBubble();
    }

    @Override
    public void stopActivityIndicatorView() {
        buttonIcon.setVisibility(VISIBLE);
        spinner.setVisibility(GONE);
    }

    @Override
    public void setLayerType(int layerType, @Nullable Paint paint) {
        // Ignores the requested type so the software layer used by the shadow paint stays in
        // place.
        super.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public void setIconResource(int resourceId) {
        buttonIcon.setImageResource(resourceId);
    }

    public void setIconColor(int color) {
        buttonIcon.setColorFilter(color);
    }

    public boolean isBubbleOpen() {
        // Counts either animation as open, so callers also see true while the panel is closing.
        return introBubbleShowing || isAnimating;
    }

    public void setGlobalAction(Action globalAction) {
        this.globalAction = globalAction;
    }

    private void setActionHandlerView() {
        actionHandlerView = new View(getContext());
        // Runs only once setFields has supplied a controller and a global action is set. It shows
        // the spinner and closes the panel before passing the action to the controller.
        actionHandlerView.setOnClickListener((View v) -> {
            if (null != controller && null != globalAction) {
                startActivityIndicatorView();
                controller.handleAction(globalAction, null);
            }
        });
        addView(actionHandlerView);
        // Hidden until opening finishes.
        actionHandlerView.setVisibility(GONE);
    }
}
