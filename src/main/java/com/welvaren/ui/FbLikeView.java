/*
 * Shows a URL in a web view inside a centered dialog with a close button. createContentView
 * inflates the layout and keeps references to the close button and web view, createLayoutParams
 * sizes the dialog by orientation, and a click on the close button hides the dialog.
 */
package com.welvaren.ui;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.welvaren.tstore.R;
import com.welvaren.tstore.ScreenMetrics;
import com.welvaren.util.OrientationUtils;
import com.welvaren.util.widget.BaseDialog;
import com.welvaren.util.widget.KrWebView;

// like调整大小为420*500
public class FbLikeView extends BaseDialog implements View.OnClickListener {

	private Activity activity;

	private ImageView closeButton;

	private KrWebView webView;

	public FbLikeView(Activity context, String url) {
		super(context);
		this.activity = context;

		// The URL loads only if createContentView has already found the web view by this point;
		// otherwise nothing is loaded.
		if (webView != null) {
			webView.loadUrl(url);
		}
	}

	private void onCloseClicked() {
		hide();
	}

	@Override
	protected View createContentView(Context context) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.layout_fb_web_like_view, null);
		closeButton = (ImageView) view.findViewById(R.id.iv_fb_like_close);
		closeButton.setOnClickListener(this);

		webView = (KrWebView) view.findViewById(R.id.wv_fb_like_frame);
		return view;
	}

	@Override
	protected FrameLayout.LayoutParams createLayoutParams() {
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		// Landscape gets 490 by 309 dp, portrait 420 by 500 dp, each converted to pixels with
		// ScreenMetrics.dpToPx.
		if (OrientationUtils.isLandscape(activity)) {
			lp.width = ScreenMetrics.dpToPx(490);
			lp.height = ScreenMetrics.dpToPx(309);
		} else {
			lp.width = ScreenMetrics.dpToPx(420);
			lp.height = ScreenMetrics.dpToPx(500);
		}
		lp.gravity = Gravity.CENTER;
		return lp;
	}

	@Override
	protected void onDismissed() {
		super.onDismissed();
	}

	@Override
	public void onClick(View v) {
		// Matched by identity, so only the inflated close button hides the dialog.
		if (v == closeButton) {
			onCloseClicked();
		}
	}
}
