/*
 * Shows the full terms text with two tabs, user terms and privacy statement, inside a scroll view.
 * initViews wires the close button and both tabs to this view's click handling and picks the logo
 * by channel code. handleClick reports close to eventListener, and a tab tap calls showUserTerms
 * or showPrivacyStatement, which restyle both tabs and replace the text. initViews calls neither
 * of these, so a caller picks the first tab shown.
 */
package com.welvaren.kr.login.core.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welvaren.tstore.R;
import com.welvaren.tstore.SdkSession;
import com.welvaren.kr.login.account.LoginCode;

public class WelvarenTermsDetailView extends WelvarenBaseLoginView {
    private ImageView logoImage;
    private ImageView closeImage;
    private ScrollView contentScroll;
    private TextView userTermsTab;
    private TextView privacyTab;
    private TextView contentText;

    public WelvarenTermsDetailView(@NonNull Context context) {
        super(context);
    }

    public WelvarenTermsDetailView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }


    //初始话控件
    @Override
    protected void initViews() {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_view_terms_detail, this);
        logoImage = view.findViewById(R.id.iv_logo);
        closeImage = view.findViewById(R.id.iv_close);
        contentScroll = view.findViewById(R.id.sv_content);
        userTermsTab = view.findViewById(R.id.tv_title_user_terms);
        privacyTab = view.findViewById(R.id.tv_title_privacy_statement);
        contentText = view.findViewById(R.id.tv_terms_content);

        closeImage.setOnClickListener(this);
        userTermsTab.setOnClickListener(this);
        privacyTab.setOnClickListener(this);

        // Channel code NetFun gets its own logo; every other code, including null, gets the
        // default one.
        if ("NetFun".equals(SdkSession.getInstance().getChannelCode())) {
            logoImage.setImageResource(R.mipmap.ic_logo_netfun);
        } else {
            logoImage.setImageResource(R.mipmap.ic_logo);
        }
    }


    @Override
    protected void handleClick(int id) {
        // Close is reported as CodeOne with null params and has no effect when no listener is set.
        if (id == R.id.iv_close) {
            if (eventListener != null) {
                eventListener.onLoginResult(LoginCode.getCodeOne(), "点击关闭", null);
            }
        } else if (id == R.id.tv_title_user_terms) {
            showUserTerms();
        } else if (id == R.id.tv_title_privacy_statement) {
            showPrivacyStatement();
        }
    }

    /**
     * Resets the scroll to the top so the new text starts at its beginning. It marks the left tab
     * selected and the right one unselected with matching text colors, and joins two string
     * resources into one text.
     */
    public void showUserTerms() {
        contentScroll.scrollTo(0, 0);
        userTermsTab.setBackground(context.getResources().getDrawable(R.drawable.shape_title_left_selected));
        userTermsTab.setTextColor(Color.parseColor("#FF414141"));
        privacyTab.setBackground(context.getResources().getDrawable(R.drawable.shape_title_right_unselected));
        privacyTab.setTextColor(Color.parseColor("#FF7E7E7E"));
        contentText.setText(context.getString(R.string.tv_user_terms_part_one)
                + context.getString(R.string.tv_user_terms_part_two));
    }

    /**
     * Mirror of showUserTerms: the right tab is selected and the content becomes the single
     * privacy statement resource.
     */
    public void showPrivacyStatement() {
        contentScroll.scrollTo(0, 0);
        userTermsTab.setBackground(context.getResources().getDrawable(R.drawable.shape_title_left_unselected));
        userTermsTab.setTextColor(Color.parseColor("#FF7E7E7E"));
        privacyTab.setBackground(context.getResources().getDrawable(R.drawable.shape_title_right_selected));
        privacyTab.setTextColor(Color.parseColor("#FF414141"));
        contentText.setText(context.getString(R.string.tv_privacy_statement));
    }
}
