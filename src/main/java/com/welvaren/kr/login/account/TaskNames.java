/*
 * Fixed task-name strings passed as varargs to WelvarenLoginWrapper.loginTaskChainRun. The
 * code-201 path passes gpGameBindTask, then gpAccountBindTask.
 */
package com.welvaren.kr.login.account;

public class TaskNames {
	public static String gpAccountLoginTask(){
		return "GpAccountLoginTask";
	}
	public static String gpAccountBindTask(){
		return "GpAccountBindTask";
	}
	public static String gpGameLoginTask(){
		return "GpGameLoginTask";
	}
	public static String gpGameBindTask(){
		return "GpGameBindTask";
	}
	public static String gpGuestLoginTask(){
		return "GpGuestLoginTask";
	}
	public static String gpGuestWithDialogLoginTask(){
		return "GpGuestWithDialogLoginTask";
	}
}
