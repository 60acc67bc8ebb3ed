/*
 * A RelativeLayout that keeps a menu panel just off its left edge and slides it into view by
 * scrolling its own content rather than moving the panel. openMenu and closeMenu start a Scroller
 * animation between scrollX 0 and minus the menu width, computeScroll applies each step with
 * scrollTo, and onLayout pins the menu container from minus its width to x 0. A shadow drawable,
 * when set, is drawn at the right edge of each child.
 */
package com.galvano.platform.account.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;

public class SlideMenu extends RelativeLayout {
    private Context _context;
    /**
     * Container for the menu view; null until the first setMenu, after which further setMenu calls
     * are ignored.
     */
    private FrameLayout _menu = null;
    private Drawable _menuShadow;
    private Scroller _scroller;
    /**
     * Set when an open or close animation starts, not when it ends, so during a slide it holds the
     * target state.
     */
    private boolean _isShowMenu = false;

    public SlideMenu(Context context) {
        this(context, null);
    }

    public SlideMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initView(context);
    }

    public void setMenu(@LayoutRes int resId) {
        setMenu(LayoutInflater.from(getContext()).inflate(resId, null));
    }

    // 메뉴관련 설정
    public void setMenu(View view) {
        // Only the first call installs a menu; later calls leave the existing one in place.
        if (_menu != null)
            return;

        _menu = new FrameLayout(_context);
        // 메뉴 컨테이너를 이 레이아웃에 추가한다.
        addView(_menu);

        if (view != null) {
            _menu.removeView(view);
        }

        _isShowMenu = false;

        // 메뉴의 레이아웃을 셋팅한다.
        _menu.addView(view);
    }

    public void setMenuShadow(@DrawableRes int resId) {
        setMenuShadow(getResources().getDrawable(resId));
    }

    public void setMenuShadow(Drawable drawable) {
        _menuShadow = drawable;
        invalidate();
    }

    public boolean isShowMenu() {
        return _isShowMenu;
    }

    public void openMenu() {
        // Does nothing without a menu or when already fully open. The target scrollX is minus the
        // menu width: with a 300 px menu the delta is -300 from scrollX 0 and -180 from -120.
        // Before the first measure the width is 0, so nothing visible happens.
        if (_menu == null
                || this.getScrollX() == -_menu.getMeasuredWidth()) {
            return;
        }

        _isShowMenu = true;
        _scroller.startScroll(this.getScrollX(), 0, -_menu.getMeasuredWidth()
                - this.getScrollX(), 0);
        invalidate();
    }

    public void closeMenu() {
        // Scrolls by minus scrollX back to 0; from -300 that is +300.
        if (this.getScrollX() == 0) {
            return;
        }

        _isShowMenu = false;
        _scroller.startScroll(this.getScrollX(), 0, -this.getScrollX(), 0);
        invalidate();
    }

    /**
     * 메뉴설정
     */
    private void initView(Context context) {
        this._context = context;

        _scroller = new Scroller(context, new AccelerateDecelerateInterpolator());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // 메뉴의 현재 위치를 설정한다.
        if (_menu != null) {
            // Runs after super so it overrides the RelativeLayout's placement of the container and
            // keeps it left of x 0, where only a negative scroll shows it.
            _menu.layout(-_menu.getMeasuredWidth(), 0, 0, bottom);
        }
    }

    @Override
    public void computeScroll() {
        // 스크롤을 하고 있을 경우 스크롤을 실행한다.
        if (_scroller.computeScrollOffset()) {
            scrollTo(_scroller.getCurrX(), 0);
            postInvalidate();
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // The shadow is drawn after the child so it lies on top, as a strip of the drawable's
        // intrinsic width starting at the child's right edge; for the menu container that edge is
        // x 0, next to the content.
        boolean ret = super.drawChild(canvas, child, drawingTime);
        // View에 그림자를 그린다.
        if (_menuShadow != null) {
            final int shadowWidth = _menuShadow.getIntrinsicWidth();
            final int left = child.getRight();
            _menuShadow.setBounds(left, child.getTop(), left + shadowWidth, child.getBottom());
            _menuShadow.draw(canvas);
        }
        return ret;
    }
}
