package com.jalnono.android.app.jin.talk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jalnono.android.app.jin.MainActivity;

public class JinSwipeRefreshLayout extends SwipeRefreshLayout {
    private MainActivity mainActivity;

    // SwipeRefreshLayout 의 canChildScrollUp() 은 단 하나의 child 만 대상으로 합니다.
    // 여러 ListView 에 스와이프 동작을 적용하기 위해 canChildScrollUp() 을 오버라이딩하여
    // 현재 리스트뷰가 위로 스크롤 할 수 있는지 확인합니다.
    public JinSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The context must be a MainActivity; any other context throws ClassCastException here.
        mainActivity = (MainActivity) context;
    }

    @Override
    public boolean canChildScrollUp() {
        // canScrollVertically(-1) is true while the current list is not at its top, so the
        // pull-to-refresh gesture is held back until it is.
        if (mainActivity.getCurrentListView() != null && mainActivity.getCurrentListView().canScrollVertically(-1)) {
            return true;
        }

        return super.canChildScrollUp();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }
}
