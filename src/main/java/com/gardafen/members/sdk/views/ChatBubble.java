/*
 * Draws one chat message as a FrameLayout that paints its own rounded bubble path behind a text
 * label, a timestamp label, a circular sender icon and an optional attachment thumbnail, all built
 * from a Field. The constructor works out the bubble side first, then the colors, the children and
 * their margins. onMeasure records the view size and sets the starting frame. show() takes the
 * final frame from the children's measured sizes and either animates to it or snaps there.
 * Placeholder mode draws three bouncing dots until show() stops it.
 */
package com.gardafen.members.sdk.views;

import static com.gardafen.members.sdk.views.ChatBubble.BubblePos.ChatBubbleCenter;
import static com.gardafen.members.sdk.views.ChatBubble.BubblePos.ChatBubbleLeft;
import static com.gardafen.members.sdk.views.ChatBubble.BubblePos.ChatBubbleRight;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.controllers.ChatViewController;
import com.gardafen.members.sdk.controllers.IFieldControllerActions;
import com.gardafen.members.sdk.controllers.MessageRoomViewController;
import com.gardafen.members.sdk.controllers.shared.NavigationController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.data.message.ChatParticipant;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.accessibility.message.MessagingBubbleTextAccessibilityDelegate;
import com.gardafen.members.sdk.utils.imageloader.OnFailListener;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ChatBubble extends FrameLayout implements FieldValueHandler {

    public static String TYPE = "chatBubble";
    private MainActivity context;
    private Field field;
    private int textColor;
    private int bubbleColor;
    protected TextView label;
    protected TextView timeStampLabel;
    protected WebImageView icon;
    private WebImageView thumbnail;
    private float strokeWidth;
    private int sideMargin;
    private int minBubbleWidth;
    private int marginLabel;
    private int marginH;
    private int minHeight;
    private int iconSize;
    private int iconMargin;
    private int radius;
    /**
     * Current phase of the dot animation, taken from the animator's fraction in 0..1.
     */
    private float placeholderAnimPhase;
    /**
     * Set once show() has finished or snapped. After that, size changes in onMeasure jump straight
     * to the final frame instead of the start frame.
     */
    private boolean showAnimFinished;
    private boolean isPlaceholder;
    /**
     * When true, the show animation starts from the placeholder frame even though this bubble is
     * not itself a placeholder.
     */
    public boolean alignWithPlaceholder;
    /**
     * Guards startPlaceholderAnim so that repeated measures create only one animator.
     */
    private boolean placeholderAnimStarted;
    private Path bubblePath = new Path();
    private Paint bubblePaint = new Paint();
    private BubblePos bubblePos;
    /**
     * left, right, top and bottom are the frame the path is drawn from. The Start and End values
     * are the endpoints of the show animation, filled by setPositionValues.
     */
    private float left, leftStart, leftEnd;
    private float right, rightStart, rightEnd;
    private float top;
    private float bottom, bottomStart, bottomEnd;
    /**
     * Last measured size. onMeasure uses it to skip work when the size is unchanged, and the
     * right-edge frame math reads width.
     */
    private int width, height;
    private ValueAnimator placeholderAnim;
    private Paint placeholderCirclePaint = new Paint();
    private float placeholderCircleRadius = ApiInstance.density * 3.75f;
    private AnticipateOvershootInterpolator placeholderCirclesInterpolator = new AnticipateOvershootInterpolator();
    private float placeholderCircleSpacing = ApiInstance.density * 11f;
    private float placeholderCircleVOffset = ApiInstance.density * 4f;
    /**
     * Color set by setField. The next animation blends bubbleColor into it, and a snap applies it
     * directly.
     */
    private Integer transitionToColor;
    /**
     * 0 means no icon image was found, 1 marks an icon loaded from a URL, and any other value is a
     * drawable resource id. setIconAlpha removes the icon when it is 0.
     */
    protected int iconResourceId;

    /**
     * Builds a bubble for the field and adds it to the given layout. Field layout params are
     * applied only inside a ConstraintLayout. Returns true for every input.
     */
    public static boolean create(MainActivity context, ViewGroup layout, Field field, int parentColor, IFieldControllerActions controller) {

        ChatBubble chatBubble = new ChatBubble(context, field, controller);

        UIFactory.Helpers.addToRootView(chatBubble, layout, parentColor);

        if (layout instanceof ConstraintLayout) {
            UIFactory.Helpers.applyFieldLayoutParams(context, field);
        }

        return true;
    }

    /**
     * Margins of this view inside its parent, computed from field.padding by applyLayoutParams.
     */
    protected LinearLayout.LayoutParams layoutParams;

    protected LayoutParams labelLayoutParams;
    protected LayoutParams timestampLabelLayoutParams;
    protected LayoutParams iconLayoutParams;
    protected MessagingBubbleTextAccessibilityDelegate messageBubbleAccessibilityDelegate;

    private IFieldControllerActions controller;

    public ChatBubble(@NonNull MainActivity context, @NonNull Field field, @NonNull IFieldControllerActions controller) {
        super(context);

        // ViewGroups skip onDraw by default; without this, the bubble path and the placeholder
        // dots would never be painted.
        setWillNotDraw(false);
        this.context = context;
        this.field = field;
        this.controller = controller;

        setChildProperties();
        // bubblePos must be set before getBubbleColor, because the screen-level fallback color
        // depends on the side.
        setPositionFromField();

        bubbleColor = getBubbleColor();
        strokeWidth = Math.round(1.5f * ApiInstance.density);

        sideMargin = getSideMargin();

        minBubbleWidth = Math.round(80f * ApiInstance.density);

        marginLabel = getMarginLabel();
        marginH = getMarginH();

        bubblePaint.setAntiAlias(true);
        bubblePaint.setColor(bubbleColor);

        // Outlined bubbles stroke the path with rounded caps and joins instead of filling it.
        if (field.params.contains("TDFieldOptionOutline")) {
            bubblePaint.setStyle(Paint.Style.STROKE);
            bubblePaint.setStrokeCap(Paint.Cap.ROUND);
            bubblePaint.setStrokeJoin(Paint.Join.ROUND);
            bubblePaint.setStrokeWidth(strokeWidth);
        }

        placeholderCirclePaint.setAntiAlias(true);
        placeholderCirclePaint.setColor(Color.RED);

        minHeight = Math.round(40f * ApiInstance.density);

        radius = getCornerRadius();

        // Order matters here. setIcon fixes iconSize and iconMargin, which the label margins use.
        // setLabel sets textColor, which the timestamp color falls back to. The thumbnail copies
        // the label's layout params.
        setIcon();

        setLabel();

        setTimestampLabel();

        setPreviewThumbnail();

        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        applyLayoutParams();

        this.field.view = this;

        // Runs last because the delegate reads the field text and is later updated by
        // setCurrentTimestamp.
        setUpAccessibility();
    }

    /**
     * Rebinds this bubble to another field without rebuilding its children. The new bubble color
     * is stored in transitionToColor rather than applied, so the next show animation or snap moves
     * to it.
     */
    public void setField(Field field) {
        this.field = field;

        setPositionFromField();
        transitionToColor = getBubbleColor();

        setLabelFieldValues();
        setTimestampLabelValues();
        setIconResource(field);
    }

    private void setIconResource(Field field) {
        setIconResource(field.image);
    }

    /**
     * resourceName must not be null. A name containing "http" is loaded as a URL. Otherwise it is
     * looked up as a drawable name, and a lookup result of 0 leaves the icon unloaded, so it is
     * removed at the first alpha update.
     */
    protected void setIconResource(String resourceName) {
        if (resourceName.contains("http")) {
            loadImage(resourceName, null);
        } else {
            iconResourceId = Misc.getImageResourceId(context, resourceName);
            if (iconResourceId != 0) {
                icon.loadStaticImage(iconResourceId);
            }
        }
    }

    public void loadImage(String resourceUrl, @Nullable OnFailListener onFailListener) {
        loadImage(resourceUrl, onFailListener, true);
    }

    public void loadImage(String resourceUrl, @Nullable OnFailListener onFailListener, boolean shouldDisplaySpinnerDuringLoading) {
        icon.loadImageWithUrl(resourceUrl, onFailListener, shouldDisplaySpinnerDuringLoading);
        // 1 is a nonzero marker that makes setIconAlpha keep the icon while its URL loads.
        iconResourceId = 1;
    }

    public boolean isPlaceholder() {
        return isPlaceholder;
    }

    /**
     * Formats the current local time with getTimestampPattern and lowercases it. With the default
     * "h:mma" in an English locale, 3:07 PM becomes "3:07pm". The same text goes to the
     * accessibility delegate, so the spoken and visible timestamps match.
     */
    public void setCurrentTimestamp() {
        DateTime time = new DateTime();
        DateTimeFormatter outputFormatter = DateTimeFormat.forPattern(getTimestampPattern());

        String timestamp = time.toString(outputFormatter).toLowerCase();

        timeStampLabel.setText(timestamp);
        messageBubbleAccessibilityDelegate.setTimestamp(timestamp);
    }

    /**
     * Marks the bubble as a placeholder and sets the dot color. The dot animation is started from
     * onMeasure, so it begins on the next measure that changes the view size.
     */
    public void setPlaceholder(String placeholderColor) {
        isPlaceholder = true;
        int color = ColorUtils.colorForColorString(context, placeholderColor);
        placeholderCirclePaint.setColor(color);
    }

    private void setUpAccessibility() {
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

        // The accessibility name stays empty unless the field data holds a non-null participant.
        String fullName = "";
        if (field.data.containsKey("participant")) {
            ChatParticipant fieldParticipant = (ChatParticipant) field.data.get("participant");
            if (fieldParticipant != null) {
                fullName = fieldParticipant.getFormattedName();
            }
        }
        messageBubbleAccessibilityDelegate = new MessagingBubbleTextAccessibilityDelegate(this,
                field.text,
                fullName,
                null);

        ViewCompat.setAccessibilityDelegate(this, messageBubbleAccessibilityDelegate);
    }

    /**
     * Padding values are scaled by density, and field.topMargin is added to the top without
     * scaling. The guard returns without change when the field or the params are null.
     */
    private void applyLayoutParams() {
        if (field == null || layoutParams == null) {
            return;
        }

        int topMargin = field.topMargin;
        layoutParams.setMargins(
                Math.round(field.padding.left * ApiInstance.density),
                Math.round(field.padding.top * ApiInstance.density) + topMargin,
                Math.round(field.padding.right * ApiInstance.density),
                Math.round(field.padding.bottom * ApiInstance.density)
        );

        setLayoutParams(layoutParams);
    }

    /**
     * The static size helpers below scale a dp constant by ApiInstance.density and round it; at
     * density 3, 20dp gives 60px.
     */
    public static int getMarginH() {
        return Math.round(20f * ApiInstance.density);
    }

    public static int getCornerRadius() {
        return Math.round(18f * ApiInstance.density);
    }

    public static int getIconSize() {
        return Math.round(35f * ApiInstance.density);
    }

    public static int getIconMargin() {
        return Math.round(15f * ApiInstance.density);
    }

    public static int getSideMargin() {
        return Math.round(50f * ApiInstance.density);
    }

    public static int getMarginLabel() {
        return Math.round(18f * ApiInstance.density);
    }

    /**
     * The protected timestamp margins, keys and pattern below are hooks that subclasses can
     * override. The defaults put 8dp above and below the timestamp.
     */
    protected int getTimestampLabelMarginTop() {
        return Math.round(8f * ApiInstance.density);
    }

    protected int getTimestampLabelMarginBottom() {
        return Math.round(8f * ApiInstance.density);
    }

    protected int getTimestampLabelMargin() {
        return marginLabel;
    }

    /**
     * The icon starts transparent and fades in with the label during show. It is pinned to the
     * bottom-left, 27.5dp above the bottom edge. Its size plus two margins forms the left column
     * that every left-side frame calculation skips.
     */
    private void setIcon() {
        icon = new WebImageView(context, field);
        icon.setAlpha(0f);

        iconSize = getIconSize();

        iconMargin = getIconMargin();

        icon.setSize(iconSize, iconSize);

        icon.setCircleShape(true);

        setIconResource(field);

        iconLayoutParams = new LayoutParams(iconSize, iconSize);
        iconLayoutParams.gravity = Gravity.BOTTOM;
        iconLayoutParams.leftMargin = iconMargin;
        iconLayoutParams.bottomMargin = Math.round(27.5f * ApiInstance.density);

        icon.setLayoutParams(iconLayoutParams);

        addView(icon);
    }

    private void setPreviewThumbnail() {
        // A thumbnail is added only when the field data holds a String under attachment_thumbnail.
        // That string becomes the path of a synthetic webImage field under the API base URL.
        Object thumbnail = Misc.fieldDataObject(field, "attachment_thumbnail");

        if (thumbnail instanceof String) {

            Field img = new Field();
            img.type = "webImage";
            img.text = "{100,100}";
            img.params.add("TDFieldOptionIsPublicUrl");
            img.padding = new Padding("{0,10,10,10}");
            img.image = GardafenAPI.tasBaseUrl + (String) thumbnail;
            img.action = field.action;
            // Tapping the thumbnail runs the bubble field's action through the controller, passing
            // the thumbnail's field.
            img.clickActionListener = clickedField -> controller.handleAction(field.action, img);
            this.thumbnail = new WebImageView(context, img);

            // Copies the label's margins and gravity, then triples the top margin.
            // getBubbleFrameBottom adds the same tripled margin plus the thumbnail height, so the
            // bubble grows to enclose it. Width and height come from the layout params the
            // thumbnail view already carries.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(labelLayoutParams);
            layoutParams.topMargin = labelLayoutParams.topMargin * 3;
            layoutParams.height = this.thumbnail.getLayoutParams().height;
            layoutParams.width = this.thumbnail.getLayoutParams().width;

            this.thumbnail.setLayoutParams(layoutParams);
            addView(this.thumbnail);
        }
    }

    @Override
    public void conditionalFieldAction() {
        //not implemented for ChatBubble
    }

    @Override
    public void setFieldValue(Object value) {
        //not implemented for ChatBubble
    }

    @Override
    public Object getFieldValue() {
        //not implemented for ChatBubble
        return null;
    }

    /**
     * field.color wins. When it is null or empty, the screen data supplies a side-specific color:
     * the remote user's for left bubbles, and the user's for right and center ones. If that entry
     * is not a String, colorKey is passed on unchanged.
     */
    protected int getBubbleColor() {
        String colorKey = field.color;

        if (colorKey == null || colorKey.isEmpty()) {

            Object colorObj;
            if (bubblePos == ChatBubbleLeft) {
                colorObj = Misc.screenDataObject(controller.getScreen(), "remote_user_bubble_color");
            } else {
                colorObj = Misc.screenDataObject(controller.getScreen(), "user_bubble_color");
            }

            if (colorObj instanceof String) {
                colorKey = (String) colorObj;
            }
        }

        return ColorUtils.colorForColorString(context, colorKey);
    }

    /**
     * Same precedence as getBubbleColor, using the label color keys instead.
     */
    protected int getTextColor() {
        String textColor = field.textColor;

        if (textColor == null || textColor.isEmpty()) {

            Object colorObj;
            if (bubblePos == ChatBubbleLeft) {
                colorObj = Misc.screenDataObject(controller.getScreen(), "remote_user_label_color");
            } else {
                colorObj = Misc.screenDataObject(controller.getScreen(), "user_label_color");
            }

            if (colorObj instanceof String) {
                textColor = (String) colorObj;
            }
        }

        return ColorUtils.colorForColorString(context, textColor);
    }

    /**
     * Falls back to the label's textColor, so setLabelFieldValues must run first. A non-empty
     * String under getTimestampColorKey in the field data overrides it.
     */
    protected int getTimestampTextColor() {
        Object colorObj = Misc.fieldDataObject(field, getTimestampColorKey());
        int color = textColor;


        if (colorObj instanceof String && !TextUtils.isEmpty((String) colorObj)) {
            String colorKey = (String) colorObj;

            color = ColorUtils.colorForColorString(context, colorKey);
        }

        return color;
    }

    protected String getTimestampColorKey() {
        return "timestamp_label_color";
    }

    protected String getTimestampKey() {
        return "bubble_timestamp";
    }

    protected String getTimestampPattern() {
        return "h:mma";
    }

    /**
     * Empty hook that runs first in the constructor, when only context, field and controller are
     * set.
     */
    protected void setChildProperties() {

    }

    enum BubblePos {
        ChatBubbleRight, ChatBubbleLeft, ChatBubbleCenter
    }

    /**
     * TDFieldOptionRight takes precedence over TDFieldOptionCenter when both are present. With
     * neither, the bubble sits on the left.
     */
    private void setPositionFromField() {
        if (field.params.contains("TDFieldOptionRight")) {
            bubblePos = ChatBubbleRight;
        } else if (field.params.contains("TDFieldOptionCenter")) {
            bubblePos = ChatBubbleCenter;
        } else {
            bubblePos = ChatBubbleLeft;
        }
    }

    public void show(Runnable postAnimTask) {

        // Stopping the placeholder also clears isPlaceholder, so the dots disappear as the bubble
        // grows to its final frame.
        stopPlaceholderAnim();

        // While the activity is resumed, the bubble animates over 400ms. Otherwise it waits for
        // the label's layout and jumps to the final state.
        if (MainActivity.isMainActResumed) {
            setPositionValues();

            ValueAnimator animator = ValueAnimator.ofFloat(0, 100);
            animator.setDuration(400);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(animation -> {
                float progress = (float) animation.getAnimatedValue();
                setAnimatedSizeValues(progress, animation.getAnimatedFraction());
            });
            animator.start();
            // postAnimTask runs only when the animation ends, right after showAnimFinished is set.
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    postShowAnimTask(postAnimTask);
                }
            });
        } else {
            label.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // A zero width means the label is not yet measured and the frame would be
                    // wrong, so this waits for a later layout pass.
                    if (label.getMeasuredWidth() == 0) {
                        return;
                    }

                    setPositionValues();
                    setFinalSizeValues();

                    postShowAnimTask(postAnimTask);

                    // Removed after the first useful layout, so the snap and the task run only
                    // once.
                    label.removeOnLayoutChangeListener(this);
                }
            });
        }
    }

    /**
     * The end edges come from the measured label and thumbnail, so this only gives a useful frame
     * after measurement. Placeholder-aligned bubbles start from the placeholder frame; other
     * bubbles start from a minBubbleWidth-wide frame centered on the final one. The start bottom
     * is always minHeight.
     */
    private void setPositionValues() {
        leftEnd = getBubbleFrameLeft();
        rightEnd = getBubbleFrameRight();

        if (isPlaceholder || alignWithPlaceholder) {
            leftStart = getPlaceholderBubbleFrameLeft();
            rightStart = getPlaceholderBubbleFrameRight();
        } else {
            leftStart = getInitFrame().first;
            rightStart = getInitFrame().second;
        }

        bottomStart = minHeight;
        bottomEnd = getBubbleFrameBottom();

        setTimestampLabelPosition(leftEnd);
    }

    /**
     * Marks the show as finished before running the task, so a task that causes a remeasure
     * reaches the final-frame branch of onMeasure.
     */
    private void postShowAnimTask(Runnable runnable) {
        showAnimFinished = true;
        if (runnable != null) {
            runnable.run();
        }

    }

    /**
     * Applies the end frame, full opacity and any pending color in one step, with no animation.
     */
    private void setFinalSizeValues() {
        left = leftEnd;
        right = rightEnd;
        bottom = bottomEnd;

        setBubblePath(100f);

        label.setAlpha(1f);
        timeStampLabel.setAlpha(1f);
        setIconAlpha(1f);

        if (transitionToColor != null) {
            bubblePaint.setColor(transitionToColor);
        }

        invalidate();
    }

    /**
     * progress is the animated value in 0..100 and fraction is the animated fraction. Each edge
     * moves from its start value to its end value by progress.
     */
    private void setAnimatedSizeValues(float progress, float fraction) {
        left = NavigationController.getInterpolatedValue(leftStart, leftEnd, progress);
        right = NavigationController.getInterpolatedValue(rightStart, rightEnd, progress);
        bottom = NavigationController.getInterpolatedValue(bottomStart, bottomEnd, progress);

        setBubblePath(fraction * 100f);

        // The labels and icon stay hidden for the first 80 percent, then fade linearly to full
        // opacity. alpha = (progress - 80) / 20, so progress 90 gives 0.5 and 100 gives 1.
        float delay = 80f;
        if (progress < delay) {
            label.setAlpha(0f);
            timeStampLabel.setAlpha(0f);
            setIconAlpha(0f);
        } else {
            float alpha = (progress - delay) * (100f / (100f - delay)) / 100f;
            label.setAlpha(alpha);
            timeStampLabel.setAlpha(alpha);
            setIconAlpha(alpha);
        }

        if (transitionToColor != null) {
            // Clamped so the blend never goes past the target color.
            float colorFraction = fraction > 1 ? 1 : fraction;
            int color = ColorUtils.blendColor(bubbleColor, transitionToColor, colorFraction);
            bubblePaint.setColor(color);
        }

        invalidate();
    }

    /**
     * Left bubbles put the timestamp at the bubble's left edge plus the label margin. Right and
     * center bubbles put it marginH plus that margin in from the right, matching the frame's right
     * edge. requestLayout applies the changed margins.
     */
    private void setTimestampLabelPosition(float left) {
        if (bubblePos == ChatBubbleLeft) {
            timestampLabelLayoutParams.leftMargin = Math.round(left) + getTimestampLabelMargin();
        } else {
            timestampLabelLayoutParams.rightMargin = getTimestampLabelMargin() + marginH;
        }

        timeStampLabel.requestLayout();
    }

    /**
     * An icon with no resolved image is removed and nulled the first time alpha is set, and later
     * calls return early.
     */
    private void setIconAlpha(float alpha) {
        if (icon == null) {
            return;
        }

        if (iconResourceId != 0) {
            icon.setAlpha(alpha);
        } else {
            removeView(icon);
            icon = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // FrameLayout draws its children after onDraw, so the path sits under the labels, and the
        // dots are painted on top of the path.
        canvas.drawPath(bubblePath, bubblePaint);

        if (isPlaceholder) {
            drawPlaceholderCircles(canvas);
        }
    }

    /**
     * Three dots sit at the frame's center, placeholderCircleSpacing apart. Each is lifted by its
     * interpolated phase times the vertical offset. The second and third phases run 0.1 and 0.2
     * ahead, wrapped back into 0..1, so at phase 0.95 they use 0.95, 0.05 and 0.15. The
     * interpolator's output dips below 0 and goes above 1, so each dot moves both below and above
     * the center.
     */
    private void drawPlaceholderCircles(Canvas canvas) {
        float midX = left + (right - left) / 2f;
        float midY = top + (bottom - top) / 2f;
        float delay1 = 0.1f;
        float delay2 = 0.2f;
        float phase1 = placeholderAnimPhase + delay1;
        float phase2 = placeholderAnimPhase + delay2;
        phase1 = phase1 > 1 ? (phase1 - 1) : phase1;
        phase2 = phase2 > 1 ? (phase2 - 1) : phase2;

        float placeholderCircle1Y = midY - placeholderCirclesInterpolator.getInterpolation(placeholderAnimPhase) * placeholderCircleVOffset;
        float placeholderCircle2Y = midY - placeholderCirclesInterpolator.getInterpolation(phase1) * placeholderCircleVOffset;
        float placeholderCircle3Y = midY - placeholderCirclesInterpolator.getInterpolation(phase2) * placeholderCircleVOffset;

        canvas.drawCircle(midX - placeholderCircleSpacing, placeholderCircle1Y, placeholderCircleRadius, placeholderCirclePaint);
        canvas.drawCircle(midX, placeholderCircle2Y, placeholderCircleRadius, placeholderCirclePaint);
        canvas.drawCircle(midX + placeholderCircleSpacing, placeholderCircle3Y, placeholderCircleRadius, placeholderCirclePaint);
    }

    /**
     * Returns a minBubbleWidth-wide span centered on the final frame. A final frame of 100..500
     * with a minBubbleWidth of 160 gives 220..380.
     */
    private Pair<Float, Float> getInitFrame() {
        float bubbleFrameLeft = getBubbleFrameLeft();
        float bubbleFrameRight = getBubbleFrameRight();
        float midX = bubbleFrameLeft + (bubbleFrameRight - bubbleFrameLeft) / 2f;
        float b = minBubbleWidth / 2f;
        return new Pair<>(midX - b, midX + b);
    }

    private float getPlaceholderBubbleFrameLeft() {
        return getBubbleFrameLeft();
    }

    /**
     * Right bubbles reach left from the view's right edge by the label width plus its right margin
     * and marginLabel, never narrower than minBubbleWidth. Left and center bubbles start just
     * after the icon column. At density 3 and width 1080 with a 400px label, the right margin is
     * 60 + 54 = 114, so 400 + 114 + 54 = 568 and left = 512.
     */
    private float getBubbleFrameLeft() {
        if (bubblePos == ChatBubbleRight) {
            return width - Math.max(minBubbleWidth, label.getMeasuredWidth() + labelLayoutParams.rightMargin + marginLabel);
        } else {
            return iconSize + iconMargin + iconMargin;
        }
    }

    /**
     * Left placeholders are minBubbleWidth wide, starting at the icon column; other placeholders
     * reach to marginH from the right edge.
     */
    private float getPlaceholderBubbleFrameRight() {
        if (bubblePos == ChatBubbleLeft) {
            return getPlaceholderBubbleFrameLeft() + minBubbleWidth;
        } else {
            return width - marginH;
        }
    }

    /**
     * Height covers the label and its margins, where the bottom margin already reserves room for
     * the timestamp. A thumbnail adds its tripled top margin and its height.
     */
    protected float getBubbleFrameBottom() {
        float bubbleFrameBottom = labelLayoutParams.topMargin +
                label.getMeasuredHeight() +
                labelLayoutParams.bottomMargin;
        if (thumbnail != null) {
            bubbleFrameBottom += labelLayoutParams.topMargin * 3 + thumbnail.getMeasuredHeight();
        }

        return bubbleFrameBottom;
    }

    /**
     * For left bubbles, the label's left margin already includes the icon column and marginLabel.
     * The right edge therefore sits marginLabel past the wider of the label and the thumbnail, but
     * never less than minBubbleWidth beyond the icon column. Right and center bubbles end marginH
     * from the view's right edge.
     */
    private float getBubbleFrameRight() {
        if (bubblePos == ChatBubbleLeft) {
            float bubbleFrameRight = Math.max(iconSize + iconMargin + iconMargin + minBubbleWidth,
                    label.getMeasuredWidth() + labelLayoutParams.leftMargin + marginLabel);
            if (thumbnail != null) {
                bubbleFrameRight = Math.max(bubbleFrameRight,
                        thumbnail.getMeasuredWidth() + labelLayoutParams.leftMargin + marginLabel);
            }

            return bubbleFrameRight;
        } else {
            return width - marginH;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Work happens only when the measured size changes, since the frame values depend on
        // width.
        if (width == getMeasuredWidth() && height == getMeasuredHeight()) {
            return;
        }

        width = getMeasuredWidth();
        height = getMeasuredHeight();

        // After show, a size change recomputes the final frame and snaps to it.
        if (showAnimFinished) {
            setPositionValues();
            setFinalSizeValues();

        } else {
            // Before show, the frame starts at the top of the view and at its starting width.
            top = 0;

            if (isPlaceholder || alignWithPlaceholder) {
                left = getPlaceholderBubbleFrameLeft();
                right = getPlaceholderBubbleFrameRight();
                startPlaceholderAnim();
            } else {
                left = getInitFrame().first;
                right = getInitFrame().second;
                // Outside ChatViewController and MessageRoomViewController, the bubble goes
                // straight to its final state here instead of waiting for show().
                if (!isManagedByController()) {
                    setPositionValues();
                    setFinalSizeValues();
                }
            }

            // Controller-managed bubbles start collapsed to minHeight until show() grows them.
            if (isManagedByController()) {
                bottom = minHeight;
                setBubblePath(0f);
            }
        }
    }

    private boolean isManagedByController() {
        return controller instanceof ChatViewController || controller instanceof MessageRoomViewController;
    }

    public String getFieldTitle() {
        return field.title;
    }

    @Override
    public int getBottomMargin() {
        return getResources().getDimensionPixelSize(R.dimen.gardafen_call_to_action_button_bottom_padding);
    }

    @Override
    public Field getField() {
        return field;
    }

    /**
     * Clears the placeholder flag even when no animator is running.
     */
    private void stopPlaceholderAnim() {
        isPlaceholder = false;
        if (placeholderAnim != null && placeholderAnim.isRunning()) {
            placeholderAnim.cancel();
        }
    }

    /**
     * The animator repeats forever and is stopped by show(); it is paused while the view is
     * detached from the window.
     */
    private void startPlaceholderAnim() {
        // Only one animator is ever created per view. The phase is the linear fraction 0..1 over
        // 1250ms, and each update redraws the view.
        if (placeholderAnimStarted) {
            return;
        }
        placeholderAnimStarted = true;
        placeholderAnim = ValueAnimator.ofFloat(0, 100);
        placeholderAnim.setDuration(1250);
        placeholderAnim.setRepeatMode(ValueAnimator.RESTART);
        placeholderAnim.setRepeatCount(ValueAnimator.INFINITE);
        placeholderAnim.setInterpolator(new LinearInterpolator());
        placeholderAnim.addUpdateListener(animation -> {
            placeholderAnimPhase = animation.getAnimatedFraction();
            invalidate();
        });
        placeholderAnim.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the animator from the beginning after a detach cancelled it, but only while the
        // bubble is still a placeholder.
        if (isPlaceholder && placeholderAnim != null && !placeholderAnim.isRunning()) {
            placeholderAnim.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (placeholderAnim != null && placeholderAnim.isRunning()) {
            placeholderAnim.cancel();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Traces the frame clockwise from the top-right, rounding corners with cubic curves whose
     * control offset is radius / 1.75 (54 / 1.75 ≈ 30.9px at density 3). The top corners are
     * always rounded. Left bubbles keep a square bottom-left corner, right bubbles a square
     * bottom-right one, and center bubbles square both bottom corners.
     */
    private void setBubblePath(float fraction) {
        bubblePath.reset();

        float control = radius / 1.75f;

        bubblePath.moveTo(right - radius, top);
        bubblePath.cubicTo(right - radius + control, top, right, top + radius - control, right, top + radius);

        if (bubblePos == ChatBubbleLeft) {
            bubblePath.lineTo(right, bottom - radius);
            bubblePath.cubicTo(right, bottom - radius + control, right - radius + control, bottom, right - radius, bottom);

        } else {
            bubblePath.lineTo(right, bottom);
        }

        if (bubblePos == ChatBubbleRight) {
            bubblePath.lineTo(left + radius, bottom);

        } else if (bubblePos == ChatBubbleCenter) {
            bubblePath.lineTo(left, bottom);

        } else if (bubblePos == ChatBubbleLeft) {
            bubblePath.lineTo(left, bottom);
        }

        if (bubblePos == ChatBubbleRight) {
            bubblePath.cubicTo(left + radius - control, bottom, left, bottom - radius + control, left, bottom - radius);

        }

        bubblePath.lineTo(left, top + radius);
        bubblePath.cubicTo(left, top + radius - control, left + radius - control, top, left + radius, top);
        bubblePath.close();

    }


    /**
     * Converts a dimension resource id to pixels.
     */
    public int pixDimen(int attr) {
        return getResources().getDimensionPixelSize(attr);
    }

    /**
     * The label starts transparent until show fades it in. Its margins are set by
     * setLabelLayoutParams through setLabelFieldValues.
     */
    private void setLabel() {
        label = new TextView(context);
        label.setAlpha(0f);
        TDFont.setFont(label, TDFonts.regularFont());
        labelLayoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

        setLabelFieldValues();

        addView(label);
    }

    /**
     * The timestamp starts transparent like the label. It is built after the label so its color
     * can fall back to the label's.
     */
    private void setTimestampLabel() {
        timeStampLabel = new TextView(context);
        timeStampLabel.setAlpha(0f);
        TDFont.setFont(timeStampLabel, TDFonts.chatBubbleTimestampFont());

        timestampLabelLayoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        setTimestampLabelLayoutParams();
        setTimestampLabelValues();

        addView(timeStampLabel);

    }

    /**
     * Right bubbles pin the timestamp to the bottom-right and other bubbles to the bottom-left.
     * setTimestampLabelPosition later replaces the horizontal margin once the frame is known.
     */
    private void setTimestampLabelLayoutParams() {
        timestampLabelLayoutParams.topMargin = getTimestampLabelMarginTop();
        timestampLabelLayoutParams.bottomMargin = getTimestampLabelMarginBottom();
        if (bubblePos == ChatBubbleRight) {
            timestampLabelLayoutParams.gravity = Gravity.END | Gravity.BOTTOM;
            timestampLabelLayoutParams.rightMargin = marginLabel;
        } else {
            timestampLabelLayoutParams.gravity = Gravity.START | Gravity.BOTTOM;
            timestampLabelLayoutParams.leftMargin = marginLabel;
        }
        timeStampLabel.setLayoutParams(timestampLabelLayoutParams);
    }

    private void setTimestampLabelValues() {
        // The text is replaced only when the field data holds a String, so a field without one
        // keeps the previous text. The color is reapplied every time.
        Object timestampObj = Misc.fieldDataObject(field, getTimestampKey());

        if (timestampObj instanceof String) {
            String timestamp = (String) timestampObj;

            timeStampLabel.setText(timestamp);
        }

        timeStampLabel.setTextColor(getTimestampTextColor());
    }

    /**
     * Links, when present, are applied by Misc.setLinks instead of plain text. Otherwise
     * field.text is shown, or field.title when the text is empty; field.text must not be null.
     */
    private void setLabelFieldValues() {
        textColor = getTextColor();
        label.setTextColor(textColor);

        if (field.links.size() > 0) {
            Misc.setLinks(field, label, textColor, controller, context);
        } else {
            if (!field.text.isEmpty()) {
                label.setText(field.text);
            } else {
                label.setText(field.title);
            }
        }

        setLabelLayoutParams();
    }

    /**
     * The bottom margin reserves room for the timestamp below the text: its unconstrained measured
     * height, its two margins and 4dp. During construction the timestamp does not exist yet, so
     * 30dp is used. Later calls from setField and onConfigurationChanged measure it.
     */
    private void setLabelLayoutParams() {
        // The side away from the bubble's anchor keeps sideMargin plus 10dp free: 60dp in all, or
        // 120px at density 2.
        int timestampAdjacentSideMargin = sideMargin + Math.round(10f * ApiInstance.density);
        int bottomMargin;
        if (timeStampLabel != null && timestampLabelLayoutParams != null) {
            timeStampLabel.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            bottomMargin = timestampLabelLayoutParams.topMargin +
                    timeStampLabel.getMeasuredHeight() +
                    timestampLabelLayoutParams.bottomMargin +
                    Math.round(4f * ApiInstance.density);
        } else {
            bottomMargin = Math.round(30f * ApiInstance.density);
        }

        labelLayoutParams.leftMargin = this.marginLabel;
        labelLayoutParams.rightMargin = this.marginLabel;
        labelLayoutParams.topMargin = this.marginLabel;
        labelLayoutParams.bottomMargin = bottomMargin;

        if (bubblePos == ChatBubbleRight) {
            labelLayoutParams.leftMargin = timestampAdjacentSideMargin;
            labelLayoutParams.rightMargin = marginH + this.marginLabel;
        } else if (bubblePos == ChatBubbleCenter) {
            // centered bubbles keep the symmetric label margins
        } else if (bubblePos == ChatBubbleLeft) {
            // Left bubbles indent the label past the icon column plus marginLabel.
            labelLayoutParams.rightMargin = timestampAdjacentSideMargin;
            labelLayoutParams.leftMargin = this.iconSize + this.iconMargin + this.iconMargin + this.marginLabel;
        }

        if (bubblePos == ChatBubbleRight) {
            labelLayoutParams.gravity = Gravity.END;
        } else if (bubblePos == ChatBubbleCenter) {
            labelLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        } else if (bubblePos == ChatBubbleLeft) {
            labelLayoutParams.gravity = Gravity.START;
        }

        this.label.setLayoutParams(labelLayoutParams);
    }

    @Override
    public void onConfigurationChanged() {
        // Returns until all children and their layout params exist.
        if (label == null) return;

        if (timeStampLabel == null) return;

        if (labelLayoutParams == null) return;

        if (timestampLabelLayoutParams == null) return;

        TDFont.setFont(label, TDFonts.regularFont());
        TDFont.setFont(timeStampLabel, TDFonts.chatBubbleTimestampFont());

        setTimestampLabelLayoutParams();
        setLabelLayoutParams();

        // Once the label lays out with the new fonts, the frame is recomputed and snapped to its
        // final state. The listener then removes itself, so this runs only once.
        label.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                setPositionValues();
                setFinalSizeValues();

                label.removeOnLayoutChangeListener(this);
            }
        });
    }
}
