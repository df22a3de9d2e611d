package com.gardafen.members.sdk.controllers;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.controllers.shared.NavigationController;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.nav.ScreenActivityType;
import com.gardafen.members.sdk.nav.ScreenTransitionDataKey;
import com.gardafen.members.sdk.views.FormBullet;

import java.util.HashMap;

public final class CaseDetailsViewController extends BaseViewController
{
    public static final String NAME = "CaseDetailsViewController";

    private float bulletsSettledPointInPopTransition = 0f;
    private Paint linePaint = new Paint(); // The paint used to draw the "statuses-line"
    private View firstBulletPoint = null; // The bullet point of the first element in the status list
    private View lastBulletPoint = null; // The bullet point of the last element in the statues list
    private Rect visibleRect = new Rect(); // Used to keep the visible Rect of views

    @Override
    public void setupScreenWithData(Screen screenData)
    {
        super.setupScreenWithData(screenData);

        // Lets the container run its onDraw so that the status line callback is drawn.
        screenItemsContainer.setWillNotDraw(false);

        // The value has no alpha byte. Alpha is set on every draw before stroking.
        this.linePaint.setColor(0xafbbc7);

        this.linePaint.setStyle(Paint.Style.STROKE);

        // Makes the stroke 2.5 dp, converted to pixels by the display density.
        float lineWidth = 2.5f * this.mainAct.getResources().getDisplayMetrics().density;
        this.linePaint.setStrokeWidth(lineWidth);

        this.linePaint.setAntiAlias(true);
    }
    
    @Override
    public void onPushTransitionStart()
    {
        // We will keep the first and last view of the list view.
        // We need to know the range of bullet points that we will want to draw the line that connects all statuses.
        for (int index=0; index < screenItemsContainer.getChildCount(); index++)
        {
            View itemView = screenItemsContainer.getChildAt(index);

            if (itemView instanceof FormBullet)
            {
                if (firstBulletPoint == null)
                {
                    firstBulletPoint = itemView;
                }
                lastBulletPoint = itemView;
            }
        }
    }

    @Override
    public void onStartPopTransition()
    {
        // When a view controller is popped from navigation stack, we will scan all the views in the list view.
        // We will keep the latest transition start point among the bullet points.
        // Then we can draw the fading (or not) "statuses-line" depending on the current position.

        for (int index=0; index < screenItemsContainer.getChildCount(); index++)
        {
            View itemView = screenItemsContainer.getChildAt(index);

            if (itemView instanceof FormBullet)
            {
                Object itemViewTag = itemView.getTag();
                if (itemViewTag instanceof NavigationController.ViewTransition)
                {
                    float positioningTime = ((NavigationController.ViewTransition)itemViewTag).start;
                    if (positioningTime > bulletsSettledPointInPopTransition)
                    {
                        // Keep the latest transition start point of a bullet point
                        bulletsSettledPointInPopTransition = positioningTime;
                    }
                }
            }
        }
    }
    
    @Override
    public void onRefreshViewsInPopTransition(float transitionFrame)
    {
        // Frames are on a 0 to 100 scale. Before the last bullet settles, the line stays
        // invisible. After that, alpha ramps linearly to 1 at frame 100. For example, with the
        // settle point at 60 and the frame at 80, the factor is 20/40 = 0.5, so alpha is 0.5. If
        // the settle point were 100, the division would be by zero.
        if (transitionFrame < bulletsSettledPointInPopTransition)
        {
            // We haven't reached the last point, transparent line
            screenItemsContainer.drawableLinearLayoutAction = (canvas) -> drawStatusesLine(canvas, 0f);
        }
        else
        {
            // Fade the line to a full opaque value
            float normFactor = (100f-transitionFrame)/(100f-bulletsSettledPointInPopTransition);
            screenItemsContainer.drawableLinearLayoutAction = (canvas) -> drawStatusesLine(canvas, 1f-normFactor);
        }

        // Request for a new "draw" pass
        screenItemsContainer.invalidate();
    }

    /**
     * Positions are relative to the container's on-screen top. Bullet centers measured from their
     * visible rects can shift when bullets are clipped. A missing bullet puts that end at 0.
     */
    private void drawStatusesLine(Canvas canvas, float alphaComponent)
    {
        // Set the current alpha value
        this.linePaint.setAlpha(Math.round(alphaComponent*255f));

        // The horizontal position of the line (x-position)
        float lineHorizontalPos = (mainAct.getResources()
                .getDimensionPixelSize(R.dimen.gardafen_form_bullet_height) / 2f)
                + mainAct.getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);

        this.screenItemsContainer.getGlobalVisibleRect(visibleRect);

        float minVerticalPos = visibleRect.top;

        float topPosition = 0f;
        if (firstBulletPoint != null)
        {
            this.firstBulletPoint.getGlobalVisibleRect(visibleRect);
            topPosition = visibleRect.centerY() - minVerticalPos;
        }

        float bottomPosition = 0f;
        if (lastBulletPoint != null)
        {
            this.lastBulletPoint.getGlobalVisibleRect(visibleRect);
            bottomPosition = visibleRect.centerY() - minVerticalPos;
        }

        // Add the scroll offset to the line opposite points to keep the "statuses-line" always visible
        if (this.rootScrollView != null)
        {
            // Adds the scroll offset back, because the measured rects are screen positions while
            // the canvas uses content coordinates.
            topPosition += this.rootScrollView.getScrollY();
            bottomPosition += this.rootScrollView.getScrollY();
        }

        // Draw the line
        canvas.drawLine(lineHorizontalPos,topPosition, lineHorizontalPos, bottomPosition, this.linePaint);
    }

    @Override
    public void onStart(@NonNull ScreenActivityType screenActivityType, @Nullable HashMap<ScreenTransitionDataKey, Object> transitionData)
    {
        // Make sure that we will always draw the "statuses-line"
        screenItemsContainer.drawableLinearLayoutAction = (canvas) -> drawStatusesLine(canvas, 1f);
        screenItemsContainer.invalidate();
    }
}
