/*
 * Formats gateway replies, delivery status reports and uplink (MO) messages as ampersand-joined
 * key=value strings. Each method appends fixed keys in a fixed order. Map lookups that find
 * nothing go through StringBuffer.append(Object) and come out as the literal text "null". The
 * report and MO builders end each record with CRLF, so several records can be concatenated and
 * read back line by line.
 */
package com.briverex.csmp.service.access.http.v2;

import java.util.Map;

/**
 * 公共http类
 *
 */
public class WisdomHttp {
    //http interface
    public static final String HTTP_PARAM_CONTENT = "Content";
    public static final String HTTP_PARAM_CONTENTS = "Contents";
    public static final String HTTP_PARAM_MOBILES = "Mobiles";
    public static final String HTTP_PARAM_PASSWORD = "Password";
    public static final String HTTP_PARAM_USER_ID = "UserId";
    public static final String HTTP_PARAM_EXT_NO = "ExtNo";
    public static final String HTTP_PARAM_TASK = "Task";
    
    public static final String HANDLER_PARAM_SERVICE_ID = "ServiceId";
    
    /**
     * Builds the reply with the gateway id appended last, e.g. ("t1","0","ok","g1") gives
     * "ReplyTime=t1&Status=0&Description=ok&GatewayId=g1". Values are not escaped, so an & inside
     * any argument would add a spurious field.
     */
    public static String getAnswerData(String replayTime, String status, String description,String gatewayId) {
        StringBuffer sb = new StringBuffer();
        sb.append("ReplyTime=");
        sb.append(replayTime);
        sb.append("&Status=");
        sb.append(status);
        sb.append("&Description=");
        sb.append(description);
        sb.append("&GatewayId=");
        sb.append(gatewayId);
        return sb.toString();
    }

    /**
     * Same reply as the four-argument overload minus the trailing GatewayId field, e.g.
     * ("t1","0","ok") gives "ReplyTime=t1&Status=0&Description=ok".
     */
    public static String getAnswerData(String replayTime, String status, String description) {
        StringBuffer sb = new StringBuffer();
        sb.append("ReplyTime=");
        sb.append(replayTime);
        sb.append("&Status=");
        sb.append(status);
        sb.append("&Description=");
        sb.append(description);
        return sb.toString();
    }

    // 状态报告字符串
    public static String getReportString(Map<String, Object> report) {
        // The GatewayId field is filled from the map's "taskId" entry, not from a gateway key.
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

        sb.append("&FeeCount=");
        sb.append(report.get("feeCount"));

        // The cast throws ClassCastException if userTask holds a non-String; a null or empty task
        // omits the Task field entirely.
        String usertask = (String)report.get("userTask");
        if (usertask != null && !usertask.isEmpty()) {
            sb.append("&Task=");
            sb.append(usertask);
        }
        // CRLF terminates the record so one report occupies exactly one line.
        sb.append("\r\n");

        return sb.toString();
    }

    public static String getMoString(Map<String, Object> mo) {
        StringBuffer sb = new StringBuffer("ReceiveTime=");
        sb.append(mo.get("msgRcvTime"));

        sb.append("&Mobile=");
        sb.append(mo.get("mobile"));

        sb.append("&Content=");
        // When msgContent is null or empty the output still carries "Content=" with an empty
        // value.
        String content = (String)mo.get("msgContent");
        // Besides the & substitution, each CR or LF in the content becomes a space so the message
        // cannot split the one-record-per-line framing ended by the trailing CRLF.
        if (content != null && !content.isEmpty()) {
            // 将内容中的“&”替换为全角字符，避免破坏参数分隔
            sb.append(content.replaceAll("&", "＆").replaceAll("[\r\n]", " "));
        }
        // Only a null extNo drops the field; an empty string still yields "&ExtNo=".
        if (mo.get("extNo") != null ) {
            sb.append("&ExtNo=");
            sb.append(mo.get("extNo"));
        }
        sb.append("\r\n");
        return sb.toString();
    }

}
