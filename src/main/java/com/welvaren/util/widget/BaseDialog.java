/*
 * Base for full-screen dialogs. The constructor builds a Dialog through DialogFactory, sends back
 * presses to onCancel and dismissal to onDismissed, and wraps the subclass's content in a frame.
 * createContentView and createLayoutParams are called from this constructor, so they run before
 * any subclass field initializers.
 */
package com.welvaren.util.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

public abstract class BaseDialog {
	protected Dialog dialog = null;

	public BaseDialog(Context context) {
		dialog = DialogFactory.create(context,new DialogFactory.DialogBackListener() {
			
			@Override
			public void onBack() {
				// onCancel is empty by default, so the back key does nothing unless a subclass
				// dismisses the dialog.
				onCancel();
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				onDismissed();
			}
		});
		
		FrameLayout mainFrame = new FrameLayout(context) {

			@Override
			public void onWindowFocusChanged(boolean hasFocus) {
				super.onWindowFocusChanged(hasFocus);
				// Match-parent size is applied again each time the frame gains focus, so the
				// window keeps filling the screen.
				if (hasFocus && dialog != null
						&& dialog.getWindow() != null) {
					WindowManager.LayoutParams lp = dialog.getWindow()
							.getAttributes();
					lp.width = WindowManager.LayoutParams.MATCH_PARENT;
					lp.height = WindowManager.LayoutParams.MATCH_PARENT;
					dialog.getWindow().setAttributes(lp);
				}
			}

		};

		View content = createContentView(context);
		// A null content view leaves an empty frame.
		if (content != null) {
			mainFrame.addView(content, createLayoutParams());
		}

		dialog.setContentView(mainFrame);
	}

	protected abstract android.widget.FrameLayout.LayoutParams createLayoutParams();

	protected abstract View createContentView(Context context);

	protected void onCancel() {

	}

	/**
	 * The dialog reference is dropped after dismissal, so show and hide do nothing afterwards;
	 * each instance can be shown only once.
	 */
	protected void onDismissed() {
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			dialog = null;
		}

	}

	public void show() {
		if (dialog != null) {
			dialog.show();
		}

	}

	/**
	 * Dismissing fires the dismiss listener and so onDismissed, which also ends this instance.
	 */
	public void hide() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
