/*
 * Writes SDK messages to Android logcat, mostly under tag "ssjjkr" with an "ssjjkr: " prefix.
 * Info, debug and the tagged variants print only while debug is enabled in code or a debug.txt
 * marker exists in the Sdk folder of external storage; logError always prints. The marker is
 * checked only in setArea, so before that call only enableDebug turns output on.
 */
package com.welvaren.tstore;

import android.os.Environment;
import android.util.Log;

import com.welvaren.open.Area;

import java.io.File;

public class SdkLog
{
	private static boolean debugEnabled = false;
	
	private static String logFilePath;
	private static Area area = null;
	
	private static boolean debugFileExists = false;

	public static Area getArea()
	{
		return area;
	}

	public static void setArea(Area area)
	{
		SdkLog.area = area;
		// Also records the kr_log.txt path in the storage root; that file is deleted here when the
		// marker is present.
		debugFileExists = checkDebugFileAndSetPath();
		if (debugFileExists)
		{
			File logFile = new File(logFilePath);
			if (logFile.exists())
			{
				logFile.delete();
			}
		}
	}
	
	public static void logInfo(String message)
	{
		if (debugEnabled || debugFileExists)
		{
			Log.i("ssjjkr", "ssjjkr: " + message);
		}
	}

    public static void logDebug(String tag, String message)
    {
        // tag is ignored; output uses the fixed tag, like logInfo.
        if (debugEnabled || debugFileExists)
        {
            Log.i("ssjjkr", "ssjjkr: " + message);
        }
    }
		
	public static void enableDebug()
	{
		debugEnabled = true;
	}
	
	public static void logError(String error)
	{
		Log.e("ssjjkr", "ssjjkr: " + error);
	}
	
	public static void logInfoWithTag(String tag,String message)
	{
		if (debugEnabled || debugFileExists)
		{
			Log.i(tag,"ssjjkr: " + message);
		}
	}
	
	public static void disableDebug()
	{
		debugEnabled = false;
	}
	
	public static void logErrorWithTag(String tag,String error)
	{
		if (debugEnabled || debugFileExists)
		{
			Log.e(tag,"ssjjkr: " + error);
		}
	}
	
	public static boolean isDebugEnabled()
	{
		return debugEnabled;
	}
	
	private static boolean checkDebugFileAndSetPath()
	{
		String channel = "Sdk";

		String debugFilePath = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/"
				+ channel
				+ "/"
				;

		logFilePath = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ File.separator
				+ "kr_log.txt";
		
		File debugFile = new File(debugFilePath,"debug.txt");

		return debugFile.exists();
	}
}
