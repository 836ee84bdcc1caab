/*
 * Adapts a Facebook sharing backend to the FNShareApi contract. init stores the activity, clears
 * the tables and registers the single target "facebook_moments" with its name and icon. share
 * rejects unregistered targets and null items, then doShare maps the item's shareType onto a
 * FacebookWrapper.FBShareInfo and hands it to FacebookWrapper. The wrapper's success, failure and
 * cancel callbacks are forwarded to the caller's listener, so results arrive asynchronously. init
 * must run before share, or every target is reported unsupported.
 */
package com.lanvelor.fnsdk.share.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.share.FNShareApi;
import com.lanvelor.fnsdk.core.share.FNShareItem;
import com.lanvelor.fnsdk.core.share.FNShareListener;
import com.lanvelor.fnsdk.core.share.ShareUtil;
import com.lanvelor.fnsdk.platform.FNConfigKorea;
import com.welvaren.open.wrapper.FacebookWrapper;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FNShareImpl implements FNShareApi{
	public static String TO_moments = "facebook_moments";

	/**
	 * Target ids in registration order; mNames and mIcons are keyed by the same ids, and all three
	 * are filled together by addSurportList and emptied together by reset.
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
		// The live list is returned, so a caller that changes it also changes what isSurport
		// accepts.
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
	
	/**
	 * Reads mActivity to load the icon, so the activity must be stored before this runs, as init
	 * does.
	 */
	private void addSurportList(String shareTo, String name){
		mSurportList.add(shareTo);
		mNames.put(shareTo, name);
		mIcons.put(shareTo, ShareUtil.getShareIcon(mActivity, shareTo));	//设置分享图标
	}

	@Override
	public void init(Activity activity){
		mActivity = activity;
		// Clearing first keeps a second init call from registering the same target twice.
		reset();
		addSurportList(TO_moments, "Facebook");		//添加支持分享的列表(分享的渠道)
	}

	@Override
	public void release(Activity activity){
		
	}

	@Override
	public void share(Activity activity, String shareTo, final FNShareItem item, final FNShareListener listener){
		// Before init the list is empty, so every target lands here; a null mActivity is taken as
		// the sign that init was never called.
		if(!isSurport(shareTo)) {
        	if(mActivity == null){
        		LogUtil.e("请先调用分享初始化接口 FNShare.getInstance().init(activity);");
        	}
        	if(listener != null)
        		listener.onFail(item, "不支持分享到 " + shareTo);
        	return;
        }
		
		// The item check comes after the target check, so an unsupported target with a null item
		// is reported as unsupported.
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
	 * Returns false only when the item is rejected here, after the listener has been told. True
	 * means the request was handed to FacebookWrapper, and the outcome comes later through its
	 * callbacks. A shareType matching no branch is sent with the fields left unset.
	 */
	private boolean doShare(Activity activity, String shareTo, final FNShareItem item, final FNShareListener listener){
		
		final FacebookWrapper.FBShareInfo param = new FacebookWrapper.FBShareInfo();
		
		if("link".equals(item.shareType)){
			//分享链接
			LogUtil.i("LINK");
			param.content = item.desc;
			param.gameLink = item.link;
			param.postTitle = item.title;
			
		}else if("image".equals(item.shareType)){
			//分享图片
			if(!TextUtils.isEmpty(item.link) && !"".equals(item.link)){
				param.gameLink = item.link;
			}else{
				param.gameLink = FNConfigKorea.fb_invite_likeLink;
			}
			
			LogUtil.i("IMAGE");
			// An image share needs a local path; without one the listener gets a failure and
			// nothing is sent.
			if(!TextUtils.isEmpty(item.imagePath)){
				param.imageUrl = item.imagePath;
			}else{
	    		if(listener != null)
	    			listener.onFail(item, "No imagePath!");
	    		return false;
			}
		}else if("text".equals(item.shareType)) {	//分享文字(FB不支持)
			LogUtil.i("TEXT");
    		if(listener != null)
    			listener.onFail(item, "Facebook not support share text!");
			return false;
		}else if("imageWithText".equals(item.shareType)){	//分享图文(FB不支持)
			LogUtil.i("IMAGE_WITH_TEXT");
    		if(listener != null)
    			listener.onFail(item, "Facebook not support share image with text!");
			return false;
		}
		
		// Each wrapper callback maps to one listener call: onSuccess to onSucceed, onFailure to
		// onFail with the exception's message, onCancel to onCancel.
		FacebookWrapper.getInstance().share(activity, param, new FacebookWrapper.IFacebookSharingListener() {
			@Override
			public void onSuccess(String result) {
				LogUtil.i("FB share succ");
				if(listener != null)
        			listener.onSucceed(item);
			}
			
			@Override
			public void onFailure(FacebookException error) {
				LogUtil.e("FB share fail, " + error.getMessage());
        		if(listener != null)
        			listener.onFail(item, error.getMessage());
			}
			
			@Override
			public void onCancel() {
				LogUtil.i("FB share cancel");
        		if(listener != null)
        			listener.onCancel(item);
			}
		});
		
		return true;
	}
	
	
	/**
	 * Decodes the file at imageUrl into a single-photo SharePhotoContent. Returns null for an
	 * empty path, and also when opening or decoding throws, after showing a short toast.
	 */
	private SharePhotoContent buildSharePhotoContent(Activity activity, String imageUrl){
		SharePhotoContent.Builder imageBuilder = new SharePhotoContent.Builder();
		SharePhotoContent sharePhotoContent = null;
		
    	if(!TextUtils.isEmpty(imageUrl)){
    		SharePhoto sharePhoto;
    		try {
    			FileInputStream fileInputStream =   new FileInputStream(imageUrl);
    			Bitmap bitmap = BitmapFactory.decodeStream(fileInputStream);
    			sharePhoto = new SharePhoto.Builder().setBitmap(bitmap).build();
			} catch (Exception e) {
				Toast.makeText(activity, "invalid imageUrl!", Toast.LENGTH_SHORT).show();
				return sharePhotoContent;
			}
    		
			List<SharePhoto> photoList = new ArrayList<SharePhoto>();
			photoList.add(sharePhoto);
			imageBuilder.setPhotos(photoList);
			sharePhotoContent = imageBuilder.build();
		}
    	
    	return sharePhotoContent;
	}
	
	@Override
	public boolean checkShare(String shareTo){
		// Every target passes this check; support is judged by isSurport inside share.
		return true;
	}

	/**
	 * Loads the application's label through PackageManager; returns the empty string if the own
	 * package cannot be found.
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
