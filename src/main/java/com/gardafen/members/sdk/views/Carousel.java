/*
 * Shows a row of horizontally swipeable pages and keeps at most three of them attached: the
 * current page at its resting offset, with its neighbours one width to the left and right. Each
 * touch move shifts all loaded views by the drag distance. On release, a short animation snaps to
 * the previous, next or same page, after which the view roles rotate and the newly exposed
 * neighbour is loaded from the page list. Autoscroll reuses the same path by animating the drag
 * distance to minus one width on a timer. Pages are rebuilt from the provider whenever the
 * laid-out width changes, and every move updates an optional page indicator and position listener.
 */
package com.gardafen.members.sdk.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.gardafen.members.sdk.utils.TouchEvent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class Carousel extends FrameLayout implements TouchEvent.TouchEventHandler {
    /**
     * Wait in milliseconds before an autoscroll step, counted from each schedule call, so every
     * touch release restarts the full wait.
     */
    private static final int AUTOSCROLL_INIT_DELAY = 5000;
    /**
     * Length in milliseconds of the snap animation after a release; touches are refused while it
     * runs.
     */
    private static final int PAGE_JUSTIFY_DURATION = 100;
    /**
     * Every page in provider order, rebuilt on a width change or by selectPage.
     */
    protected List<View> pages = new ArrayList<>();
    /**
     * Tallest measured page height, applied as the carousel height; reset to 0 before re-measuring
     * on a width change.
     */
    protected int height;
    private float startPos;
    /**
     * Horizontal gesture offset in pixels, negative when dragging left; the autoscroll animation
     * also drives it.
     */
    private float dragDistance;
    /**
     * Last non-null velocity reported by TouchEvent; its sign picks the fling direction in
     * releaseTouch.
     */
    private float velocity;
    private Handler autoscrollHandler;
    private Runnable autoscrollRunnable;
    /**
     * Recent touch events used by TouchEvent to compute velocity, trimmed through
     * removeEventsOverLimit.
     */
    private LinkedList<TouchEvent> touchEvents = new LinkedList<>();
    /**
     * Set from ACTION_DOWN until release or cancel; an autoscroll step that ends mid-gesture
     * checks it and does not queue the next step.
     */
    boolean isDragging;
    /**
     * When set, dragging past the first or last page of a finite carousel moves by a damped amount
     * instead of not moving.
     */
    boolean hasResistance = true;
    /**
     * Non-null while a snap animation runs; onTouchEvent refuses events then, and the end of each
     * snap clears it.
     */
    private ValueAnimator justifyAnim;

    // view1 is the previous page, view2 the current one and view3 the next one
    private View view2;
    private View view1;
    private View view3;
    /**
     * Offsets each view starts a drag from: 0 for the resting current page and plus or minus the
     * width for its neighbours.
     */
    private float view2InitPos;
    private float view1InitPos;
    private float view3InitPos;

    /**
     * Laid-out width in pixels; it is 0 until the first layout, and any change triggers a full
     * rebuild in onLayout.
     */
    private int width;
    private float halfWidth;
    private float density;
    /**
     * Index into pages of the page shown by view2.
     */
    private int currentPage;
    @Nullable
    private PageSwitchedListener pageSwitchedListener;
    private CarouselPagesProvider pagesProvider;
    private Activity activity;
    private PageIndicatorView pageIndicatorView;
    private boolean isAutoScroll;
    private boolean isInfiniteScrolling;
    private CustomCarouselBase.OnScrollListener onScrollListener;
    private CustomCarouselBase.OnPositionChangedListener onPositionChangedListener;
    private ValueAnimator autoScrollAnim;

    public Carousel(Activity activity, boolean isInfiniteScrolling, boolean isAutoScroll, CarouselPagesProvider pagesProvider) {
        super(activity);

        this.pagesProvider = pagesProvider;
        density = getResources().getDisplayMetrics().density;
        // Bound to the looper of the constructing thread; used to delay autoscroll steps.
        autoscrollHandler = new Handler();
        this.activity = activity;
        this.isInfiniteScrolling = isInfiniteScrolling;
        this.isAutoScroll = isAutoScroll;
        // Autoscroll only ever moves forward, and turning it on also turns on infinite scrolling,
        // so after the last page it wraps to page 0.
        if (this.isAutoScroll) {
            this.isInfiniteScrolling = true;
        }
    }

    /**
     * Rebuilds the pages as onLayout does, but centres them on selectedIndex, which may be
     * negative or past the count and is wrapped into range. Pending autoscroll callbacks are
     * dropped.
     */
    protected void selectPage(int selectedIndex) {
        removeAllViews();
        pages.clear();
        setCurrentPage(0);
        autoscrollHandler.removeCallbacksAndMessages(null);
        createPages();
        if (pages.size() == 0) {
            return;
        }

        // The double modulo wraps any int into 0..n-1. With 3 pages, -1 gives -1 + 3 = 2, then 2 %
        // 3 = 2, the last page; 7 gives 1 + 3 = 4, then 1.
        int shiftedIndex = (selectedIndex % pages.size()) + pages.size();
        shiftedIndex = shiftedIndex % pages.size();
        // The neighbour indices wrap too. With one page, both equal the current index; with two
        // pages, they equal each other.
        int shiftedIndex1 = (shiftedIndex - 1 + pages.size()) % pages.size();
        int shiftedIndex2 = (shiftedIndex + 1) % pages.size();

        view2 = pages.get(shiftedIndex);
        addView(view2);
        view1 = view3 = null;
        if (shiftedIndex2 != shiftedIndex) {
            view3 = pages.get(shiftedIndex2);
            view3InitPos = width;
            addView(view3);
            view3.setTranslationX(width);
        }
        // A previous page is loaded only with three or more pages, because with two the next view
        // already serves both sides. In a finite carousel it is loaded only when it does not wrap
        // from the first page to the last.
        if (shiftedIndex1 != shiftedIndex2 && (shiftedIndex1 < shiftedIndex || isInfiniteScrolling)) {
            view1 = pages.get(shiftedIndex1);
            view1InitPos = -width;
            addView(view1);
            view1.setTranslationX(-width);
        }
        setCurrentPage(shiftedIndex);
        refreshPageIndicator();
    }

    /**
     * One autoscroll step: animates dragDistance from 0 to minus one width over 500 ms through
     * dragPages, as if the user swiped left. On end it promotes the next page and queues the next
     * step, unless a drag has started. The scroll listener is one-shot, called and cleared by the
     * first autoscroll step or touch.
     */
    private void runAutoScrollAnim() {
        if (onScrollListener != null) {
            onScrollListener.onScroll();
            onScrollListener = null;
        }

        autoScrollAnim = ValueAnimator.ofFloat(0, -width);
        autoScrollAnim.setDuration(500);
        autoScrollAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                dragDistance = (float) animation.getAnimatedValue();
                dragPages();
            }
        });
        autoScrollAnim.start();
        autoScrollAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Cleared first so that onTouchEvent accepts touches again.
                autoScrollAnim = null;
                if (!isDragging) {
                    postForwardScrollTasks();
                    scheduleAutoScrollAnim();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    private void scheduleAutoScrollAnim() {
        // With fewer than two pages there is nothing to scroll to, so autoscroll is never
        // scheduled; nor while detached, until the carousel is attached again.
        if (pages.size() < 2 || !isAttachedToWindow()) {
            return;
        }
        // Cancelling any pending step first means repeated calls leave a single delayed step.
        autoscrollHandler.removeCallbacks(autoscrollRunnable);
        autoscrollRunnable = new Runnable() {
            @Override
            public void run() {
                runAutoScrollAnim();
            }
        };
        autoscrollHandler.postDelayed(autoscrollRunnable, AUTOSCROLL_INIT_DELAY);
    }

    /**
     * Measures each provider page at the current width, which lets height grow to the tallest
     * page. Each page gets a hardware layer, so translation changes are composited without
     * redrawing the page.
     */
    private void createPages() {
        List<View> pages = pagesProvider.getPages();
        for (View page : pages) {
            measurePage(page);
            page.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            this.pages.add(page);
        }
        setLayoutParams();
    }

    protected void setLayoutParams() {
        // Posted through the view's handler so the new height is applied after the current layout
        // pass, since createPages runs from onLayout.
        getHandler().post(() -> setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height)));
    }

    protected void measurePage(View page) {
        // Width is fixed to the carousel width and height is unspecified, so each page reports its
        // natural height; only increases are kept.
        page.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        if (page.getMeasuredHeight() > height) {
            height = page.getMeasuredHeight();
        }
    }

    /**
     * Places the first page as current and the second at plus one width. The last page goes at
     * minus one width only in infinite mode with three or more pages; with two, dragPages shows
     * the single other page on either side.
     */
    private void positionInitialPages() {
        if (pages.size() == 0) {
            return;
        }

        addView(pages.get(0));
        view2 = pages.get(0);
        view1 = view3 = null;

        if (pages.size() > 1) {
            addView(pages.get(1));

            pages.get(1).setTranslationX(width);
            view3 = pages.get(1);
            view3InitPos = width;
        }

        if (isInfiniteScrolling && pages.size() > 2) {
            View page = pages.get(pages.size() - 1);
            addView(page);

            page.setTranslationX(-width);
            view1 = page;
            view1InitPos = -width;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Pending autoscroll is cancelled on any down, including one refused below.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            autoscrollHandler.removeCallbacks(autoscrollRunnable);
        }
        // While a snap or autoscroll animation runs, the event is refused; refusing ACTION_DOWN
        // means the framework sends no further events of that gesture to this view.
        if (justifyAnim != null || autoScrollAnim != null) {
            return false;
        }
        Float velocityDropped = TouchEvent.calculateGestureVelocity(event, touchEvents, this, density);
        // A null result keeps the previous velocity.
        if (velocityDropped != null) {
            velocity = velocityDropped;
        }

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                grabTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                calcDragDistance(event);
                break;
            // A cancel is handled like a release at the cancel position, and it returns before the
            // intercept request below is updated.
            case MotionEvent.ACTION_CANCEL:
                isDragging = false;
                calcDragDistance(event);
                releaseTouch();
                return true;
            case MotionEvent.ACTION_UP:
                isDragging = false;
                releaseTouch();
                break;
        }
        // Once the pages have moved, the parent is asked not to intercept the rest of the gesture;
        // at zero offset it may take the gesture over.
        if (dragDistance != 0) {
            requestDisallowInterceptTouchEvent(true);
        } else {
            requestDisallowInterceptTouchEvent(false);
        }
        return true;
    }

    /**
     * Records the start X, resets the offset and fires the one-shot scroll listener.
     */
    private void grabTouch(MotionEvent event) {
        isDragging = true;
        startPos = event.getX();
        dragDistance = 0;
        if (onScrollListener != null) {
            onScrollListener.onScroll();
            onScrollListener = null;
        }
    }

    private void calcDragDistance(MotionEvent event) {
        if (pages.size() < 2) {
            dragDistance = 0;
        } else if (!isInfiniteScrolling && ((currentPage == 0 && event.getX() - startPos >= 0)
                || (currentPage == pages.size() - 1 && event.getX() - startPos <= 0))) {
            // This branch is reached in finite mode when pulling right on the first page or left
            // on the last one; zero movement also lands here.
            if (hasResistance) {
                // The distance is converted to dp so the damping feels the same across densities,
                // then converted back to pixels.
                float dragRatioDp = Math.abs(event.getX() - startPos) / density;
                float resistedPos = calcResistance(dragRatioDp) * density;
                dragDistance = event.getX() - startPos > 0 ? resistedPos : -(resistedPos);
            } else {
                dragDistance = 0;
            }
        } else {
            dragDistance = event.getX() - startPos;
        }
        dragPages();
    }

    // Rubber-band damping: the result grows with x but never exceeds 30
    private float calcResistance(float x) {
        // For example, x = 30 dp gives 1 - 1/1.95 ≈ 0.487, times 30 ≈ 14.6 dp; x = 300 dp gives 1
        // - 1/10.5 ≈ 0.905, which is ≈ 27.1 dp.
        double resisted = 1 - 1 / ((0.95 * x / 30) + 1);
        return (float) (resisted * 30);
    }

    /**
     * Places every loaded view at its start offset plus dragDistance so that they move together,
     * then updates the indicator. Touch moves and autoscroll both use this method.
     */
    private void dragPages() {
        if (view2 != null) {
            view2.setTranslationX(view2InitPos + dragDistance);
        }
        if (view3 != null) {
            // With two pages in infinite mode, the single other page is both previous and next, so
            // a right drag brings it in from the left at -width + drag instead of from its resting
            // spot on the right.
            if (isInfiniteScrolling && pages.size() == 2 && dragDistance > 0) {
                view3.setTranslationX(-width + dragDistance);
            } else {
                view3.setTranslationX(view3InitPos + dragDistance);
            }
        }
        if (view1 != null) {
            view1.setTranslationX(view1InitPos + dragDistance);
        }
        refreshPageIndicator();
    }

    private void refreshPageIndicator() {
        // Without an indicator or a current view, both the position callback and the indicator
        // update are skipped.
        if (pageIndicatorView == null || view2 == null) {
            return;
        }
        if (onPositionChangedListener != null) {
            // Passes view2's offset as a fraction of the width, negative when moving left.
            onPositionChangedListener.onPositionChange(view2.getTranslationX() / width);
        }
        // Each entry is the share of that page on screen. With width 1000 and view2 at -250, the
        // current page gets 0.75; because dragDistance is negative, the next page gets 0.25. All
        // other pages get 0.
        float[] positionOffset = new float[pages.size()];
        float offsetView2 = getTranslationFraction(view2);

        for (int i = 0; i < pages.size(); i++) {
            positionOffset[i] = 0;
            if (i == currentPage) {
                positionOffset[i] = offsetView2;
            } else if (i == currentPage + 1 && dragDistance < 0) {
                positionOffset[i] = 1 - offsetView2;
            } else if (i == currentPage - 1 && dragDistance > 0) {
                positionOffset[i] = 1 - offsetView2;
            } else if (isInfiniteScrolling && dragDistance < 0 && currentPage == pages.size() - 1) {
                positionOffset[0] = 1 - offsetView2;
            } else if (isInfiniteScrolling && dragDistance > 0 && currentPage == 0) {
                positionOffset[pages.size() - 1] = 1 - offsetView2;
            }
        }
        pageIndicatorView.onPageScrolled(positionOffset);
    }

    /**
     * Share of a view on screen from its translation: 1 at rest, 0 a full width away. Before the
     * first layout, width is 0 and this returns 0 instead of dividing by zero.
     */
    private float getTranslationFraction(View view) {
        if (width == 0) {
            return 0;
        }
        return 1 - (Math.abs(view.getTranslationX()) / width);
    }

    /**
     * Every release restarts autoscroll, and a tap with no movement ends here. A fling beyond ±80
     * wins if a page exists in that direction; otherwise the offset past half the width decides.
     * With width 1000, a drag of -600 goes forward, +600 goes backward, and ±300 snaps back.
     */
    private void releaseTouch() {
        if (isAutoScroll) {
            scheduleAutoScrollAnim();
        }
        if (dragDistance == 0) {
            return;
        }
        if (velocity > 80 && (isInfiniteScrolling || (currentPage != 0))) {
            justifyPageBackward();
        } else if (velocity < -80 && (isInfiniteScrolling || currentPage != pages.size() - 1)) {
            justifyPageForward();
        } else if (dragDistance < -halfWidth) {
            justifyPageForward();
        } else if (-dragDistance < -halfWidth) {
            justifyPageBackward();
        } else {
            justifyPageInPlace();
        }
    }

    /**
     * Animates view2 from the release offset to plus one width, with the previous page trailing
     * one width behind, then postBackwardScrollTasks rotates the roles. In two-page infinite mode
     * view1 is null, so view3 slides in from the left instead.
     */
    private void justifyPageBackward() {
        justifyAnim = ValueAnimator.ofFloat(dragDistance, width);
        justifyAnim.setDuration(PAGE_JUSTIFY_DURATION);
        justifyAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float pos = (float) animation.getAnimatedValue();
                view2.setTranslationX(pos);
                if (view1 != null) {
                    view1.setTranslationX(pos - width);
                }
                if (isInfiniteScrolling && pages.size() == 2) {
                    view3.setTranslationX(pos - width);
                }
                refreshPageIndicator();
            }
        });
        justifyAnim.start();
        justifyAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                postBackwardScrollTasks();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    /**
     * After a backward snap, steps currentPage back (wrapping to the last page in infinite mode)
     * and drops the page on the right. The old current page becomes the next page, the previous
     * page becomes current, and a new previous page is loaded at minus one width. Removing views
     * before adding them keeps at most three children and lets a page be re-added, because a view
     * can have only one parent.
     */
    private void postBackwardScrollTasks() {
        if (currentPage > 0) {
            setCurrentPage(currentPage - 1);
        } else if (isInfiniteScrolling) {
            setCurrentPage(pages.size() - 1);
        }
        if (view3 != null) {
            removeView(view3);
        }
        view3 = view2;
        view3InitPos = view2.getTranslationX();
        view2 = view1;
        // Here view1 is null, so the new current page is the one that just slid in; it was removed
        // above as view3 and is attached again. No separate previous page is kept.
        if (isInfiniteScrolling && pages.size() == 2) {
            view2 = pages.get(currentPage);
            addView(view2);
        }

        // The new current page's resting offset, 0 after a full snap, becomes the base for the
        // next drag.
        view2InitPos = view2.getTranslationX();
        if (isInfiniteScrolling && pages.size() == 2) {
            justifyAnim = null;
            return;
        }
        if (currentPage > 0) {
            view1 = pages.get(currentPage - 1);
            addView(view1);
            view1.setTranslationX(-width);
            view1InitPos = -width;
        } else if (isInfiniteScrolling) {
            view1 = pages.get(pages.size() - 1);
            addView(view1);
            view1.setTranslationX(-width);
            view1InitPos = -width;
        } else {
            view1 = null;
        }

        justifyAnim = null;
        if (onPositionChangedListener != null) {
            onPositionChangedListener.onRelease();
        }
    }

    /**
     * Animates view2 to minus one width, with the next page trailing one width behind, then
     * postForwardScrollTasks rotates the roles. It uses view3 without a null check, so a next page
     * must be loaded.
     */
    private void justifyPageForward() {
        justifyAnim = ValueAnimator.ofFloat(dragDistance, -width);
        justifyAnim.setDuration(PAGE_JUSTIFY_DURATION);
        justifyAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float pos = (float) animation.getAnimatedValue();
                view2.setTranslationX(pos);
                view3.setTranslationX(pos + width);
                refreshPageIndicator();
            }
        });
        justifyAnim.start();
        justifyAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                postForwardScrollTasks();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    /**
     * After a forward snap or an autoscroll step, steps currentPage forward (wrapping to 0 in
     * infinite mode) and drops the page on the left. The old current page becomes the previous
     * page, the next page becomes current, and a new next page is loaded at plus one width.
     */
    private void postForwardScrollTasks() {
        if (currentPage + 1 < pages.size()) {
            setCurrentPage(currentPage + 1);
        } else if (isInfiniteScrolling) {
            setCurrentPage(0);
        }
        if (view1 != null) {
            removeView(view1);
        }
        view1 = view2;
        view1InitPos = view1.getTranslationX();
        // With two pages in infinite mode, the old current page is also the page about to become
        // the new next page. It is detached here and re-added below at plus one width, because a
        // view can have only one parent.
        if (isInfiniteScrolling && pages.size() == 2) {
            removeView(view1);
            view1 = null;
        }

        view2 = view3;
        view2InitPos = view3.getTranslationX();
        // The next index is used when in range, or it wraps to 0 in infinite mode; on the last
        // page of a finite carousel there is no next page.
        if (pages.size() > currentPage + 1) {
            view3 = pages.get(currentPage + 1);
            addView(view3);
            view3.setTranslationX(width);
            view3InitPos = width;
        } else if (isInfiniteScrolling) {
            view3 = pages.get(0);
            addView(view3);
            view3.setTranslationX(width);
            view3InitPos = width;
        } else {
            view3 = null;
        }

        justifyAnim = null;
        if (onPositionChangedListener != null) {
            onPositionChangedListener.onRelease();
        }
    }

    /**
     * Animates back to offset 0 with the neighbours kept at plus and minus one width; the current
     * page does not change.
     */
    private void justifyPageInPlace() {
        justifyAnim = ValueAnimator.ofFloat(dragDistance, 0);
        justifyAnim.setDuration(PAGE_JUSTIFY_DURATION);
        justifyAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float pos = (float) animation.getAnimatedValue();
                view2.setTranslationX(pos);
                if (view1 != null) {
                    view1.setTranslationX(pos - width);
                }
                if (view3 != null) {
                    view3.setTranslationX(pos + width);
                }
                refreshPageIndicator();
            }
        });
        justifyAnim.start();
        justifyAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                justifyAnim = null;
                if (onPositionChangedListener != null) {
                    onPositionChangedListener.onRelease();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    /**
     * Records the index and notifies the indicator and listener on every call, including the reset
     * to 0 during a rebuild, so listeners can see 0 before the real page.
     */
    private void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
        if (pageIndicatorView != null) {
            pageIndicatorView.setCurrentPage(currentPage);
        }
        if (pageSwitchedListener != null) {
            pageSwitchedListener.onPageSwitched(currentPage);
        }
    }

    public void setPageIndicator(PageIndicatorView pageIndicator) {
        this.pageIndicatorView = pageIndicator;
    }

    /**
     * Callback from TouchEvent to trim the stored events.
     */
    @Override
    public void removeEventsOverLimit() {
        TouchEvent.removeEventsOverLimit(touchEvents);
    }

    public void setOnScrollListener(CustomCarouselBase.OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    public void setOnPositionChangedListener(CustomCarouselBase.OnPositionChangedListener onPositionChangedListener) {
        this.onPositionChangedListener = onPositionChangedListener;
    }

    /**
     * Pages are measured and placed in pixels of the width, so a new width rebuilds everything
     * from the provider and restarts at page 0. Layouts at the same width leave the state alone.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (getWidth() != width) {
            // Reset so the tallest page is measured again at the new width.
            height = 0;
            width = getWidth();
            halfWidth = width / 2.f;
            removeAllViews();
            pages.clear();
            setCurrentPage(0);
            autoscrollHandler.removeCallbacksAndMessages(null);
            createPages();
            positionInitialPages();
            refreshPageIndicator();
            if (isAutoScroll) {
                scheduleAutoScrollAnim();
            }
        }
    }

    /**
     * Queues autoscroll again on attach, because scheduling is skipped while detached and
     * detaching drops any pending step.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isAutoScroll) {
            scheduleAutoScrollAnim();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        autoscrollHandler.removeCallbacksAndMessages(null);
    }

    public void setPageSwitchedListener(@Nullable PageSwitchedListener listener) {
        this.pageSwitchedListener = listener;
    }

    /**
     * Receives the new page index each time currentPage is set.
     */
    interface PageSwitchedListener {
        void onPageSwitched(int currentPage);
    }
}
