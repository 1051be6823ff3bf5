/*
 * Finds the user behind an incoming MO message from its tail number, works out the extension
 * number, and runs the matching MO command when the message body names one. The outcome tells the
 * flow whether the message should still be passed through. It is "NeedPassthrough" when there is
 * no data, no content or no handler, and when the handler returns true or throws. It is
 * "NotNeedPassthrough" only when the handler returns false. init requires the MOCommandService
 * name.
 */
package com.briverex.csmp.job;

import com.briverex.csmp.service.command.ICommandHandle;
import com.briverex.csmp.service.command.MOCommandHandleService;
import com.briverex.csmp.service.user.UserUtils;
import com.ws.cedf.flow.IJob;
import com.ws.cedf.service.ServiceUtils;
import com.ws.log.LogUtils;

import java.util.Map;

/**********************************************************
 *	功能说明：执行MO端命令
 ***********************************************************/
public class ExecuteMoCommandJob implements IJob
{
	//定义的执行结果
	private static final String RESULT_NEEDPASSTHROUGH = "NeedPassthrough";
	private static final String RESULT_NOTNEEDPASSTHROUGH = "NotNeedPassthrough";
	
	String m_mo_command_service = null;
	
	//定义参数名
	static final String PARAM_MO_COMMAND_SERVICE = "MOCommandService";
	
	@Override
	public void init(Map<String, Object> config) 
	{
		if(config == null || config.isEmpty())
		{
			throw new RuntimeException("ExecuteMoCommandJob " + "config is null");
		}
		m_mo_command_service = (String)config.get(PARAM_MO_COMMAND_SERVICE);
		if(m_mo_command_service == null || m_mo_command_service.isEmpty())
		{
			throw new RuntimeException("ExecuteMoCommandJob config <" + PARAM_MO_COMMAND_SERVICE + "> is null");
		}
	}

	@Override
	public String exec(Map<String, Object> data) 
	{
		LogUtils.debugFormat("Exec [ExecuteMoCommandJob],入口参数:{}", data);
		if(data == null || data.isEmpty())
		{
			LogUtils.debugFormat("Exec [ExecuteMoCommandJob],执行结果:{}", RESULT_NEEDPASSTHROUGH);
			return RESULT_NEEDPASSTHROUGH;
		}
		
		String userid = UserUtils.getUserIdByTailNo((String)data.get("tailNo"));
		// userId is written even when the lookup returns null, so later steps see the key either
		// way.
		data.put("userId", userid);
		
		//解析extNo
		if(userid != null && !userid.isEmpty()){
			String match_user_extno  = UserUtils.getTailNo(userid);
			String mo_message_tail_no = (String)data.get("tailNo");
			if(match_user_extno != null && !match_user_extno.isEmpty() && mo_message_tail_no != null && !mo_message_tail_no.isEmpty()){
				// extNo is the part of the message's tail number after the user's own tail number.
				// Example: user tail "123" and message tail "12345" give extNo "45".
				data.put("extNo", mo_message_tail_no.substring(match_user_extno.length()));
			}
		}
		
		
		MOCommandHandleService command_service = (MOCommandHandleService)ServiceUtils.getService(m_mo_command_service);
		String command = (String)data.get("msgContent");
		if(command == null || command.isEmpty())
		{
			LogUtils.debugFormat("Exec [ExecuteMoCommandJob],执行结果:{}", RESULT_NEEDPASSTHROUGH);
			return RESULT_NEEDPASSTHROUGH;
		}
		
		// The whole message content, upper-cased, is the lookup key, so "td" and "TD" resolve to
		// the same handler.
		ICommandHandle command_handle = command_service.getCommandHandle(command.toUpperCase());
		if(command_handle == null)
		{
			LogUtils.debugFormat("Exec [ExecuteMoCommandJob],执行结果:{}", RESULT_NEEDPASSTHROUGH);
			return RESULT_NEEDPASSTHROUGH;
		}
		
		//命令执行异常时仍需透传
		boolean result = true;
		try
		{
			result = command_handle.handle(data);
		}
		catch(Exception ex)
		{
			LogUtils.warn(ex);
		}
		
		LogUtils.debugFormat("Exec [ExecuteMoCommandJob],执行结果:{}", result ? RESULT_NEEDPASSTHROUGH : RESULT_NOTNEEDPASSTHROUGH);
		return result ? RESULT_NEEDPASSTHROUGH : RESULT_NOTNEEDPASSTHROUGH;
	}

}
