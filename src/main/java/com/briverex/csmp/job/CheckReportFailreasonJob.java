/*
 * Routes failed reports whose reason is on a configured list back into a waiting-send queue, if
 * the message is still inside its expiry window and under the send-count cap. Configuration sets
 * the cap, the window in seconds, the pipe-separated reason list and the target queue name. A
 * queued record gives NeedHandle; all others give NotNeedHandle.
 */
package com.briverex.csmp.job;

import com.ws.cedf.event.EventUtils;
import com.ws.cedf.flow.IJob;
import com.ws.log.LogUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class CheckReportFailreasonJob implements IJob {
    private static final String RESULT_NEEDHANDLE = "NeedHandle";
    private static final String RESULT_NOTNEEDHANDLE = "NotNeedHandle";

    private static final String PARAM_MAXSENDCOUNT = "MaxSendCount";
    private static final String PARAM_EXPIRYDATE = "ExpiryDate";
    private static final String PARAM_FAILREASON = "FailReason";
    private static final String PARAM_MESSAGEWAITINGSENDQUEUE = "MessageWaitingSendQueue";

    ThreadLocal<SimpleDateFormat> data_format_local = new ThreadLocal<SimpleDateFormat>();
    /**
     * 0 disables the send-count cap in exec.
     */
    int maxSendCount = 0; //最大发送次数
    /**
     * Window in seconds after msgRcvTime; converted to milliseconds in exec.
     */
    long expiryDate = 3600;//默认失效时间秒s
    String m_failReason = null;
    String messageWaitingSendQueueName = null;

    List<String> failReasonList = new ArrayList<String>();

    @Override
    public void init(Map<String, Object> config) {
        // A missing or non-numeric value keeps the default, because Integer.valueOf(null) also
        // throws NumberFormatException.
        String str_max_send_count = (String) config.get(PARAM_MAXSENDCOUNT);
        try {
            this.maxSendCount = Integer.valueOf(str_max_send_count);
        } catch (NumberFormatException e) {
            LogUtils.warnFormat("{}:中的参数MaxSendCount={}不合法,使用默认值{}",
                    getClass().getSimpleName(),str_max_send_count,this.maxSendCount);
            LogUtils.warn(e);
        }
        String str_expiryDate = (String) config.get(PARAM_EXPIRYDATE);
        try {
            this.expiryDate = Long.valueOf(str_expiryDate);
        } catch (NumberFormatException e) {
            LogUtils.warnFormat("{}:中的参数expiryDate={}不合法,使用默认值{}",
                    getClass().getSimpleName(),str_expiryDate,this.expiryDate);
            LogUtils.warn(e);
        }
        m_failReason = (String) config.get(PARAM_FAILREASON);
        if( m_failReason != null && !m_failReason.isEmpty()) {
            // Splits on a literal pipe (escaped for the regex); trim applies only to the whole
            // string, so spaces around each "|" stay inside the entries. Example: "A|B" gives [A,
            // B].
            this.failReasonList = Arrays.asList(m_failReason.trim().split("\\|") );
        }

        this.messageWaitingSendQueueName =
                (String) config.get(PARAM_MESSAGEWAITINGSENDQUEUE);
    }

    @Override
    public String exec(Map<String, Object> data) {
        LogUtils.debugFormat("Exec [CheckReportFailreasonJob],入口参数:{}",data);

        String msg_receive_time = (String) data.get("msgRcvTime");
        String gwGrpId = (String) data.get("gwGrpId");
        String sendTimes = (String) data .get("msgSndTimes");
        String fail_reason = (String) data .get("failReason");

        // Without configured reasons or a failReason on the record, nothing is requeued.
        if(m_failReason == null || fail_reason == null){
            LogUtils.debugFormat("Exec [CheckReportFailreasonJob],执行结果:{}",RESULT_NOTNEEDHANDLE);
            return RESULT_NOTNEEDHANDLE;
        }
        if(failReasonList.contains(fail_reason)){
            // msgRcvTime is treated as epoch milliseconds and must be present here, or
            // Long.parseLong throws. Example: received at 1,000,000 with a 3600 s window gives a
            // deadline of 4,600,000.
            long time = Long.parseLong(msg_receive_time)+expiryDate*1000l;
            // A missing or empty send count is taken as 1.
            sendTimes = (sendTimes != null && !sendTimes.isEmpty())? sendTimes : "1" ;
            int send_times = Integer.valueOf(sendTimes);

            // Example: with MaxSendCount 2 a send count of 2 is requeued and 3 is not; with
            // MaxSendCount 0 any count passes the cap.
            if( time >= new Date().getTime() && (send_times <= maxSendCount || maxSendCount == 0)){
                // The field is the gateway group id with "Slow" appended, e.g. "G1" becomes
                // "G1Slow".
                String field = String.format("%s%s", gwGrpId,"Slow");
                EventUtils.add(messageWaitingSendQueueName, field, null, data);
                LogUtils.debugFormat("Exec [CheckReportFailreasonJob],执行结果:{}",RESULT_NEEDHANDLE);
                return RESULT_NEEDHANDLE;
            }
        }
        LogUtils.debugFormat("Exec [CheckReportFailreasonJob],执行结果:{}",RESULT_NOTNEEDHANDLE);
        return RESULT_NOTNEEDHANDLE;
    }
}
