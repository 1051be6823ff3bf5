/*
 * Names the keys and values of a status report map. The map records whether the report came from
 * the gateway or was generated, its status, its match and send counters and times, and the message
 * fields it carries. Keys such as msgId, mobile, userId and taskId have the same text as in
 * Message.
 */
package com.briverex.csmp.model.sms;

/**
 * 
 * 报告数据对象
 * 
 * 与数据对象相关的：
 * 1、static变量
 * 2、定义数据对象参数
 */
public class Report {
	
	/**
	 * The origin is stored as a digit string, "0" or "1", not as a number.
	 */
	public static final String FROM_GATEWAY="0";//网关报告
	public static final String FROM_AUTOGENERATE = "1";//自动生成报告
	
	/**自动生成状态报告失败原因 */
	public static final String AUTO_REPORT_FAIL_REASON = "autoReport";
	
	public static final String PARAM_MSGID="msgId";
	public static final String PARAM_GWMSGID="gwMsgId";
	public static final String PARAM_RPTSTAT="rptStat";
	public static final String PARAM_FAILREASON="failReason";
	public static final String PARAM_RPTMATCHTIMES="rptMatchTimes";
	public static final String PARAM_RPTRCVTIME="rptRcvTime";
	public static final String PARAM_RPTFROM="rptFrom";
	public static final String PARAM_ACCSVCID="accSvcId";
	public static final String PARAM_MSGACCSVCID="msgAccSvcId";
	public static final String PARAM_RPTFSTSNDTIME="rptFstSndTime";
	public static final String PARAM_RPTSNDTIMES="rptSndTimes";
	public static final String PARAM_LASTSENDTIME="lastSendTime";
	public static final String PARAM_GWSVCID="gwSvcId";
	public static final String PARAM_FEECOUNT="feeCount";
		
	public static final String STATUS_SUCC = "Succ";
	public static final String STATUS_FAIL = "Fail";
	/** 未知状态 */
	public static final String STATUS_UNKNOWN="unknown";
	/** 过期 */
	public static final String STATUS_EXPIRED="expired";
	/** 路由失败 */
	public static final String STATUS_NO_ROUTE="noRoute";
	
	public static final String PARAM_MOBILE = "mobile";
	public static final String PARAM_USERID = "userId";
	public static final String PARAM_SVCTYPE = "svcType";
	public static final String PARAM_MSGCONTENT = "msgContent";
	/**
	 * Typed Object while holding "taskId", which still matches Message.PARAM_TASKID by equals.
	 */
	public static final Object PARAM_TASTID="taskId";
}
