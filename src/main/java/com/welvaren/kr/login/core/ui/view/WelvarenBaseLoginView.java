/*
 * Base class for the login screens. Each subclass inflates its layout in initViews and maps
 * clicked view ids to results in handleClick. The constructors store the context and then call
 * initViews, and onClick passes every click's view id on to handleClick. The class also holds a
 * previous screen in lastView for callers to set and read, and an optional title bar that shares
 * the screen's listener.
 */
package com.welvaren.kr.login.core.ui.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.welvaren.kr.login.callback.LoginResultCallback;

/**
 * @Description 基础的登录View
 */
public abstract class WelvarenBaseLoginView extends FrameLayout implements View.OnClickListener {
    /************************************************ Protected Data **************************************************/
    /**
     * 上一个界面
     */
    protected WelvarenBaseLoginView lastView = null;
    /**
     * 标题栏
     */
    protected WelvarenLoginTitleBar titleBar;
    /**
     * 事件监听器
     */
    protected LoginResultCallback eventListener;

    /**
     * 视图上下文
     */
    protected Context context;

    /************************************************** Interface ******************************************************/
    public WelvarenBaseLoginView(@NonNull Context context) {
        super(context);
        // context must be set before initViews, because every subclass uses it to inflate its
        // layout. initViews runs before the subclass's own field initializers, so a subclass field
        // with an initializer would overwrite the value initViews assigned.
        this.context = context;
        initViews();
    }

    public WelvarenBaseLoginView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    /**
     * 初始化视图
     */
    protected abstract void initViews();

    /**
     * 主要的点击方法
     */
    protected abstract void handleClick(int viewId);

    /**
     * 获取上一个界面
     */
    public WelvarenBaseLoginView getLastView() {
        return lastView;
    }

    /**
     * 获取标题栏
     */
    public WelvarenLoginTitleBar getTitleBar() {
        return titleBar;
    }

    /******************************************** Override Method ****************************************************/
    @Override
    public void onClick(View v) {
        handleClick(v.getId());
    }

    /********************************************** Get Set **********************************************************/
    public void setEventListener(LoginResultCallback eventListener) {
        this.eventListener = eventListener;
        // The listener reaches the title bar only if titleBar is already set. A bar given later
        // through setTitleBar does not get it unless setEventListener is called again.
        if(titleBar != null) titleBar.setEventListener(eventListener);
    }

    public void setLastView(WelvarenBaseLoginView lastView) {
        this.lastView = lastView;
    }

    public void setTitleBar(WelvarenLoginTitleBar titleBar) {
        this.titleBar = titleBar;
    }
}
