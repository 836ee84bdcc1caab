/*
 * Shows the terms consent screen before login. setupTermsLinks turns two fixed character ranges of
 * the localized terms string into tappable spans. Each span reports code401 to eventListener with
 * a ParamStore whose "term" value tells which document was tapped. The close icon reports CodeOne
 * and the confirm button reports CodeThree, both through the base class click dispatch into
 * handleClick. initViews must finish finding the views before setupTermsLinks runs, since it
 * writes into termsText.
 */
package com.welvaren.kr.login.core.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvaren.tstore.R;
import com.welvaren.tstore.SdkSession;
import com.welvaren.kr.login.account.ActionCode;
import com.welvaren.kr.login.account.LoginCode;
import com.welvaren.kr.login.params.ParamStore;
import com.welvaren.util.ClickDebouncer;

public class WelvarenTermsView extends WelvarenBaseLoginView {
    private ImageView logoImage;
    private ImageView closeImage;
    private TextView termsText;
    private Button confirmButton;

    public WelvarenTermsView(@NonNull Context context) {
        super(context);
    }

    public WelvarenTermsView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 设置协议链接
     */
    private void setupTermsLinks() {
        // 获取协议文本
        String termsString = context.getString(R.string.tv_login_terms);

        // 创建可点击的SpannableString
        SpannableStringBuilder spannable = new SpannableStringBuilder(termsString);


        // 设置条款一可点击
        ClickableSpan privacyStatementSpan = new ClickableSpan() {
            // Each tap builds a fresh ParamStore with "term" set to ActionOne, so the listener can
            // tell this span from the second one, which sends ActionTwo under the same code401.
            @Override
            public void onClick(View widget) {
                if (eventListener != null) {
                    ParamStore store = new ParamStore();
                    store.putInt("term", ActionCode.getActionOne());
                    eventListener.onLoginResult(LoginCode.getCode401(), "条款一", store);
                }
            }

            // Keeps the base span style, then draws the link in a fixed color with no underline.
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#FF53A7E8"));
                ds.setUnderlineText(false);
            }
        };

        ClickableSpan userTermsSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (eventListener != null) {
                    ParamStore store = new ParamStore();
                    store.putInt("term", ActionCode.getActionTwo());
                    eventListener.onLoginResult(LoginCode.getCode401(), "条款二", store);
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#FF53A7E8"));
                ds.setUnderlineText(false);
            }
        };

        // 设置ClickableSpan
        spannable.setSpan(privacyStatementSpan, 0, 19, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The span ends are exclusive, so the first span covers characters 0 to 18 and the second
        // 21 to 34. These positions are fixed offsets into tv_login_terms, so every translation of
        // that string must be at least 35 characters long, or setSpan throws an
        // IndexOutOfBoundsException. Changing the text also moves which words become links.
        spannable.setSpan(userTermsSpan, 21, 35, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // 设置文本和可点击的SpannableString
        termsText.setText(spannable);

        // 设置MovementMethod，使点击事件生效
        termsText.setMovementMethod(LinkMovementMethod.getInstance());

        // 设置文本和可点击的SpannableString
        termsText.setText(spannable);

        // 隐藏点击时的背景
        termsText.setHighlightColor(Color.parseColor("#00000000"));
    }

    //初始话控件
    @Override
    protected void initViews() {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_view_terms, this);
        logoImage = view.findViewById(R.id.iv_logo);
        closeImage = view.findViewById(R.id.iv_close);
        termsText = view.findViewById(R.id.tv_terms);
        confirmButton = view.findViewById(R.id.bt_confirm);
        // The confirm button goes through ClickDebouncer.guardClicks with a 5000 ms window before
        // this view's own click listener is attached below.
        ClickDebouncer.guardClicks(confirmButton, 5000L);

        // Runs after termsText is found, since it sets the spannable text and movement method on
        // it.
        setupTermsLinks();

        closeImage.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        if ("NetFun".equals(SdkSession.getInstance().getChannelCode())) {
            logoImage.setImageResource(R.mipmap.ic_logo_netfun);
        } else {
            logoImage.setImageResource(R.mipmap.ic_logo);
        }
    }


    @Override
    protected void handleClick(int id) {
        // Does nothing when no eventListener is set; only close and confirm are dispatched here,
        // while span taps report through their own onClick.
        if (id == R.id.iv_close) {
            if (eventListener != null) {
                eventListener.onLoginResult(LoginCode.getCodeOne(), "点击关闭", null);
            }
        } else if (id == R.id.bt_confirm) {
            if (eventListener != null) {
                eventListener.onLoginResult(LoginCode.getCodeThree(), "点击确认", null);
            }
        }
    }
}
