/*
 * Loads native library packjni when the class initializes and declares its pack method.
 */
package com.welvaren.tstore;

/**
 * 打包相关
 */
public class PackJNI {
    
	static {
        // 引用JNI so库
		System.loadLibrary("packjni");
	}

    protected native int pack(String source, String target, String patch);
	
}
