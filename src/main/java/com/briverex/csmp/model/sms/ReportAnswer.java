/*
 * Names the keys of a report answer map: message and user ID, answer status, failure reason,
 * receive time and access service ID, with Succ or Fail as the status values.
 */
package com.briverex.csmp.model.sms;

/**
 * 
 * ReportAnswer数据对象
 * 
 * 与数据对象相关的：
 * 1、静态变量
 * 2、定义数据对象参数
 * */
public class ReportAnswer {
	public static final String PARAM_MSGID="msgId";
	public static final String PARAM_USERID="userId";
	public static final String PARAM_RPTANSSTAT="rptAnsStat";
	public static final String PARAM_FAILREASON="failReason";
	public static final String PARAM_RPTANSRCVTIME="rptAnsRcvTime";
	public static final String STATUS_SUCC = "Succ";
	public static final String STATUS_FAIL = "Fail";
	public static final String PARAM_ACCSVCID="accSvcId";
}
