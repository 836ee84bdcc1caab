/*
 * Provides the shared title bar for the login screens: a back icon, a title and a close icon.
 * Their visibility and the title text come from XML attributes and can be changed later through
 * the setters. Back and close clicks are reported to the event listener as the zero and one codes;
 * the title text has a click listener, but its clicks are ignored. The base login view passes its
 * own listener in through setEventListener.
 */
package com.welvaren.kr.login.core.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvaren.tstore.R;
import com.welvaren.kr.login.account.LoginCode;
import com.welvaren.kr.login.callback.LoginResultCallback;

/**
 * @Description 登录标题栏
 */
public class WelvarenLoginTitleBar extends FrameLayout implements View.OnClickListener {
    /************************************************** Private Data **************************************************/
    /**
     * 返回图标
     */
    private ImageView backIcon;
    /**
     * 关闭图标
     */
    private ImageView closeIcon;
    /**
     * 标题文本
     */
    private TextView titleText;

    /**
     * 事件监听器
     */
    private LoginResultCallback eventListener;

    /**
     * 上下文
     */
    private Context context;

    /************************************************** Interface **************************************************/
    public WelvarenLoginTitleBar(@NonNull Context context) {
        // Delegates with null attributes, so every flag reads its false default and all three
        // parts start hidden.
        this(context, null);
    }

    public WelvarenLoginTitleBar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initLayout(attrs);
    }

    /**
     * 初始化布局
     * @param attrs 自定义视图属性
     */
    private void initLayout(AttributeSet attrs){
        View view = LayoutInflater.from(context).inflate(R.layout.layout_view_login_title_bar,this);
        backIcon = view.findViewById(R.id.iv_back);
        titleText = view.findViewById(R.id.tv_title);
        closeIcon = view.findViewById(R.id.iv_close);

        backIcon.setOnClickListener(this);
        titleText.setOnClickListener(this);
        closeIcon.setOnClickListener(this);

        // Each need_* flag defaults to false, so a part is shown only when the layout sets its
        // flag to true.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.loginTitleBar);
        if(typedArray.getBoolean(R.styleable.loginTitleBar_need_back_icon, false)) backIcon.setVisibility(VISIBLE);
        else backIcon.setVisibility(GONE);
        if(typedArray.getBoolean(R.styleable.loginTitleBar_need_title_text, false)) titleText.setVisibility(VISIBLE);
        else titleText.setVisibility(GONE);
        // The title is set even when it is hidden, so a later setTitleTextVisibility(true) shows
        // it. Without a title_text attribute, getString returns null and the text shows empty.
        titleText.setText(typedArray.getString(R.styleable.loginTitleBar_title_text));
        if(typedArray.getBoolean(R.styleable.loginTitleBar_need_close_icon, false)) closeIcon.setVisibility(VISIBLE);
        else closeIcon.setVisibility(GONE);
    }

    /******************************************** Override Method ****************************************************/
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Clicks on the title text also arrive here but match neither id, so they do nothing.
        if(viewId == R.id.iv_back){
            if(eventListener != null) {
                eventListener.onLoginResult(LoginCode.getCodeZero(), "点击返回", null);
            }
        }else if(viewId == R.id.iv_close){
            if(eventListener != null) {
                eventListener.onLoginResult(LoginCode.getCodeOne(), "点击关闭", null);
            }
        }
    }

    /**
     * Nothing is reported until this is called; clicks before that are dropped.
     */
    public void setEventListener(LoginResultCallback eventListener) {
        this.eventListener = eventListener;
    }

    /********************************************* Get Set **********************************************************/
    public void setBackIconVisibility(boolean visibility){
        // GONE is used rather than INVISIBLE, so a hidden icon gives up its space in the bar.
        if(visibility){
            backIcon.setVisibility(VISIBLE);
        }else{
            backIcon.setVisibility(GONE);
        }
    }

    public void setCloseIconVisibility(boolean visibility){
        if(visibility){
            closeIcon.setVisibility(VISIBLE);
        }else{
            closeIcon.setVisibility(GONE);
        }
    }

    public void setTitleTextVisibility(boolean visibility){
        if(visibility){
            titleText.setVisibility(VISIBLE);
        }else{
            titleText.setVisibility(GONE);
        }
    }
}
