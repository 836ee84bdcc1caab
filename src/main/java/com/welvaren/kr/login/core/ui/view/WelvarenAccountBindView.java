/*
 * Shows the account-binding screen. The layout is inflated into this view, the Apple button is
 * hidden when the custom config disables Apple accounts, and the hint is filled with a platform
 * name chosen from the session's channel code. handleClick turns each bind button click into its
 * own result code and sends it to the event listener with no params. Nothing is sent while no
 * listener is set.
 */
package com.welvaren.kr.login.core.ui.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welvaren.tstore.R;
import com.welvaren.tstore.SdkSession;
import com.welvaren.kr.custom.CustomConfig;
import com.welvaren.kr.login.account.LoginCode;

/**
 * @Description 账号绑定界面
 */
public class WelvarenAccountBindView extends WelvarenBaseLoginView {
    /**
     * Google绑定按钮
     */
    private Button googleBindButton;
    /**
     * IOS绑定按钮
     */
    private Button iosBindButton;
    /**
     * 提示信息
     */
    private TextView hintText;

    public WelvarenAccountBindView(@NonNull Context context) {
        super(context);
    }

    public WelvarenAccountBindView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initViews() {
        // Runs from the base constructor, which assigns context just before, so context is already
        // usable here.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_view_account_bind, this);
        // Keeping this reference lets setEventListener later pass the listener on to the bar's
        // back and close icons.
        titleBar = view.findViewById(R.id.title_bar);

        googleBindButton = view.findViewById(R.id.bt_google_bind);
        iosBindButton = view.findViewById(R.id.bt_ios_bind);
        hintText = view.findViewById(R.id.tv_hint);

        googleBindButton.setOnClickListener(this);
        iosBindButton.setOnClickListener(this);

        // 未启用苹果账号时隐藏苹果绑定按钮
        if(!CustomConfig.getInstance().isAppleEnabled()) iosBindButton.setVisibility(GONE);

        //提示具体的平台名称
        if("NetFun".equals(SdkSession.getInstance().getChannelCode())){
            // The hint string takes the platform name as its format argument. Any channel other
            // than NetFun, including a null code, takes the Sample branch.
            hintText.setText(String.format(context.getString(R.string.tv_account_bind_hint), "NetFun"));
        }else{
            hintText.setText(String.format(context.getString(R.string.tv_account_bind_hint), "Sample"));
        }
    }

    @Override
    protected void handleClick(int viewId) {
        if(viewId == R.id.bt_google_bind){
            if(eventListener != null) {
                eventListener.onLoginResult(LoginCode.getCode201(), "谷歌绑定", null);
            }
        }else if(viewId == R.id.bt_ios_bind){
            if(eventListener != null) {
                eventListener.onLoginResult(LoginCode.getCode202(), "苹果绑定", null);
            }
        }
    }
}
