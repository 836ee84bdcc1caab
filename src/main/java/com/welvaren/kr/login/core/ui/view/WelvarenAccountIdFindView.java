/*
 * Shows recovered account IDs and offers actions to recover again, contact support, go back or
 * close. Clicks pass through the base onClick into handleClick, which forwards a LoginCode to the
 * event listener. Cancel and close reuse the zero and one codes that the title bar sends for back
 * and close. Outside code calls showAccountIds to fill the displayed list.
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

import java.util.List;

/**
 * @Description 账号ID找回界面
 */
public class WelvarenAccountIdFindView extends WelvarenBaseLoginView {
    /**
     * 账户ID文本
     */
    private TextView accountIdText;
    /**
     * 找回账号ID文本
     */
    private TextView findIdText;
    /**
     * 取消文本
     */
    private TextView cancelText;
    /**
     * 关闭图标
     */
    private ImageView closeIcon;
    /**
     * 寻找客服
     */
    private TextView customerServiceText;

    public WelvarenAccountIdFindView(@NonNull Context context) {
        super(context);
    }

    public WelvarenAccountIdFindView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initViews() {
        // No title bar is looked up here, so titleBar stays null unless setTitleBar is called.
        // Until then, setEventListener wires no title bar.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_view_find_account_id, this);

        accountIdText = view.findViewById(R.id.tv_account_id);
        findIdText = view.findViewById(R.id.tv_find_id);
        customerServiceText = view.findViewById(R.id.tv_customer_service);
        closeIcon = view.findViewById(R.id.iv_find_close);
        cancelText = view.findViewById(R.id.tv_cancel);

        // accountIdText gets no click listener; it only displays the IDs.
        findIdText.setOnClickListener(this);
        customerServiceText.setOnClickListener(this);
        closeIcon.setOnClickListener(this);
        cancelText.setOnClickListener(this);
    }

    @Override
    protected void handleClick(int viewId) {
        if(viewId == R.id.iv_find_close) {
            if (eventListener != null)
                eventListener.onLoginResult(LoginCode.getCodeOne(), "点击关闭", null);
        }else if(viewId == R.id.tv_cancel){
            if(eventListener != null)
                eventListener.onLoginResult(LoginCode.getCodeZero(), "点击返回", null);
        }
        else if(viewId == R.id.tv_find_id){
            if(eventListener != null) {
                // 找回账号ID
                ParamStore params = new ParamStore();
                eventListener.onLoginResult(LoginCode.getCode306(), "找回账号ID", params);
            }
        }else if(viewId == R.id.tv_customer_service)
            if(eventListener != null)
                eventListener.onLoginResult(LoginCode.getCode402(), "寻找客服", null);
    }

    /**
     * 显示账号ID, 每行一个
     * @param accountIds 账号ID
     */
    public void showAccountIds(List<String> accountIds){
        // Each ID is followed by a newline, so ["A","B"] gives "A\nB\n" with a trailing newline.
        // An empty list clears the text, and a null list throws NullPointerException.
        // accountIdText is set by initViews during construction.
        StringBuilder ids = new StringBuilder();
        for(int i=0; i<accountIds.size(); i++){
            ids.append(accountIds.get(i)).append("\n");
        }
        accountIdText.setText(ids.toString());
    }
}
