/*
 * Names the user ID, extension number and signature keys of an extension-number signature, plus
 * its cache key and subscription channel.
 */
package com.briverex.csmp.model.sms;

/**
 * 扩展码签名对象
 * */
public class ExtNoSignature {

	public static final String PARAM_USERID = "userId";

	public static final String PARAM_EXTNO = "extNo";
	
	/**
	 * 签名内容
	 * */
	public static final String PARAM_EXTSIGN = "extSign";
	
	/**
	 * cache key
	 * */
	public static final String EXTNOSIGNATURE_KEY = "CSMP_EXTNO_SIGNATURE";
	
	/**
	 * 订阅频道名称
	 */
	public static final String EXTNOSIGNATURE_CHANNEL_NAME = "ExtNoSignatureChannel";
}
