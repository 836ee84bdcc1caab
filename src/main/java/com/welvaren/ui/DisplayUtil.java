/*
 * Caches screen size and density from DisplayMetrics in static fields and converts dp to pixels
 * with them.
 */
package com.welvaren.ui;

import android.content.Context;
import android.util.DisplayMetrics;

import com.welvaren.tstore.SdkLog;

public class DisplayUtil {
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	public static int densityDpi = 160;
	public static float density = 1.0f;
	private static Context context = null;
	
	public static int dpToPx(float dp){
		// Adds 0.5 then truncates to round: at density 2.0, 10.3 dp gives 21.1 and so 21 px.
		// Before init the default density 1.0 applies.
		return (int)(dp * density + 0.5f);
	}
	
	public static void init(Context context){
		DisplayUtil.context = context;
		// A null context leaves the defaults in place.
		if(context != null){
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			
			screenWidth = dm.widthPixels;
			screenHeight = dm.heightPixels;
			densityDpi = dm.densityDpi;
			density = dm.density;
			SdkLog.logInfo("sreenWidth = " + screenWidth + ", sreenHeight = " + screenHeight + ", densityDpi = " + densityDpi + ", density = " + density);
		}
	}
}
