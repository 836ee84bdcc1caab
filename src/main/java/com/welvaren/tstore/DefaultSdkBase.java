/*
 * Concrete, empty subclass of SdkBase that adds no members.
 */
package com.welvaren.tstore;

public class DefaultSdkBase extends SdkBase
{
}
