/*
 * Shows the account-switch screen, with buttons for Google, Apple, the own Sample account and
 * guest, and reports the chosen target to the event listener as a LoginCode. Which buttons appear
 * is decided once in initViews. Apple is hidden when the custom config disables it. The channel
 * code chooses between the Sample and guest buttons, so exactly one of those two is visible.
 */
package com.welvaren.kr.login.core.ui.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.welvaren.tstore.R;
import com.welvaren.tstore.SdkSession;
import com.welvaren.kr.custom.CustomConfig;
import com.welvaren.kr.login.account.LoginCode;

/**
 * @Description 账号切换界面
 */
public class WelvarenAccountSwitchView extends WelvarenBaseLoginView {

    /**
     * Google切换按钮
     */
    private Button googleSwitchButton;
    /**
     * IOS切换按钮
     */
    private Button iosSwitchButton;
    /**
     * 自有账号切换按钮
     */
    private Button ssjjSwitchButton;
    /**
     * 游客切换按钮
     */
    private Button guestSwitchButton;

    public WelvarenAccountSwitchView(@NonNull Context context) {
        super(context);
    }

    public WelvarenAccountSwitchView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initViews() {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_view_account_switch, this);
        // Keeping titleBar lets setEventListener hand the listener to the bar's back and close
        // icons.
        titleBar = view.findViewById(R.id.title_bar);

        googleSwitchButton = view.findViewById(R.id.bt_google_switch);
        iosSwitchButton = view.findViewById(R.id.bt_ios_switch);
        ssjjSwitchButton = view.findViewById(R.id.bt_ssjj_switch);
        guestSwitchButton = view.findViewById(R.id.bt_guest_switch);

        googleSwitchButton.setOnClickListener(this);
        iosSwitchButton.setOnClickListener(this);
        ssjjSwitchButton.setOnClickListener(this);
        guestSwitchButton.setOnClickListener(this);

        // 未启用苹果账号时隐藏苹果切换按钮
        if(!CustomConfig.getInstance().isAppleEnabled()) iosSwitchButton.setVisibility(GONE);

        //如果是NetFun平台, 隐藏自有账号按钮, 显示游客按钮
        if("NetFun".equals(SdkSession.getInstance().getChannelCode())){
            // Each branch sets both visibilities explicitly, so the result does not depend on the
            // layout's defaults. A null channel code takes the else branch.
            ssjjSwitchButton.setVisibility(GONE);
            guestSwitchButton.setVisibility(VISIBLE);
        }else{
            ssjjSwitchButton.setVisibility(VISIBLE);
            guestSwitchButton.setVisibility(GONE);
        }
    }

    @Override
    protected void handleClick(int viewId) {
        // Each button maps to its own code with a null payload. The guest switch sends the same
        // code as guest login in WelvarenLoginView.
        if(viewId == R.id.bt_google_switch){
            if(eventListener != null) {
                eventListener.onLoginResult(LoginCode.getCode100(), "切换谷歌账号", null);
            }
        }else if(viewId == R.id.bt_ios_switch){
            if(eventListener != null) {
                eventListener.onLoginResult(LoginCode.getCode102(), "切换苹果账号", null);
            }
        }else if(viewId == R.id.bt_ssjj_switch){
            // Code 101 stands for the own Sample account and is distinct from the guest code 103.
            if(eventListener != null) {
                eventListener.onLoginResult(LoginCode.getCode101(), "切换Sample账号", null);
            }
        }else if(viewId == R.id.bt_guest_switch){
            if(eventListener != null) {
                eventListener.onLoginResult(LoginCode.getCode103(), "切换游客账号", null);
            }
        }
    }
}
