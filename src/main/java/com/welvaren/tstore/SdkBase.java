/*
 * Abstract base type with no members; DefaultSdkBase extends it unchanged.
 */
package com.welvaren.tstore;

public abstract class SdkBase
{	
}
