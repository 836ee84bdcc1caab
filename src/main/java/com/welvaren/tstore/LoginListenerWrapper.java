/*
 * Wraps a login dialog listener: each of the four callbacks logs one line, then forwards to the
 * wrapped listener if that is not null. On completion it first passes the bundle's "suid" value,
 * or an empty string when absent, to AdvWrapper.setUid.
 */
package com.welvaren.tstore;

import android.os.Bundle;

import com.welvaren.kr.adv.AdvWrapper;
import com.welvaren.open.WelvarenException;
import com.welvaren.open.callback.WelvarenDialogListener;

public class LoginListenerWrapper implements WelvarenDialogListener
{
	private WelvarenDialogListener listener;

	public LoginListenerWrapper(WelvarenDialogListener listener)
	{
		super();
		this.listener = listener;
	}

	@Override
	public void onCancel()
	{
		SdkLog.logInfo("Login cancel");
		if (listener != null)
		{
			listener.onCancel();
		}
	}

	@Override
	public void onComplete(Bundle values)
	{
		SdkLog.logInfo("Login complete");
		// values must be non-null, since getString runs before any check.
		AdvWrapper.setUid(values.getString("suid", ""));
		if (listener != null)
		{
			listener.onComplete(values);
		}
	}

	@Override
	public void onError(DialogError e)
	{
		SdkLog.logInfo("Login error");
		if (listener != null)
		{
			listener.onError(e);
		}
	}

	@Override
	public void onWelvarenException(WelvarenException e)
	{
		SdkLog.logInfo("Login Exception");
		if (listener != null)
		{
			listener.onWelvarenException(e);
		}
	}
}
