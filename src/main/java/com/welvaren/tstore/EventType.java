/*
 * Holds event name strings in public static fields that are not final, so any code can reassign
 * them.
 */
package com.welvaren.tstore;

public class EventType
{
	public static String installationEvent = "Installation";
	
	public static String registrationEvent = "Registration";
	
	public static String preserve1Event = "Preserve1";
	
	public static String preserve3Event = "Preserve3";
	
	public static String preserve7Event = "Preserve7";
	
	public static String purchaseEvent = "Purchase";
	
	public static String loginGameEvent = "Login Game";
}
