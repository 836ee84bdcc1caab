/*
 * Keeps string parameters in an Android Bundle plus a parallel key list that records insertion
 * order, so values can be read by key or by position. Each method that changes content updates
 * both structures together. Adding a key that is already present replaces its value but keeps its
 * first position.
 */
package com.welvaren.open.entry;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WelvarenParameters {

    private Bundle mParameters;
    
    private List<String> mKeys;

    public WelvarenParameters() {
        mParameters = new Bundle();
        mKeys = new ArrayList<String>();
    }

    public void add(String key, String value) {
        
    	// An existing key only has its value replaced, so the key list never holds duplicates and
    	// the order reflects first insertion.
    	if(mKeys.contains(key)){
    		mParameters.putString(key, value);
    	}else{
    		mKeys.add(key);
        	mParameters.putString(key, value);
    	}
    	
    }
    
    /**
     * Copies by index. Passing this same instance changes nothing, because every re-added key
     * already exists and size stays fixed.
     */
    public void addAll(WelvarenParameters params){
    	for(int i=0;i<params.size();++i){
    		add(params.getKey(i), params.getValue(i));
    	}
    }
    
    public void clear(){
    	mKeys.clear();
    	mParameters.clear();
    }
    
    /**
     * Returns the live Bundle, not a copy. Changes made through it bypass the key list, so size
     * and index reads would no longer match.
     */
    public Bundle getAll(){
    	return mParameters;
    }

    public String getValue(String key) {
        return mParameters.getString(key);
    }

    /**
     * A bad index throws IndexOutOfBoundsException, unlike getKey, which returns an empty string.
     */
    public String getValue(int index){
    	String key = mKeys.get(index);
    	return mParameters.getString(key);
    }
    
    public int getLocation(String key){
    	int location = -1;
    	
    	if(mKeys.contains(key)){
    		location = mKeys.indexOf(key);
    	}
    	
    	return location;
    }
    
    public void remove(String key){
    	mKeys.remove(key);
    	mParameters.remove(key);
    }

	/**
	 * Looks up the key first so both structures drop the same entry; a bad index throws before
	 * anything is removed.
	 */
	public void remove(int index){
    	String key = mKeys.get(index);
    	mParameters.remove(key);
    	mKeys.remove(key);
    }
    
    public int size(){
    	return mKeys.size();
    }
    
    /**
     * Any index out of range, including a negative one, returns an empty string instead of
     * throwing.
     */
    public String getKey(int index){
    	String key = "";
    	
    	if(index>=0 && index<mKeys.size()){
    		key = mKeys.get(index);
    	}
    	
    	return key;
    }
    
    @Override
    public String toString(){
    	return mParameters.toString();
    	
    }

	/**
	 * Copies only non-null values into an unordered map. If any Bundle value is not a String, the
	 * cast throws and the method returns null rather than a partial map.
	 */
	public Map<String,String> toMap(){
        Map<String,String> _map = new HashMap<String,String>();
        try{
            for (String key : mParameters.keySet()) {
                String value = (String)mParameters.get(key);
                if (value != null) {
                    _map.put(key, value);
                }
            }
        }catch (Exception e) {
            _map = null;
        }
        return _map;
    }

}
