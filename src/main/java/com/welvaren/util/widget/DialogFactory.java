/*
 * Builds a title-less, fullscreen Dialog with a transparent background, whose back press goes to
 * an optional listener.
 */
package com.welvaren.util.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class DialogFactory {

	interface DialogBackListener {

		void onBack();

	}

	public static Dialog create(Context context,
			final DialogBackListener backListener) {

		Dialog dialog = new Dialog(context, 0) {
			public void onBackPressed() {
				// With a listener, the default back handling is skipped entirely and the listener
				// decides.
				if (backListener == null) {
					super.onBackPressed();
				} else {
					backListener.onBack();
				}
			}
		};

		Window window = dialog.getWindow();

		// Window features must be requested before content is set, which happens here before the
		// caller calls setContentView.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		WindowManager.LayoutParams lp = window.getAttributes();
		// FILL_PARENT has the same value as MATCH_PARENT.
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		lp.height = WindowManager.LayoutParams.FILL_PARENT;
		lp.gravity = Gravity.CENTER;
		lp.horizontalMargin = 0;
		lp.verticalMargin = 0;
		lp.horizontalWeight = 0;
		lp.verticalWeight = 0;

		lp.alpha = 1;
		window.setAttributes(lp);

		// A null window background and a transparent decor view remove the default frame, so only
		// the content is drawn.
		window.setBackgroundDrawable(null);
		dialog.onWindowAttributesChanged(lp);
		// A touch outside cancels and dismisses the dialog without passing through the back
		// listener.
		dialog.setCanceledOnTouchOutside(true);

		View decorView = window.getDecorView();
		decorView.setBackgroundColor(Color.TRANSPARENT);
		decorView.setPadding(0, 0, 0, 0);

		return dialog;
	}

}
