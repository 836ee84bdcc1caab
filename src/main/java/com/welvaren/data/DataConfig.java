/*
 * Names the kinds of device identifier the data classes handle; each constant carries the
 * lowercase key used as cache key and type tag.
 */
package com.welvaren.data;

public class DataConfig {
    public enum DidType {
        IMEI("imei"),
        GAID("gaid"),
        AFUID("afuid"),
        UK("uk"),
        ;

        String mValue;
        DidType(String value){
            this.mValue = value;
        }

        /**
         * Matches the text against each key ignoring case; null or unknown text yields UK.
         */
        public DidType obtain(String value){
            if(IMEI.value().equalsIgnoreCase(value)) return IMEI;
            if(GAID.value().equalsIgnoreCase(value)) return GAID;
            if(AFUID.value().equalsIgnoreCase(value)) return AFUID;
            return UK;
        }

        public String value(){
            return mValue;
        }
    }

}
