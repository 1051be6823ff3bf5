/*
 * Collects the map keys and values that describe transferred data: data type, event type, link
 * type, send mode and status. It also holds keys for the user, gateway group, cluster,
 * application, protocol and service ID. Link types reuse the data type strings, and the cluster
 * and application keys reuse the Command keys, so a value read under either name is the same
 * entry.
 */
package com.briverex.csmp.model.sms;

import com.briverex.csmp.model.command.Command;

/**
 * 
 * 基本数据对象
 * 
 * 与数据对象相关的：
 * 1、静态变量
 * 2、定义数据对象参数
 * 
 * */
public class BaseModel {
	/**
	 * 传输数据对象类型
	 * 
	 * MT、MO、RPT、MA、RA
	 * */
	public static final String PARAM_DATATYPE = "dataType";
	public static final String DATATYPE_MT = "MT";//提交信息
	public static final String DATATYPE_MO = "MO";//上行信息
	public static final String DATATYPE_RPT = "RPT";//状态报告
	public static final String DATATYPE_MA = "MA";//提交应答
	public static final String DATATYPE_RA = "RA";//状态应答
	
	/**
	 * 传输事件类型
	 */
	public static final String PARAM_EVENTTYPE = "eventType";
	public static final String EVENTTYPE_RECEIVE_DATA = "rcvData";//收数据
	/**
	 * Typed Object while holding a String, so it still matches "sndData" when compared with
	 * equals.
	 */
	public static final Object EVENTTYPE_SEND_DATA = "sndData";//发数据
	public static final String EVENTTYPE_LINK_STATUS_CHANGE = "linkTypeStatusChange";//链路状态切换
	
	/**
	 * 链路的类型
	 */
	public static final String PARAM_LINKTPE = "linkType";
	/**
	 * Link types are the same strings as the data types, so LINKTYPE_MT equals DATATYPE_MT, both
	 * "MT".
	 */
	public static final String LINKTYPE_MT = DATATYPE_MT;//提交信息
	public static final String LINKTYPE_MO = DATATYPE_MO;//上行信息
	public static final String LINKTYPE_RPT = DATATYPE_RPT;//状态报告
	
	/**
	 * 链路的发送方式
	 */
	public static final String PARAM_SENDMODE = "sendMode";
	public static final String SENDMODE_POLL = "poll";
	public static final String SENDMODE_PUSH = "push";
	
	/**
	 * 链路状态
	 */
	public static final String PARAM_STATUS = "status";
	public static final String STATUS_ON = "On";
	public static final String STATUS_OFF = "Off";
	/**
	 * Succ and Fail have the same text as the job results and the message statuses, so these
	 * values compare equal across the classes.
	 */
	public static final String STATUS_SUCC = "Succ";
	public static final String STATUS_FAIL = "Fail";
	
	/**
	 * 用户ID
	 */
	public static final String PARAM_USER="userId";
	
	/**
	 * 网关组ID
	 */
	public static final String PARAM_GWGRPID = "GwGrpId";
	
	/**
	 * 集群名
	 */
	public static final String PARAM_CLUSTER_NAME = Command.COMMAND_PARAM_CLUSTER_NAME;
	
	/**
	 * 程序名
	 */
	public static final String PARAM_APPLICATION_NAME = Command.COMMAND_PARAM_APPLICATION_NAME;
	
	/**
	 * 协议
	 */
	public static final String PARAM_PROTOCOL = "Protocol";
	
	/**
	 * 服务ID
	 */
	public static final String PARAM_SVCID = "ServiceId";
}
