/*
 * Caps retries: once msgSndTimes reaches the configured MaxSendtimes the record is marked failed
 * and Unresendable is returned; otherwise Resendable.
 */
package com.briverex.csmp.job;

import com.ws.cedf.flow.IJob;
import com.ws.log.LogUtils;

import java.util.Map;

public class CheckMessageSendTimesJob implements IJob {

    private static final String PARAM_MAXS_ENDTIMES = "MaxSendtimes";
    private static final String RESULT_RESENDABLE = "Resendable";
    private static final String RESULT_UNRESENDABLE = "Unresendable";

    /**
     * -1 means no cap, so every message is Resendable until init reads a MaxSendtimes value.
     */
    private int max_sendtimes = -1;

    @Override
    public void init(Map<String, Object> config) {
        String max_sendtimes = (String)config.get(PARAM_MAXS_ENDTIMES);

        if(max_sendtimes != null && ! max_sendtimes.isEmpty()){
            // A non-numeric value throws NumberFormatException out of init; a missing or empty one
            // keeps -1.
            this.max_sendtimes = Integer.valueOf(max_sendtimes);
        }
    }

    @Override
    public String exec(Map<String, Object> data) {
        LogUtils.debugFormat("Exec [CheckMessageSendTimesJob],入口参数:{}",data);

        Object temp = data.get("msgSndTimes");
        int sendtimes = 0;
        // Uses toString, so both String and numeric values are accepted; a missing or empty count
        // counts as 0.
        if(temp != null && !temp.toString().isEmpty()){
            sendtimes = Integer.valueOf(temp.toString());
        }

        // Example: with MaxSendtimes 3, a count of "2" is Resendable and "3" is Unresendable with
        // failReason "RSndTms".
        if( -1 != this.max_sendtimes &&  sendtimes >= this.max_sendtimes){
            data.put("msgStat", "Fail");
            data.put("failReason", "RSndTms");
            LogUtils.debugFormat("Exec [CheckMessageSendTimesJob],执行结果:{}",RESULT_UNRESENDABLE);
            return RESULT_UNRESENDABLE;
        }
        LogUtils.debugFormat("Exec [CheckMessageSendTimesJob],执行结果:{}",RESULT_RESENDABLE);
        return RESULT_RESENDABLE;
    }

}
