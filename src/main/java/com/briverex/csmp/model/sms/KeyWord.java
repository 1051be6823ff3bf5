/*
 * Names the keyword cache key and the keyword subscription channel.
 */
package com.briverex.csmp.model.sms;

/**
 * 关键字对象
 * 
 * */
public class KeyWord {
	public static final String KEYWORD_KEY = "CSMP_KEYWORD";
	
	public static final String KEYWORD_CHANNEL_NAME = "KeywordChannel";
}
