/*
 * Builds the plain-text key=value bodies that the HTTP handlers send back. These are one-line
 * status replies, plus one line per polled status report or mobile-originated message. Each record
 * line ends in CRLF so that many records can be joined into one body. Also holds the request
 * parameter names that the handlers read.
 */
package com.briverex.csmp.service.access.http.v1;

import java.util.Map;

public class WisdomHttp{
	
	public  final static String HTTP_PARAM_USER_ID = "UserId";
	public  final static String HTTP_PARAM_PASSWORD = "Password";
	public  final static String HTTP_PARAM_MOBILES = "Mobiles";
	public  final static String HTTP_PARAM_EXT_NO = "SenderAddr";
	public  final static String HTTP_PARAM_CONTENT = "Content";
	public  final static String HANDLER_PARAM_SERVICE_ID = "ServiceId";
	
	/**
	 * Reply for an accepted send. SendMtHandler passes its request group id as gatewayId, giving
	 * ReplyTime=<time>&Status=Succ&Description=0&GatewayId=<group id>.
	 */
	public static String getAnswerData(String replayTime,String status,String description,String gatewayId){
		StringBuffer sb = new StringBuffer();
		sb.append("ReplyTime=")
		.append(replayTime)
		.append("&Status=")
		.append(status)
		.append("&Description=")
		.append(description)
		.append("&GatewayId=")
		.append(gatewayId);
		return sb.toString();
	}
	
	public static String getAnswerData(String replayTime,String status,String description){
		StringBuffer sb = new StringBuffer();
		sb.append("ReplyTime=")
		.append(replayTime)
		.append("&Status=")
		.append(status)
		.append("&Description=")
		.append(description);
		return sb.toString();
	}
	
	public static String getReportString(Map<String,Object> report){
		
		// StringBuffer appends a missing map entry as the text null. GatewayId is filled from the
		// taskId key, the same key that SendMtHandler.sendMsg sets to the request's group id.
		StringBuffer sb = new StringBuffer("ReportTime=");
		sb.append(report.get("rptRcvTime"));
		sb.append("&GatewayId=");
		sb.append(report.get("taskId"));
		sb.append("&Mobile=");
		sb.append(report.get("mobile"));
		sb.append("&Status=");
		sb.append(report.get("rptStat"));
		sb.append("&Description=");
		sb.append(report.get("failReason"));
		sb.append("\r\n");
		return sb.toString();
	}
	
	public static String getMoString(Map<String,Object> mo){
		
		StringBuffer sb = new StringBuffer("ReceiveTime=");
		sb.append(mo.get("msgRcvTime"));
		sb.append("&Mobile=");
		sb.append(mo.get("mobile"));
		sb.append("&Content=");
		String content = (String)mo.get("msgContent");
		if(null == content || content.isEmpty()){
			sb.append("&Description=");
		}else{
			// The full-width ampersand and the spaces stop message text from splitting a field on
			// & or a record on CRLF.
			content = content.replaceAll("&", "＆").replaceAll("[\r\n]", " ");
			sb.append(content);
			sb.append("&Description=ok");
		}
		if(null != mo.get("extNo")){
			sb.append("&SenderAddr=");
			sb.append(mo.get("extNo"));
		}else{
			// With no extNo, the field carries two literal double-quote characters rather than
			// staying blank.
			sb.append("&SenderAddr=").append("\"\"");
		}
		sb.append("\r\n");
		return sb.toString();
	}
	
}
