/*
 * Holds overseas platform parameters in two insertion-ordered maps, one of strings and one of
 * objects. The copy constructor and clone both copy entries by reference into fresh maps, so
 * copies share the value objects but not the maps.
 */
package com.welvaren.open.entry;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class SsjjHaiWaiParam implements Serializable{
	
	/**
	 * 海外平台信息
	 */
	private static final long serialVersionUID = -8250064034030716366L;

	/**
	 * 存放(key,String) 
	 */
	private Map<String, String> mMapStr = new LinkedHashMap<String, String>();
	/**
	 * 存放(key,Object )
	 */
	private Map<String, Object> mMapObj = new LinkedHashMap<String, Object>();
	
	public SsjjHaiWaiParam() {
		super();
	}
	
	public SsjjHaiWaiParam(SsjjHaiWaiParam params) {
		super();
		
		if(params != null){
			this.mMapStr.putAll(params.mMapStr);
			this.mMapObj.putAll(params.mMapObj);
		}
		
	}
	
	public void clear(){
		mMapObj.clear();
		mMapStr.clear();
	}
	
	@Override
	public SsjjHaiWaiParam clone(){
		SsjjHaiWaiParam cloneParams = new SsjjHaiWaiParam();
		
		cloneParams.mMapObj.putAll(mMapObj);
		cloneParams.mMapStr.putAll(mMapStr);
		
		return cloneParams;
	}
	
	public String get(String key){
		// A null or empty key returns null without touching the map, and only the string map is
		// read.
		if(!TextUtils.isEmpty(key)){
			return mMapStr.get(key);
		}
		
		return null;
	}
	
	public void put(String key,String value){
		// A null or empty key is ignored without error; a null value is stored as given.
		if(!TextUtils.isEmpty(key)){
			mMapStr.put(key, value);
		}
	}
}
