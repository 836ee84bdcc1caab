/*
 * Carries the data for one purchase request: store and SDK item identifiers, server and role,
 * price, gift target, pass-through strings, store public keys, a pay type and the callback to
 * notify. Every string field starts as an empty string rather than null, price starts at 0,
 * isUseNewWay starts true, and the callback and pay type start null. The setters store whatever
 * they receive, including null, so a caller can still put nulls into fields that begin empty.
 */
package com.welvaren.open.entry;

import com.welvaren.open.Welvaren;
import com.welvaren.open.callback.SsjjPurchaseCallBack;

public class SsjjProduct {
	/**
	 * appID 
	 */
	private String marketAppID = "";
	
	/**
	 * 第三方渠道计费点编号
	 */
	private String marketItemID = ""; 
	
	/**
	 * SDK管理计费点编号
	 */
	private String adminItemID = ""; 
	
	/**
	 * 服务器标识
	 */
	private String serverID = "";
	
	/**
	 * 合作商透传信息
	 */
	private String callbackInfo = "";
	
	/**
	 * 角色id，非厂商id
	 */
	private String roleId = "";
	
	/**
	 * 计费点保存的价格
	 */
	private int price = 0;
	
	/**
	 * 目标用户的id
	 */
	private String targetUserId="";
	
	/**
	 * true：代表赠送 false：代表购买
	 */
	private boolean isGift = false;
	
	/**
	 * 额外透传信息
	 */
	private String extraMsg = "";
	
	/**
	 * 支付回调
	 */
	private SsjjPurchaseCallBack mPurchaseCallBack = null;
	
	/**
	 * 使用新支付方式
	 */
	private boolean isUseNewWay = true;
	
	/**
	 *	ONE Store 的 publicKey
	 */
	private String oneStorePublicKey = "";

	/**
	 * Public key for Google Play purchases, kept beside the other store key; it stays empty until
	 * setGooglePublicKey is called.
	 */
	private String googlePublicKey="";

	/**
	 * Payment channel for this purchase; it stays null unless setPayType is called, so code that
	 * reads it must handle null.
	 */
	private Welvaren.payType payType=null;

	public String getAdminItemID() {
		return adminItemID;
	}
	public String getCallbackInfo() {
		return callbackInfo;
	}
	public String getExtraMsg() {
		return extraMsg;
	}

	public String getGooglePublicKey() {
		return googlePublicKey;
	}

	public String getMarketAppID() {
		return marketAppID;
	}
	public String getMarketItemID() {
		return marketItemID;
	}

	public String getOneStorePublicKey() {
		return oneStorePublicKey;
	}

	public Welvaren.payType getPayType() {
		return payType;
	}

	/**
	 * Returned exactly as stored, with no unit conversion or range check here.
	 */
	public int getPrice() {
		return price;
	}

	/**
	 * Returns the same callback object that was passed to setPurchaseCallBack, or null if none was
	 * set.
	 */
	public SsjjPurchaseCallBack getPurchaseCallBack() {
		return mPurchaseCallBack;
	}

	public String getRoleId() {
		return roleId;
	}

	public String getServerID() {
		return serverID;
	}

	public String getTargetUserId() {
		return targetUserId;
	}

	public boolean isGift() {
		return isGift;
	}

	/**
	 * Defaults to true, so the new way is used unless setUseNewWay(false) is called.
	 */
	public boolean isUseNewWay() {
		return isUseNewWay;
	}

	public void setAdminItemID(String adminItemID) {
		this.adminItemID = adminItemID;
	}

	public void setCallbackInfo(String callbackInfo) {
		this.callbackInfo = callbackInfo;
	}

	public void setExtraMsg(String extraMsg) {
		this.extraMsg = extraMsg;
	}

	/**
	 * True marks a gift to targetUserId and false an ordinary purchase; the default is false.
	 */
	public void setGift(boolean gift) {
		isGift = gift;
	}

	public void setGooglePublicKey(String googlePublicKey) {
		this.googlePublicKey = googlePublicKey;
	}

	public void setMarketAppID(String marketAppID) {
		this.marketAppID = marketAppID;
	}

	public void setMarketItemID(String marketItemID) {
		this.marketItemID = marketItemID;
	}

	public void setOneStorePublicKey(String oneStorePublicKey) {
		this.oneStorePublicKey = oneStorePublicKey;
	}

	public void setPayType(Welvaren.payType payType) {
		this.payType = payType;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public void setPurchaseCallBack(SsjjPurchaseCallBack mPurchaseCallBack) {
		this.mPurchaseCallBack = mPurchaseCallBack;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	/**
	 * The parameter name differs from the field, but the value is stored in serverID.
	 */
	public void setServerID(String severID) {
		this.serverID = severID;
	}

	public void setTargetUserId(String targetUserId) {
		this.targetUserId = targetUserId;
	}

	public void setUseNewWay(boolean useNewWay) {
		isUseNewWay = useNewWay;
	}

	/**
	 * Lists the fields for debugging, leaving out callbackInfo and payType. The callback is
	 * printed through its own toString, and both store public keys are printed as stored.
	 */
	@Override
	public String toString() {
		return "SsjjProduct{" +
				"marketAppID='" + marketAppID + '\'' +
				", marketItemID='" + marketItemID + '\'' +
				", adminItemID='" + adminItemID + '\'' +
				", serverID='" + serverID + '\'' +
				", roleId='" + roleId + '\'' +
				", price=" + price +
				", targetUserId='" + targetUserId + '\'' +
				", isGift=" + isGift +
				", extraMsg='" + extraMsg + '\'' +
				", mPurchaseCallBack=" + mPurchaseCallBack +
				", isUseNewWay=" + isUseNewWay +
				", oneStorePublicKey='" + oneStorePublicKey + '\'' +
				", rold='" + roleId + '\'' +
				", googlePublicKey='" + googlePublicKey + '\'' +
				'}';
	}
}
