/*
 * Turns a message's answer status into a result label: Success only for the exact status "Succ",
 * otherwise Resendable. The job keeps no state between calls and reads no configuration.
 */
package com.briverex.csmp.job;

import com.ws.cedf.flow.IJob;
import com.ws.log.LogUtils;

import java.util.Map;

public class CheckMessageAnswerStatusJob implements IJob {

	private static final String RESULT_SUCCESS = "Success";
	private static final String RESULT_RESENDABLE = "Resendable";
	private static final String RESULT_UNRESENDABLE = "Unresendable";

	@Override
	public void init(Map<String, Object> config) {
		
	}

	@Override
	public String exec(Map<String, Object> data) {
		LogUtils.debugFormat("Exec [CheckMessageAnswerStatusJob],入口参数:{}",data);
		// Case-sensitive match on "Succ", so a missing ansStat, "succ" or any other status falls
		// through to Resendable; failReason is read but does not affect the result.
		String msg_status = (String) data.get("ansStat");
		String msg_failreason = (String) data.get("failReason");

		if("Succ".equals(msg_status)){
			LogUtils.debugFormat("Exec [CheckMessageAnswerStatusJob],执行结果:{}",RESULT_SUCCESS);
			return RESULT_SUCCESS;
		}

		LogUtils.debugFormat("Exec [CheckMessageAnswerStatusJob],执行结果:{}",RESULT_RESENDABLE);
		return RESULT_RESENDABLE;
	}

}
