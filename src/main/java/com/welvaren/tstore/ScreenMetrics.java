package com.welvaren.tstore;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenMetrics
{
	private static final String logTag = ScreenMetrics.class.getSimpleName();
	
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	public static int densityDpi = 1;
	public static float density = 1.0f;
		
	private static Context appContext = null;
	
	/**
	 * Adds 0.5 before truncating, which rounds to the nearest pixel for non-negative input. For
	 * example, 11dp at density 1.5 gives 16.5 + 0.5 = 17.
	 */
	public static int dpToPx(float dp)
	{
		float fpx = (dp * density) + 0.5f;
		return (int) fpx;
	}
	
	/**
	 * A null context only clears appContext and keeps the earlier values. Before the first
	 * non-null call, density is 1.0 (the scale at DENSITY_DEFAULT), and dpToPx multiplies by that.
	 */
	public static void initScreenMetrics(Context context)
	{
		appContext = context;
		if (context != null)
		{
			DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics(); 
	        screenWidth = displayMetrics.widthPixels;   
	        screenHeight= displayMetrics.heightPixels;
	        densityDpi = displayMetrics.densityDpi;
	        density = displayMetrics.density;
	        SdkLog.logDebug(logTag, "sreenWidth = " + screenWidth + ", sreenHeight = " + screenHeight + ", densityDpi = " + densityDpi + ", density = " + density);
		}
	}
}
