/*
 * Builds form-style parameter strings and posts them to three configured gateway URLs: message
 * send, data send and balance query. init copies the URLs from the config and must run before any
 * call, or the posts go to a null URL. Each call formats its arguments, posts them and returns the
 * raw response text. Any exception is rethrown wrapped in a RuntimeException, so callers see one
 * unchecked failure type.
 */
package com.briverex.csmp.service.gw.http.icc;

import com.ws.commons.utils.HttpRequestUtils;
import com.ws.log.LogUtils;

public class SendApi {

	/**
	 * Names the parameters in the same order that formatParam writes them.
	 */
	static String SMS_PARAM = "userid,pwd,mobile,msgfmt,content,ext,msgid,attime,encodeType";
	String smsSendUrl = null;
	String sendDataUrl = null;
	String balanceUrl = null;
	public void init(ICCHttpConfig config) {
		smsSendUrl = config.getSmsSendUrl();
		sendDataUrl = config.getSendDataUrl();
		balanceUrl = config.getBalanceUrl();
	}
	
	public String smsSend(String userid, String pwd, String mobile, String msgfmt,
			String content, String ext, String msgid, String attime, String encodeType){
		String param = null;
		try {
			param = formatParam(userid,pwd, mobile, msgfmt, content, ext, 
					msgid,attime,encodeType);
			return HttpRequestUtils.sendPost(smsSendUrl, param, false);
		} catch (Exception e) {
			throw new RuntimeException(e);
		} 
	}
	
	public String sendData(String userid, String pwd, String mobile, String msgfmt,
			String content, String ext, String attime, String encodeType){
		String param = null;
		try {
			param = formatParam(userid,pwd, mobile, msgfmt, content, ext,  
					null,attime,encodeType);
			String httpAnswer = HttpRequestUtils.sendPost(sendDataUrl, param, false);
			if (param != null && !param.isEmpty()) {
				// the password is left out of the logged parameters
				String logParam = formatParam(userid, null, mobile, msgfmt, content, ext,
						null, attime, encodeType);
				// The response is logged only when at least one parameter was present.
				LogUtils.debugFormat("调用ICCHttp网关的sendData接口发生数据，发送参数为：{},发送结果为：{}", logParam, httpAnswer);
			}
			return httpAnswer;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public String balance(String userid, String pwd){
		String param = null;
		try {
			// A balance query sends only userid and pwd.
			param = formatParam(userid,pwd,null,null,null,null,
					null,null,null);
			return HttpRequestUtils.sendPost(balanceUrl, param, false);
		} catch (Exception e) {
			throw new RuntimeException(e);
		} 
	}
	
	/**
	 * Appends name=value& for each non-null, non-empty argument in a fixed order, without
	 * URL-encoding the values. encodeType gets no trailing '&'. When encodeType is absent, the
	 * string ends in '&'; for example, userid "u" and pwd "p" give "userid=u&pwd=p&". All-null
	 * input gives an empty string.
	 */
	public String formatParam(String userid, String pwd, String mobile, String msgfmt,
			String content, String ext, 
			String msgid, String attime, String encodeType) {
		StringBuffer sb = new StringBuffer();
		if (userid != null && !userid.isEmpty()) {
			sb.append("userid=").append(userid).append("&");
		}
		if (pwd != null && !pwd.isEmpty()) {
			sb.append("pwd=").append(pwd).append("&");
		}
		if (mobile != null && !mobile.isEmpty()) {
			sb.append("mobile=").append(mobile).append("&");
		}
		if (msgfmt != null && !msgfmt.isEmpty()) {
			sb.append("msgfmt=").append(msgfmt).append("&");
		}
		if (content != null && !content.isEmpty()) {
			sb.append("content=").append(content).append("&");
		}
		if (ext != null && !ext.isEmpty()) {
			sb.append("ext=").append(ext).append("&");
		}
		if (msgid != null && !msgid.isEmpty()) {
			sb.append("msgid=").append(msgid).append("&");
		}
		if (attime != null && !attime.isEmpty()) {
			sb.append("attime=").append(attime).append("&");
		}
		if (encodeType != null && !encodeType.isEmpty()) {
			sb.append("encodeType=").append(encodeType);
		}
		return sb.toString();
	}
	
	
}
