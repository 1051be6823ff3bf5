/*
 * Names the keys of a submit answer map, such as answer status, receive time and fee count. It
 * also gives Succ and Fail as statuses and autoAnswer as a failure reason. The msgId, gwMsgId,
 * userId, feeCount and gwSvcId keys have the same text as in Message, so either class's constant
 * reads the same map entry.
 */
package com.briverex.csmp.model.sms;

/**
 * 
 * MessageAnswer数据对象
 * 
 * 与数据对象相关的：
 * 1、静态变量
 * 2、定义数据对象参数
 * */
public class MessageAnswer {
	public static final String PARAM_MSGID="msgId";
	public static final String PARAM_GWMSGID="gwMsgId";
	public static final String PARAM_ANSSTAT="ansStat";
	public static final String PARAM_FAILREASON="failReason";
	public static final String PARAM_FEECOUNT="feeCount";
	public static final String PARAM_ANSRCVTIME="ansRcvTime";
	public static final String PARAM_ACCSVCID="accSvcId";
	public static final String PARAM_USERID="userId";
	public static final String PARAM_GWSVCID="gwSvcId";
	public static final String STATUS_SUCC = "Succ";
	public static final String STATUS_FAIL = "Fail";
	
	//自动应答失败原因
	public static final String STATUS_AUTO_FAIL_REASON="autoAnswer";
}
