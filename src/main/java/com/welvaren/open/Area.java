/*
 * Service regions; KOREA is the only one defined.
 */
package com.welvaren.open;

/**
 * 大区
 * 
 */
public enum Area {
    KOREA;
}
