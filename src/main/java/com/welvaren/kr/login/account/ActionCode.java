/*
 * Action codes 1 and 2, returned as static getters.
 */
package com.welvaren.kr.login.account;

public class ActionCode {
	public static int getActionOne(){
		return 1;
	}
	public static int getActionTwo(){
		return 2;
	}
}
