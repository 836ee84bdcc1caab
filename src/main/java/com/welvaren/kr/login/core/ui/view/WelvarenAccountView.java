/*
 * Shows the account page with a channel-specific logo and buttons that lead to binding or
 * switching. Each button click is forwarded to the event listener as its own LoginCode with no
 * params. The title bar found in the layout is wired to the same listener once setEventListener
 * runs.
 */
package com.welvaren.kr.login.core.ui.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.welvaren.tstore.R;
import com.welvaren.tstore.SdkSession;
import com.welvaren.kr.login.account.LoginCode;

/**
 * @Description 账号信息页面
 */
public class WelvarenAccountView extends WelvarenBaseLoginView {
    /**
     * 标志图标
     */
    private ImageView logoImage;
    /**
     * 绑定按钮
     */
    private Button bindButton;
    /**
     * 切换按钮
     */
    private Button switchButton;

    public WelvarenAccountView(@NonNull Context context) {
        super(context);
    }

    public WelvarenAccountView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initViews() {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_view_account, this);

        titleBar = view.findViewById(R.id.title_bar);
        logoImage = view.findViewById(R.id.iv_logo);
        bindButton = view.findViewById(R.id.bt_bind);
        switchButton = view.findViewById(R.id.bt_switch);
        bindButton.setOnClickListener(this);
        switchButton.setOnClickListener(this);


        // 根据渠道显示不同的Logo
        if("NetFun".equals(SdkSession.getInstance().getChannelCode())) {
            logoImage.setImageResource(R.mipmap.ic_logo_netfun);
        }else{
            logoImage.setImageResource(R.mipmap.ic_logo);
        }
    }

    @Override
    protected void handleClick(int viewId) {
        if(viewId == R.id.bt_bind){
            // Code 301 is sent for binding and 302 for switching. Which screen opens next is
            // decided by the listener.
            if(eventListener != null) {
                eventListener.onLoginResult(LoginCode.getCode301(), "账号绑定", null);
            }
        }else if(viewId == R.id.bt_switch){
            if(eventListener != null) {
                eventListener.onLoginResult(LoginCode.getCode302(), "账号切换", null);
            }
        }
    }
}
