/*
 * Shows the account-recovery menu, with entries for recovering the account ID, recovering the
 * password, contacting support and closing. handleClick maps each entry's view id to its own
 * LoginCode and forwards it to the event listener. Every branch checks for a listener first, so
 * clicks made before setEventListener do nothing. The ID, password and support entries send a new,
 * empty ParamStore, while close sends null.
 */
package com.welvaren.kr.login.core.ui.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvaren.tstore.R;
import com.welvaren.kr.login.account.LoginCode;
import com.welvaren.kr.login.params.ParamStore;

/**
 * @Description 账号找回界面
 */
public class WelvarenAccountFindView extends WelvarenBaseLoginView {
    /**
     * 找回账号ID
     */
    private TextView accountIdText;
    /**
     * 找回密码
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

    public WelvarenAccountFindView(@NonNull Context context) {
        super(context);
    }

    public WelvarenAccountFindView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initViews() {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_view_find_account, this);
        // Keeping the title bar reference lets setEventListener wire its back and close icons to
        // the same listener.
        titleBar = view.findViewById(R.id.title_bar);

        accountIdText = view.findViewById(R.id.tv_find_account_id);
        findPasswordText = view.findViewById(R.id.tv_find_password);
        customerServiceText = view.findViewById(R.id.tv_customer_service);
        // This close icon belongs to this layout and is separate from the title bar's close icon.
        // It sends code 308 instead of the title bar's close code.
        closeIcon = view.findViewById(R.id.iv_find_close);

        accountIdText.setOnClickListener(this);
        findPasswordText.setOnClickListener(this);
        customerServiceText.setOnClickListener(this);
        closeIcon.setOnClickListener(this);
    }

    @Override
    protected void handleClick(int viewId) {
        if(viewId == R.id.iv_find_close){
            if(eventListener != null)
                // 关闭找回账号界面
                eventListener.onLoginResult(LoginCode.getCode308(), "关闭找回账号界面", null);
        }else if(viewId == R.id.tv_find_account_id){
            if(eventListener != null) {
                // Unlike the close branch, this passes an empty ParamStore instead of null, so a
                // listener reading params for this code gets a non-null object.
                ParamStore params = new ParamStore();
                // 找回账号ID
                eventListener.onLoginResult(LoginCode.getCode306(), "找回账号ID", params);
            }
        }else if(viewId == R.id.tv_find_password){
            if(eventListener != null) {
                ParamStore params = new ParamStore();
                // 找回账号密码
                eventListener.onLoginResult(LoginCode.getCode307(), "找回账号密码", params);
            }
        }else if(viewId == R.id.tv_customer_service){
            if(eventListener != null) {
                ParamStore params = new ParamStore();
                // 寻找客服
                eventListener.onLoginResult(LoginCode.getCode402(), "寻找客服", params);
            }
        }

    }
}
