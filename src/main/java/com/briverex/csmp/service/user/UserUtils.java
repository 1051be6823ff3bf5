/*
 * Static facade over a UserService that reads per-user attributes by key and checks access. Most
 * getters cast the getAttribute result to String. auth and checkIP apply the same limitedIp rule
 * through isIpListed, and auth then also compares the password. The service sits in one static
 * field, so all callers share it.
 */
package com.briverex.csmp.service.user;

import com.briverex.csmp.service.UserService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class UserUtils
{
	public final static String AUTH_RESURT_TRUE = "true";
	public final static String AUTH_RESURT_FALSE = "false";
	public final static String AUTH_DESC = "Desc";
	public final static String AUTH_RESURT = "Resurt";
	
	/**
	 * Every static method dereferences this field, so it must be assigned through setUserService
	 * before first use.
	 */
	private static UserService m_userBaseService = null;
	
	/**
	 * An instance method that writes the static field, so setting it on any instance changes it
	 * for all callers.
	 */
	private void setUserService(UserService userBaseService){
		m_userBaseService = userBaseService;
	}
	
	/*****************************************************************************************
	 * 用get方法读取用户信息图簿
	 ******************************************************************************************/
	
	public static String getSignature(String userid)
	{
		return (String) (m_userBaseService.getAttribute(userid, "signature"));
	}

	public static String getNeedReportFlag(String userid)
	{
		return (String) m_userBaseService.getAttribute(userid, "needReportFlag");
	}
	
	public static String getPass(String userid)
	{
		return (String) m_userBaseService.getAttribute(userid, "password");
	}

	public static String getTailNo(String userid)
	{
		return (String) m_userBaseService.getAttribute(userid, "serviceNoPostfix");
	}

	public static String getUserIdByTailNo(String extcode)
	{
		return m_userBaseService.getUserIdByTailNo(extcode);
	}
	
	/**
	 * Returns a map whose Resurt key holds "true" or "false". On failure, Desc holds a type code:
	 * 0 means no IP list, 1 means a password mismatch, 2 means the IP is not listed.
	 */
	public static Map<String, String> auth(String userid, String account, String password,
		String ip)
	{
		String limited_ip = (String) m_userBaseService.getAttribute(userid, "limitedIp");

		Map<String, String> map = new HashMap<String, String>();

		// A missing or empty IP list denies access; only "*" opens it to every address.
		if (limited_ip == null || limited_ip.isEmpty())
		{
			map.put(AUTH_RESURT, AUTH_RESURT_FALSE);
			map.put(AUTH_DESC, "access denied type 0");
		}
		else
		{
			/*
			 * 如果有指定的IP列表,并且当前的IP不在列表中,那么返回认证失败
			 */
			if (limited_ip.equals("*") || isIpListed(limited_ip, ip))
			{
				map.put(AUTH_RESURT, AUTH_RESURT_TRUE);

				/*
				 * 获取用户的密码
				 */
				String pass = (String) m_userBaseService.getAttribute(userid, "password");

				// Only the supplied password is trimmed, so a stored value with surrounding spaces
				// never matches. A null supplied password reaches trim only when a stored password
				// exists.
				if (pass == null || pass.isEmpty() || (!pass.equals(password.trim())))
				{
					map.put(AUTH_RESURT, AUTH_RESURT_FALSE);
					map.put(AUTH_DESC, "access denied type 1");
				}
				else
				{
					map.put(AUTH_RESURT, AUTH_RESURT_TRUE);
				}
			}
			else
			{
				map.put(AUTH_RESURT, AUTH_RESURT_FALSE);
				map.put(AUTH_DESC, "access denied type 2");
			}
		}

		return map;
	}
	
	public static String getUserName(String userid)
	{
		return (String) m_userBaseService.getAttribute(userid, "userName");
	}

	public static String getMoCallbackUrl(String userid)
	{
		return (String) m_userBaseService.getAttribute(userid, "moCallbackUrl");
	}

	public static String getReportCallbackUrl(String userid)
	{
		return (String) m_userBaseService.getAttribute(userid, "reportCallbackUrl");
	}

	public static String getMaxPacketSize(String userid)
	{
		return (String) m_userBaseService.getAttribute(userid, "maxPacketSize");
	}
	
	public static String getMaxRequestTimes(String userid)
	{
		return (String) m_userBaseService.getAttribute(userid, "maxRequestTimes");
	}
	

	public static String[] getUserIds()
	{
		return m_userBaseService.getAllUser();
	}

	/**
	 * Loads the full user list on each call and matches the id exactly.
	 */
	public static boolean isExist(String userid)
	{
		String[] userids = getUserIds();

		if (userids == null || userids.length == 0) { return false; }

		return Arrays.asList(userids).contains(userid);
	}
	
	public static String getFailureRate(String userid)
	{
		return (String) m_userBaseService.getAttribute(userid, "failureRate");
	}
	
	public static boolean checkIP(String userid, String client_ip)
	{
		String limited_ip = (String) m_userBaseService.getAttribute(userid, "limitedIp");

		if (limited_ip == null || limited_ip.isEmpty())
		{
			return false;
		}
		else
		{
			/*
			 * 如果有指定的IP列表,并且当前的IP不在列表中,那么返回认证失败
			 */
			if (limited_ip.equals("*") || isIpListed(limited_ip, client_ip))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	}
	private static boolean isIpListed(String limited_ip, String ip)
	{
		if (ip == null || ip.trim().isEmpty()) { return false; }

		return Arrays.asList(limited_ip.trim().split("[^0-9A-Fa-f.:]+")).contains(ip.trim());
	}

	public static boolean hasLimit(String userid)
	{
		if (userid == null || userid.isEmpty()) { return false; }

		String check_flag = (String) m_userBaseService.getAttribute(userid, "limitStrategy");

		if (check_flag == null || check_flag.isEmpty())
		{
			return false;
		}
		else
		{
			// Only "NoLimit", in any case, turns limiting off; any other non-empty strategy counts
			// as limited.
			return !"NoLimit".equalsIgnoreCase(check_flag);
		}
	}

	public static String getLimitStrategy(String userid)
	{
		return (String) m_userBaseService.getAttribute(userid, "limitStrategy");
	}
	
	public static boolean isNeedExtNo(String userid)
	{
		return m_userBaseService.isNeedExtNo(userid);
	}
}
