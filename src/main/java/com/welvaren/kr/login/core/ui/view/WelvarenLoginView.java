/*
 * Shows the account-and-password login form, with links for changing the password, closing the
 * account, recovering the account, guest login and support. Link clicks are forwarded to the event
 * listener as fixed LoginCodes with null params. The login button first validates both inputs
 * locally, showing a toast and stopping on failure. Only after both checks pass does it send code
 * two with the account and password in a ParamStore.
 */
package com.welvaren.kr.login.core.ui.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welvaren.tstore.R;
import com.welvaren.kr.login.account.LoginCode;
import com.welvaren.kr.login.params.ParamStore;

/**
 * @Description 账号登录视图
 */
public class WelvarenLoginView extends WelvarenBaseLoginView {

    /**
     * 登录按钮
     */
    private Button loginButton;
    /**
     * 账号输入框
     */
    private EditText accountInput;
    /**
     * 密码输入框
     */
    private EditText passwordInput;

    /**
     * 修改密码
     */
    private TextView changePasswordText;
    /**
     * 注销账号
     */
    private TextView cancellationText;
    /**
     * 找回账号
     */
    private TextView findAccountText;
    /**
     * 游客登录
     */
    private TextView guestLoginText;
    /**
     * 寻找客服
     */
    private TextView customerServiceText;


    public WelvarenLoginView(@NonNull Context context) {
        super(context);
    }

    public WelvarenLoginView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected void initViews() {
        // Called from the base constructor before this class's constructor body runs; context has
        // already been set by the base.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_view_login, this);
        // 登录标题栏
        titleBar = view.findViewById(R.id.title_bar);
        // 各个条目
        accountInput = view.findViewById(R.id.et_account);
        passwordInput = view.findViewById(R.id.et_password);
        changePasswordText = view.findViewById(R.id.tv_change_password);
        customerServiceText = view.findViewById(R.id.tv_customer_service);
        cancellationText = view.findViewById(R.id.tv_cancellation);
        findAccountText = view.findViewById(R.id.tv_find_account);
        guestLoginText = view.findViewById(R.id.tv_guest_login);
        loginButton =  view.findViewById(R.id.bt_login);

        loginButton.setOnClickListener(this);
        changePasswordText.setOnClickListener(this);
        customerServiceText.setOnClickListener(this);
        cancellationText.setOnClickListener(this);
        findAccountText.setOnClickListener(this);
        guestLoginText.setOnClickListener(this);

        // Both inputs keep the soft keyboard out of fullscreen mode, so the form stays visible
        // while typing.
        accountInput.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
        passwordInput.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
    }

    /**
     * 处理点击事件
     */
    @Override
    protected void handleClick(int viewId){
        // Every link branch sends null params; only the login button builds a ParamStore.
        if(viewId == R.id.tv_change_password){
            if(eventListener != null) eventListener.onLoginResult(LoginCode.getCode303(), "修改密码", null);
        }else if(viewId == R.id.tv_customer_service){
            if(eventListener != null) eventListener.onLoginResult(LoginCode.getCode402(), "寻找客服", null);
        }else if(viewId == R.id.tv_cancellation){
            if(eventListener != null) eventListener.onLoginResult(LoginCode.getCode304(), "注销账号", null);
        }else if(viewId == R.id.tv_find_account) {
            if (eventListener != null)
                eventListener.onLoginResult(LoginCode.getCode305(), "找回账号", null);
        }else if(viewId == R.id.tv_guest_login) {
            // Guest login sends the same code as the guest button in WelvarenAccountSwitchView.
            if (eventListener != null)
                eventListener.onLoginResult(LoginCode.getCode103(), "游客登录", null);
        }else if(viewId == R.id.bt_login) {
            // Both checks run before the listener check, so the toasts appear even when no
            // listener is set. TextUtils.isEmpty only tests for length zero, so an account made of
            // a single space passes.
            if(TextUtils.isEmpty(accountInput.getText().toString()) || TextUtils.isEmpty(passwordInput.getText().toString())){
                // 账号或密码不能为空
                Toast.makeText(context, context.getResources().getString(R.string.tv_account_or_password_error), Toast.LENGTH_SHORT).show();
                return;
            }
            // The bounds are inclusive: 6 and 20 characters pass, while 5 or 21 fail. The account
            // has no length rule.
            if(passwordInput.getText().toString().length() < 6 || passwordInput.getText().toString().length() > 20){
                // 密码长度在6-20位之间
                Toast.makeText(context, context.getResources().getString(R.string.tv_password_hint), Toast.LENGTH_SHORT).show();
                return;
            }
            if (eventListener != null) {
                ParamStore params = new ParamStore();
                // The account is stored under accountId and the password under accountPassword,
                // both exactly as typed, with no trimming.
                params.putString("accountId", accountInput.getText().toString());
                params.putString("accountPassword", passwordInput.getText().toString());
                eventListener.onLoginResult(LoginCode.getCodeTwo(), "点击登录", params);
            }
        }
    }
}
