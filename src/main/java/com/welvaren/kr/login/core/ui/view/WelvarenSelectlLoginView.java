/*
 * Shows the login method picker. initViews inflates the layout into this view and registers the
 * view itself as click listener for four buttons, so the base class routes clicks into
 * handleClick. The Apple button is hidden when CustomConfig disables it. For channel code NetFun
 * the guest button replaces the ssjj button, so exactly one of the two is visible. handleClick
 * maps each button to its LoginCode and reports it to eventListener with null params.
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

public class WelvarenSelectlLoginView extends WelvarenBaseLoginView {
    private Button googleButton;
    private Button iosButton;
    private Button ssjjButton;
    private Button guestButton;

    public WelvarenSelectlLoginView(@NonNull Context context) {
        super(context);
    }

    public WelvarenSelectlLoginView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }


    //初始话控件
    @Override
    protected void initViews() {
        // Inflating with this as root attaches the layout directly to this view, so the
        // findViewById calls below search inside it.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_view_select_login, this);
        titleBar = view.findViewById(R.id.title_bar);
        googleButton = view.findViewById(R.id.bt_google_login);
        iosButton = view.findViewById(R.id.bt_ios_login);
        ssjjButton = view.findViewById(R.id.bt_ssjj_login);
       guestButton = view.findViewById(R.id.bt_guest_login);
        googleButton.setOnClickListener(this);
        iosButton.setOnClickListener(this);
        ssjjButton.setOnClickListener(this);
        guestButton.setOnClickListener(this);
        
        if (!CustomConfig.getInstance().isAppleEnabled()) {
            iosButton.setVisibility(GONE);
        }
        
        // The channel is compared as a fixed string; any other or null channel code shows the ssjj
        // button.
        if ("NetFun".equals(SdkSession.getInstance().getChannelCode())) {
            ssjjButton.setVisibility(View.GONE);
            guestButton.setVisibility(View.VISIBLE);
        } else {
            ssjjButton.setVisibility(View.VISIBLE);
            guestButton.setVisibility(View.GONE);
        }

    }

    @Override
    protected void handleClick(int id) {
        // Does nothing when no eventListener is set; ids other than the four buttons are ignored.
        if (id == R.id.bt_google_login) {
            if (eventListener != null) {
                eventListener.onLoginResult(LoginCode.getCode100(), "登录谷歌账号", null);
            }
        } else if (id == R.id.bt_ios_login) {
            if (eventListener != null) {
                eventListener.onLoginResult(LoginCode.getCode102(), "登录苹果账号", null);
            }
        } else if (id == R.id.bt_ssjj_login) {
            if (eventListener != null) {
                eventListener.onLoginResult(LoginCode.getCode101(), "登录Acme账号", null);
            }
        } else if (id == R.id.bt_guest_login) {
            if (eventListener != null) {
                eventListener.onLoginResult(LoginCode.getCode103(), "切换游客账号", null);
            }
        }
    }
}
