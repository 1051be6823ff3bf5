/*
 * String constants shared by the processors: the Redis key prefix, monitor type names, and the
 * keys and values read from incoming data maps.
 */
package com.ws.commons.utils.monitor;

public class MonitorConst {
    /**
     * Prefix for the Redis keys built by the counter and status processors, and for the alert list
     * key "MONITOR:ALERT_LOG".
     */
    public static final String TYPE_MONITORBASE = "MONITOR:";
    public static final String TYPE_SUBMIT_MESSAGE = "MESSAGE_SUBMIT_MS";
    public static final String TYPE_SUBMIT_SM = "MESSAGE_SUBMIT_SM";
    public static final String TYPE_ANSWER_MESSAGE = "MESSAGE_ANSWER_MS";
    public static final String TYPE_ANSWER_SM = "MESSAGE_ANSWER_SM";
    public static final String TYPE_REPORT_MESSAGE = "MESSAGE_REPORT_MS";
    public static final String TYPE_REPORT_SM = "MESSAGE_REPORT_SM";
    public static final String TYPE_SENDREPORT_MESSAGE = "MESSAGE_REPORTSEND";
    public static final String TYPE_ANSWERREPORT_MESSAGE = "MESSAGE_REPORTANSWER";
    public static final String TYPE_USER_STATUS = "USER_STATUS";
    public static final String TYPE_USER_REQUEST = "USER_REQUEST";
    public static final String TYPE_GATEWAY_STATUS = "GATEWAY_STATUS";
    public static final String TYPE_WAITANSWER_MESSAGE = "CACHE_MESSAGE_WAITING_ANSWER";
    public static final String TYPE_WAITREPORT_MESSAGE = "CACHE_MESSAGE_WAITING_REPORT";
    /**
     * Appended to the prefix to form the single list that collects gateway offline alerts.
     */
    public static final String TYPE_ALERT_LOG = "ALERT_LOG";

    public static final String TYPE_ACCESS_INFO = "INFO_ACCESS_SERVICE_ID_SET";
    public static final String TYPE_GATEWAY_INFO = "INFO_GATEWAY_SERVICE_ID_SET";

    public static final String PARAM_ACTIONTYPE = "action";
    public static final String ACTIONTYPE_ADD = "add";
    public static final String ACTIONTYPE_REMOVE = "remove";

    /**
     * GatewayStatusProcessor uses this field's value, such as "MT", directly as the Redis hash
     * field name.
     */
    public static final String PARAM_LINKTPE = "linkType";
    public static final String LINKTYPE_MT = "MT";
    public static final String LINKTYPE_MO = "MO";
    public static final String LINKTYPE_RPT = "RPT";

    /**
     * Compared ignoring case: against STATUS_ON by GatewayStatusProcessor and against STATUS_OFF
     * by GatewayAlertProcessor, so "off" and "OFF" match as well.
     */
    public static final String PARAM_STATUS = "status";
    public static final String STATUS_ON = "On";
    public static final String STATUS_OFF = "Off";

    public static final String PARAM_USERID = "userId";

    public static final String PARAM_FAILREASON = "failReason";

    public static final String PARAM_ACCSVCID = "accSvcId";
    public static final String PARAM_GWSVCID = "gwSvcId";

    public static final String PARAM_SVCID = "ServiceId";

}
