/*
 * Defines the string constants for a message map: its statuses, failure reasons, field keys and
 * content types. The statuses run from waiting to send, through waiting for a reply, report or MO
 * answer, to success, failure or error. Both count jobs read their inputs from a message map with
 * these keys, so changing a key's text changes what those jobs find.
 */
package com.briverex.csmp.model.sms;

/**
 * 消息数据对象
 * 
 * 与数据对象相关的：
 * 1、static变量
 * 2、定义数据对象参数
 */
public class Message {
	/**
	 * 定义消息状态的常量
	 */
	public static final String STATUS_SUCCESS = "Succ";
	public static final String STATUS_FAILED = "Fail";
	public static final String STATUS_WAITING_SEND = "waitingSend";
	public static final String STATUS_WAITING_REPLY = "waitingReply";
	public static final String STATUS_WAITING_REPORT = "waitingReport";
	public static final String STATUS_WAITING_SEND_REPORT = "waitingSendReport";
	public static final String STATUS_WAITING_REPORT_ANSWER = "waitingReportAnswer";
	public static final String STATUS_WAITING_SEND_MO="waitingSendMo";
	public static final String STATUS_WAITING_MO_ANSWER="waitingMoAnswer";
	public static final String STATUS_ERROR = "error";
	/** 未知状态 */
	public static final String STATUS_UNKNOWN="unknown";
	
	/**
	 * 定义消息失败原因的常量
	 */
	public static final String FAILREASON_EXPIRED="Expired";
	/**
	 * The failure reasons from Expired to IcmpLsm are each seven characters long, such as BlckLst
	 * for a name-list filter, while autoAnswer and autoReport are longer.
	 */
	public static final String FAILREASON_NO_ROUTE="NoRoute";
	public static final String FAILREASON_FILTERED_BY_NAME_LIST="BlckLst";
	public static final String FAILREASON_FILTERED_BY_KEYWORD="Keyword";
	public static final String FAILREASON_RESENDOVERDOSED = "RSndTms";
	/**扩展码签名无效 */
	public static final String FAILREASON_EXTNOORSIGNINVALID = "IExtSgn";
	/**达到用户发送数量上限 */
	public static final String FAILREASON_REACHLIMITCOUNT = "RLmtCnt";
	/**不完整的长短信合并消息*/
	public static final String FAILREASON_INCOMPLETELSM = "IcmpLsm";
	/**自动应答失败原因 */
	public static final String AUTO_FAIL_REASON = "autoAnswer";
	/**自动生成状态报告失败原因*/
	public static final String AUTO_REPORT_FAIL_REASON="autoReport";
	
	/**
	 * 定义消息的字段名称
	 */
	public static final String PARAM_MSGID="msgId";
	public static final String PARAM_TASKID="taskId";
	public static final String PARAM_USERID="userId";
	public static final String PARAM_MSGCONTENT="msgContent";
	public static final String PARAM_MSGCODING="msgCoding";
	public static final String PARAM_MSGSTAT="msgStat";
	public static final String PARAM_FAILREASON="failReason";
	public static final String PARAM_GWMSGID="gwMsgId";
	public static final String PARAM_MOBILE="mobile";
	/**
	 * Both count jobs pass this as null when it is absent, not as the text "null".
	 */
	public static final String PARAM_EXTNO="extNo";
	public static final String PARAM_TAILNO="tailNo";
	/**
	 * The gateway job reads this as a String and bills only when it is absent, empty or at most 1.
	 */
	public static final String PARAM_MSGSNDTIMES="msgSndTimes";
	public static final String PARAM_NEEDRPT="needRpt";
	/**
	 * The gateway job bills this many units and uses 1 when it is absent or empty; the user count
	 * job does not read it.
	 */
	public static final String PARAM_FEECOUNT="feeCount";
	public static final String PARAM_ACCSVCID="accSvcId";
	public static final String PARAM_GWSVCID="gwSvcId";
	/**
	 * Spelled gwGrpId here and GwGrpId in BaseModel, so the two keys differ by case.
	 */
	public static final String PARAM_GWGRPID="gwGrpId";
	public static final String PARAM_SVCTYPE="svcType";
	public static final String PARAM_EXPIRETIME="expireTime";
	public static final String PARAM_SCHEDULETIME="scheduleTime";
	public static final String PARAM_LASTSENDTIME="lastSendTime";
	/**
	 * Both count jobs pass this value as the time argument of their billing call.
	 */
	public static final String PARAM_MSGRCVTIME="msgRcvTime";
	public static final String PARAM_MSGFSTSNDTIME="msgFstSndTime";
	public static final String PARAM_MSGCONTENTTYPE="msgContentType";
	public static final String PARAM_USERTASK="userTask";
	
	/**
	 * 定义消息内容类型的常量
	 */
	public static final String MSGCONTENTTYPE_LSM = "lsm";
	public static final String MSGCONTENTTYPE_WAP = "wap";
	public static final String MSGCONTENTTYPE_SM = "sm";
	
}
