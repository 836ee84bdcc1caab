/*
 * Adapts KakaoTalk sharing to the FNShareApi contract, with the same registry of targets, names
 * and icons. init registers only "kakao_messages"; share rejects unregistered targets and null
 * items before doShare runs. doShare turns a link item into a KakaoWrapper.kakao_link_info and
 * passes it to Welvaren.kakaoSharing. Image, text and image-with-text items are refused with a
 * failure to the listener.
 */
package com.lanvelor.fnsdk.share.kakao;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.share.FNShareApi;
import com.lanvelor.fnsdk.core.share.FNShareItem;
import com.lanvelor.fnsdk.core.share.FNShareListener;
import com.lanvelor.fnsdk.core.share.ShareUtil;
import com.welvaren.open.Welvaren;
import com.welvaren.open.wrapper.KakaoWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FNShareImpl implements FNShareApi{
	public static String TO_messages = "kakao_messages";

	/**
	 * Registry of targets kept in step with mNames and mIcons; reset and addSurportList change all
	 * three together.
	 */
	private final List<String> mSurportList = new ArrayList<String>();
	private final Map<String, String> mNames = new HashMap<String, String>();
	private final Map<String, Bitmap> mIcons = new HashMap<String, Bitmap>();
	
	private boolean hasInit = false;
	private Activity mActivity = null;
	
	
	public FNShareImpl(){
		
	}
	
	/**
	 * 是否支持指定平台分享
	 */
	@Override
	public boolean isSurport(String shareTo){
		return mSurportList.contains(shareTo);
	}

	/**
	 * 获取支持分享的目标列表
	 */
	@Override
	public List<String> getSurportList(){
		return mSurportList;
	}
	
	/**
	 * 获取该平台对应的icon
	 */
	@Override
	public Bitmap getIcon(String shareTo){
		return mIcons.get(shareTo);
	}

	/**
	 * 获取该平台对应的名称
	 */
	@Override
	public String getName(String shareTo){
		return mNames.get(shareTo);
	}
	
	private void reset(){
		mIcons.clear();
		mNames.clear();
		mSurportList.clear();
	}
	
	private void addSurportList(String shareTo, String name){
		mSurportList.add(shareTo);
		mNames.put(shareTo, name);
		// Needs mActivity, which init sets just before calling this.
		mIcons.put(shareTo, ShareUtil.getShareIcon(mActivity, shareTo));	//设置分享图标
	}

	@Override
	public void init(Activity activity){
		mActivity = activity;
		// Clearing first means repeated init calls leave one entry, not duplicates.
		reset();
		addSurportList(TO_messages, "Kakao");		//添加支持分享的列表(分享的渠道)
	}

	@Override
	public void release(Activity activity){
		
	}

	@Override
	public void share(Activity activity, String shareTo, final FNShareItem item, final FNShareListener listener){
		// Until init has run the list is empty and every target fails here; a null mActivity marks
		// that init was skipped.
		if(!isSurport(shareTo)) {
        	if(mActivity == null){
        		LogUtil.e("请先调用分享初始化接口 FNShare.getInstance().init(activity);");
        	}
        	if(listener != null)
        		listener.onFail(item, "不支持分享到 " + shareTo);
        	return;
        }
		
		// Checked after the target, so a null item with an unsupported target is reported as
		// unsupported.
		if(item == null){
			if(listener != null)
        		listener.onFail(item, "參數有誤 item = " + item);
			return;
		}
		
		mActivity = activity;
		if(!hasInit){
			hasInit = true;
		}
		doShare(activity, shareTo, item, listener);
	}

	/**
	 * Returns false after telling lis when the type is rejected. Otherwise lis hears of success
	 * once the share is handed to KakaoTalk. A type that matches no branch is sent with an empty
	 * content.
	 */
	private boolean doShare(Activity activity, String shareTo, final FNShareItem item, final FNShareListener lis){
		final KakaoWrapper.kakao_link_info param = new KakaoWrapper.kakao_link_info();
		
		if("link".equals(item.shareType)){
			//分享链接
			LogUtil.i("LINK");
			
			param.content = item.desc;
			
			// A fixed 200 by 200 image size is sent for every link share, whatever the real image.
			param.imageH = 200;
			param.imageW = 200;
			// A remote imageUrl wins over a local thumbPath; for example imageUrl "" with
			// thumbPath set gives thumbPath, and with neither, imageUrl keeps its default.
			if(!TextUtils.isEmpty(item.imageUrl)){
				param.imageUrl =  item.imageUrl;
			}else if(!TextUtils.isEmpty(item.thumbPath)){
				param.imageUrl =  item.thumbPath;
			}
			
		}else if("image".equals(item.shareType)){
			//分享图片
			LogUtil.i("IMAGE");
			if(lis != null)
				lis.onFail(item, "Kakao not support share image!");
            return false;
		}else if("text".equals(item.shareType)) {
			//分享文字
			LogUtil.i("TEXT");
			if(lis != null)
				lis.onFail(item, "Kakao not support share text!");
            return false;
		}else if("imageWithText".equals(item.shareType)){
			//分享图文
			LogUtil.i("IMAGE_WITH_TEXT");
			if(lis != null)
				lis.onFail(item, "Kakao not support share image with text!");
            return false;
		}

		LogUtil.i("imageUrl: " + param.imageUrl);
		
		Welvaren.getInstance().kakaoSharing(activity, param,  false);
		if(lis != null)
			lis.onSucceed(item);
		
		return true;
	}

	@Override
	public boolean checkShare(String shareTo){
		// Every target passes; isSurport inside share does the real gating.
		return true;
	}

	/**
	 * Returns the app's label from PackageManager, or the empty string when the package lookup
	 * fails.
	 */
	private static String getAppName(Context context){
	    String appName = "";
	
	    try{  
	        PackageManager pm = context.getPackageManager();  
	        PackageInfo p = pm.getPackageInfo(context.getPackageName(), 0);  
	        ApplicationInfo appInfo = p.applicationInfo;
	        appName = appInfo.loadLabel(context.getPackageManager()).toString();
	    }catch(PackageManager.NameNotFoundException e){  
	        e.printStackTrace();  
	    }
	    
	    return appName;
	}
}
