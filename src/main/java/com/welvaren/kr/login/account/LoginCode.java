/*
 * Login result codes returned by static getters, with each literal equal to its method name's
 * number. For example, 0xc9 is 201 and 0x12d is 301. WelvarenDialogManager treats 0 and 1 as
 * success, 201 as the Google Play bind chain and 202 as iOS login.
 */
package com.welvaren.kr.login.account;

public class LoginCode {
	public static int getCodeZero(){
		return 0x0;
	}
	public static int getCodeOne(){
		return 0x1;
	}
	public static int getCodeTwo(){
		return 0x2;
	}
	public static int getCodeThree(){
		return 0x3;
	}
	/**
	 * The 30x codes run from 0x12d to 0x134, that is 301 to 308.
	 */
	public static int getCode301(){
		return 0x12d;
	}
	public static int getCode302(){
		return 0x12e;
	}
	public static int getCode201(){
		return 0xc9;
	}
	
	public static int getCode202(){
		return 0xca;
	}

	public static int getCode401(){
		return 0x191;
	}

	public static int getCode303(){
		return 0x12f;
	}

	public static int getCode402(){
		return 0x192;
	}

	public static int getCode304(){
		return 0x130;
	}

	public static int getCode305(){
		return 0x131;
	}

	public static int getCode306(){
		return 0x132;
	}

	public static int getCode307(){
		return 0x133;
	}

	public static int getCode5(){
		return 5;
	}

	public static int getCode100(){
		return 100;
	}

	public static int getCode101(){
		return 101;
	}

	public static int getCode102(){
		return 102;
	}

	public static int getCode308(){
		return 0x134;
	}

	public static int getCode103(){
		return 103;
	}

}
