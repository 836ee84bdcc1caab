/*
 * Collects device identifiers from a fixed chain of sources and settles on one id that is kept
 * across runs. fetchDid rebuilds the GAID-then-AFUID source list, prepares each source, and
 * fetchFromSource walks the list one source at a time, with each callback starting the next. After
 * the last source answers, every source's value goes into the cache map. resolveDid then picks the
 * id from the stored copy, GAID, AFUID or the "0000" placeholder, and the caller's callback fires.
 * GaidSource answers on its own thread, so these later steps and the caller's callback run off the
 * calling thread, and getDid is filled only once that callback has arrived.
 */
package com.welvaren.data;

import android.content.Context;
import android.text.TextUtils;

import com.welvaren.data.source.AfuidSource;
import com.welvaren.data.source.DidSource;
import com.welvaren.data.source.GaidSource;
import com.welvaren.tstore.SdkLog;
import com.welvaren.open.Welvaren;
import com.welvaren.open.entry.SsjjHaiWaiParam;
import com.welvaren.util.CommonUtils;
import com.welvaren.util.crypto.DigestUtil;
import com.welvaren.util.crypto.EncodeUtil;
import com.welvaren.util.permission.PermissionHelper;
import com.welvaren.util.prefs.PrefsReader;
import com.welvaren.util.prefs.PrefsWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KrDataCenter {
    /**
     * List order is fetch order: index 0 is asked first, and the answer from the last index
     * triggers completion.
     */
    private List<DidSource> sources=new ArrayList<>();
    /**
     * Keyed by DidType value strings and filled only once the whole chain has finished, so getGaid
     * and getAfuid return null before that.
     */
    private Map<String,String> cache=new HashMap<>();
    /**
     * Cleared when a fetch starts and set once the chain finishes or starting a fetch throws.
     */
    private boolean loaded=false;
    /**
     * Id chosen by the latest completed fetch; null until the first one finishes.
     */
    private String did;

    public interface Callback {
        void onCallback(int errNo, String errMsg, SsjjHaiWaiParam data);
    }

    /**
     * The JVM creates the enum constant once, so every getInstance caller shares its single
     * KrDataCenter.
     */
    public static  enum Singleton{
        INSTANCE;
        private KrDataCenter singleton=new KrDataCenter();
        public KrDataCenter getSingleton(){
            return singleton;
        }
    }

    public static KrDataCenter getInstance() {
        return KrDataCenter.Singleton.INSTANCE.getSingleton();
    }

    private KrDataCenter() {
    }


    /**
     * Prefers the stored id, then GAID, then AFUID, and saves a newly found one so later runs
     * reuse it. For example, with nothing stored, an empty GAID and an AFUID of "ab12", "ab12" is
     * saved and returned. With both empty, "0000" is returned and not saved, so the next run
     * searches again.
     */
    private String resolveDid(Context ctx){

        String did=null;
        //1读取缓存 文件or sp
        did = loadCachedDid(ctx);
        if(isValidDid(did)){
            SdkLog.logInfoWithTag("KrData","使用缓存did："+did);
        }else{
            //2、获取gaid
             did=getGaid();
            if(isValidDid(did)){
                SdkLog.logInfoWithTag("KrData","使用Gaid作为did："+did);
                saveDid(ctx,did);
            }else{
                //3、获取afuid
                did=getAfuid();
                SdkLog.logInfoWithTag("KrData","使用afuid作为did："+did);
                if(TextUtils.isEmpty(did)){
                    did="0000";
                }else{
                    saveDid(ctx,did);
                }
            }
        }

        return did;
    }

    /**
     * Only GAID and AFUID are looked up; IMEI, UK and a null type give null.
     */
    private String getCachedDid(DataConfig.DidType type){
        String did=null;
        if (type!= null) {
            switch (type) {
                case IMEI:
                    break;
                case GAID:
                    did = cache.get(type.value());
                    break;
                case AFUID:
                    did = cache.get(type.value());
                    break;
                case UK:
                    break;
            }
        }
        return did;
    }

    /**
     * The result passed to each source's callback is ignored here; values are read back through
     * getDid once the last source has answered.
     */
    private void fetchFromSource(final Context ctx, final int index, final Callback callback){
        try {
            SdkLog.logInfoWithTag("KrData","获取第"+ (index + 1) +"种方案");
        sources.get(index).fetch(ctx, new Callback() {
            @Override
            public void onCallback(int errNo, String errMsg, SsjjHaiWaiParam data) {
                // Any result, success or failure, moves on to the next source.
                if(index<sources.size()-1){
                    fetchFromSource(ctx,index+1,callback);
                }else{
                    for (int i = 0; i < sources.size(); i++) {
                        DidSource source=sources.get(i);
                        if(source!=null&&source.getType()!=null){
                            SdkLog.logInfoWithTag("KrData","type:"+source.getType()+",value:"+source.getDid());
                            // A source that found nothing still stores a null value under its key.
                            cache.put(source.getType(),source.getDid());
                        }
                    }
                    loaded=true;
                    // Must come after the cache is filled, since resolveDid reads GAID and AFUID
                    // from it.
                    did=resolveDid(ctx);
                    if (callback != null) {
                        // Reports success even when the id fell back to the placeholder.
                        callback.onCallback(1,"get Data success",new SsjjHaiWaiParam());
                    }
                }
            }
        });

        } catch (Exception e) {
            // Only exceptions raised while starting this source's fetch land here; the caller then
            // gets -1 and no id is resolved.
            e.printStackTrace();
            loaded=true;
            if (callback != null) {
                callback.onCallback(-1,"get Data failed",new SsjjHaiWaiParam());
            }
        }
    }

    /**
     * The encoded id always goes to shared preferences when a context is given. It also goes to
     * the external file when storage permission is held, so loadCachedDid can fall back to that
     * file.
     */
    private void saveDid(Context ctx, String did){
        if(ctx!=null) {
            String encodeDid= EncodeUtil.encode(did, "c3NqamtyCg==");
            PrefsWriter.putString(ctx, "ssjj_kr_data", "ssjj_did", encodeDid);
            String filePath = getDidCachePath(ctx);
            if (PermissionHelper.hasStoragePermissions(ctx)) {
                SdkLog.logInfoWithTag("KrData", "拥有Sd权限，存储did："+did+",encode:"+encodeDid);
                this.writeFile(filePath, encodeDid);
            }else{
                SdkLog.logErrorWithTag("KrData", "未拥有Sd权限,无法缓存did");
            }

        }
    }

    /**
     * Empty content writes nothing; otherwise parent directories and the file are created as
     * needed, and the file is overwritten, not appended to.
     */
    private void writeFile(String filePath,String content){
        FileOutputStream out=null;
        try {
            if(!TextUtils.isEmpty(content)) {
                File file = new File(filePath);
                SdkLog.logInfo("filePath:" + filePath);
                File dir = file.getParentFile();
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                if (!file.exists()) {
                    file.createNewFile();
                }
                out = new FileOutputStream(file);
                out.write(content.getBytes());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if(out!=null)
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * "0000" is the placeholder from resolveDid, so it never counts as a real id.
     */
    private boolean isValidDid(String did){
        return !(TextUtils.isEmpty(did)||"0000".equals(did));
    }

    /**
     * Reads the preferences copy first and falls back to the external file only when that copy is
     * empty or the placeholder and storage permission is held; without permission it returns null.
     */
    private String loadCachedDid(Context ctx){
        //读取文件
        String ddidEncode=PrefsReader.getString(ctx,"ssjj_kr_data","ssjj_did","");
        String did= EncodeUtil.decode(ddidEncode, "c3NqamtyCg==");
        SdkLog.logInfoWithTag("KrData","sp did："+did);
        if(!isValidDid(did)){
            //文件没有权限不进行读取
            String fiePath=getDidCachePath(ctx);
            SdkLog.logInfoWithTag("KrData","did 存储路径："+fiePath);
            if(PermissionHelper.hasStoragePermissions(ctx)){
                ddidEncode=readFile(fiePath);
                did= EncodeUtil.decode(ddidEncode, "c3NqamtyCg==");
                SdkLog.logInfoWithTag("KrData","拥有Sd权限，获取缓存 did:"+did);
            }else{
                did=null;
                SdkLog.logErrorWithTag("KrData", "未拥有Sd权限,无法获取缓存 did");
            }
        }
        return did;
    }

    /**
     * Returns an empty string when the file is missing or reading fails.
     */
    private String readFile(String fiePath){
        String content="";
        FileInputStream in=null;
        try {
            File f = new File(fiePath);
            if(f.exists()) {
                in = new FileInputStream(new File(fiePath));
                // available() on a local file gives its size, so one read fills the buffer with
                // the whole content.
                int length = in.available();
                byte[] buffer = new byte[length];
                in.read(buffer);
                content += new String(buffer, "utf-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
            content="";
        }finally {
            if(in!=null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return content;
    }

    /**
     * The file name is a digest of the client id plus a fixed suffix, so each client id gets its
     * own file in the same directory; the client id is read at call time.
     */
    private String getDidCachePath(Context ctx){
        String sdPath= CommonUtils.getExternalStoragePath(ctx);
        String filePath=sdPath+File.separator+ "c3Nrcg=="+
                File.separator+ "a3JkdA=="+
                File.separator+ "a3JkZA==";
        return filePath+File.separator+ DigestUtil.digest(Welvaren.getInstance().mClientId+"c3NqamNm");
    }



    /**
     * Clearing both drops the previous run's values, and the fresh source objects start with no
     * id.
     */
    private void initSources(){
        cache.clear();
        sources.clear();
        sources.add(new GaidSource());
        sources.add(new AfuidSource());
    }

    /**
     * Resets state and prepares every source before the chain starts at index 0.
     */
    public void fetchDid(Context ctx, Callback callback) {
        loaded=false;
        initSources();
        for(int i=0;i<sources.size();i++){
            DidSource src=sources.get(i);
            if(src!=null){
                src.prepare(ctx);
            }
        }
        this.fetchFromSource(ctx,0,callback);
    }


    public String getDid() {
        return did;
    }
    /**
     * Reads the cache, so it stays null until a fetch has completed.
     */
    public  String getGaid(){
        return getCachedDid(DataConfig.DidType.GAID);
    }
    public  String getAfuid(){
        return getCachedDid(DataConfig.DidType.AFUID);
    }

}
