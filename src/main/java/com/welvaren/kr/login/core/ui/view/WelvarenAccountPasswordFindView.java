/*
 * Lets the user enter an account ID to recover its password, and shows a result text supplied from
 * outside through setAccountPasswordText. This view overrides onClick itself, so clicks never
 * reach the empty handleClick. Its dispatch sends zero for cancel, one for close, 307 with the
 * entered user name for password recovery, and 402 for support. Every branch does nothing while no
 * event listener is set.
 */
package com.welvaren.kr.login.core.ui.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvaren.tstore.R;
import com.welvaren.kr.login.account.LoginCode;
import com.welvaren.kr.login.params.ParamStore;

/**
 * @Description 账号密码找回界面
 */
public class WelvarenAccountPasswordFindView extends WelvarenBaseLoginView {
    /**
     * 账号ID输入框
     */
    private EditText accountIdInput;
    /**
     * 找回密码文本
     */
    private TextView findPasswordText;
    /**
     * 关闭图标
     */
    private ImageView closeIcon;

    /**
     * 寻找客服
     */
    private TextView customerServiceText;
    /**
     * 账号密码文本
     */
    private TextView accountPasswordText;
    /**
     * 取消文本
     */
    private TextView cancelText;


    public WelvarenAccountPasswordFindView(@NonNull Context context) {
        super(context);
    }

    public WelvarenAccountPasswordFindView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initViews() {
        // No title bar is looked up, so titleBar stays null unless it is set from outside.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_view_find_account_password, this);

        accountIdInput = view.findViewById(R.id.et_account_id);
        accountPasswordText = view.findViewById(R.id.tv_account_password);
        findPasswordText = view.findViewById(R.id.tv_find_password);
        customerServiceText = view.findViewById(R.id.tv_customer_service);
        closeIcon = view.findViewById(R.id.iv_find_close);
        cancelText  = view.findViewById(R.id.tv_cancel);

        findPasswordText.setOnClickListener(this);
        customerServiceText.setOnClickListener(this);
        closeIcon.setOnClickListener(this);
        cancelText.setOnClickListener(this);

        // Stops the soft keyboard from switching to fullscreen editing, so the layout stays
        // visible while the user types.
        accountIdInput.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
    }

    /**
     * Never reached from clicks, because onClick below is overridden without calling it.
     */
    @Override
    protected void handleClick(int viewId) {
    }

    /**
     * 账号密码文本展示
     */
    public void setAccountPasswordText(String text){
        accountPasswordText.setText(text);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if(viewId == R.id.iv_find_close) {
            if (eventListener != null)
                eventListener.onLoginResult(LoginCode.getCodeOne(), "点击关闭", null);
        }else if(viewId == R.id.tv_cancel) {
            if(eventListener != null)
                eventListener.onLoginResult(LoginCode.getCodeZero(), "点击返回", null);
        }
        else if(viewId == R.id.tv_find_password){
            if(eventListener != null) {
                ParamStore params = new ParamStore();
                // 用户名
                params.putString("userName", accountIdInput.getText().toString());
                eventListener.onLoginResult(LoginCode.getCode307(), "找回账号密码", params);
            }
        }else if(viewId == R.id.tv_customer_service) {
            if (eventListener != null)
                eventListener.onLoginResult(LoginCode.getCode402(), "寻找客服", null);
        }
    }
}
