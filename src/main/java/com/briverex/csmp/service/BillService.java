/*
 * Keeps per-day billing and submit counters in Redis hashes, one hash per key built from user id,
 * extension code, gateway id and the day. Each counting method first checks its arguments and then
 * parses time as epoch milliseconds into a yyyyMMdd day. It then takes a connection from
 * m_jedis_util, adds feeValue to one hash field with hincrBy, and returns the connection in
 * finally. init reads the storage name and its settings from configuration, and start resolves the
 * pool by that name, so init and start must both run before any counting call.
 */
package com.briverex.csmp.service;

import com.briverex.csmp.service.user.UserUtils;
import com.ws.cedf.config.ConfigUtils;
import com.ws.cedf.service.IService;
import com.ws.commons.utils.DateUtil;
import com.ws.commons.utils.JedisUtil;
import com.ws.commons.utils.JedisUtilManager;
import com.ws.log.LogUtils;

import java.text.MessageFormat;
import java.util.Date;
import java.util.Map;

import redis.clients.jedis.JedisCommands;

public class BillService implements IService, IBill
{
	/**
	 * Stays null until start runs; every counting method takes its connection here and hands it
	 * back in finally.
	 */
	JedisUtil m_jedis_util = null;

	static final String PARAM_IP = "Ip";
	static final String PARAM_PORT = "Port";
	static final String PARAM_PASSWORD = "Password";
	static final String PARAM_ID = "id";

	/**
	 * Every placeholder receives a String argument, so MessageFormat inserts the values unchanged.
	 * The last placeholder is always the day, which gives a separate hash per day.
	 */
	private static final String GATEWAY_BILL = "BILL:GATEWAY_BILL_{0}_{1}";
	private static final String USER_BILL = "BILL:USER_BILL_{0}_{1}_{2}_{3}";

	private static final String USER_SUBMIT = "BILL:USER_BILL_SUBMIT_{0}_{1}_{2}";
	private static final String GATEWAY_SUBMIT = "BILL:GATEWAY_BILL_SUBMIT_{0}_{1}_{2}_{3}";
	private static final String GATEWAY_REAL_SUBMIT = "BILL:GATEWAY_BILL_REAL_SUBMIT_{0}_{1}_{2}_{3}";

	/**
	 * Result strings are compared with equalsIgnoreCase, so "SUCC" or "FAIL" also match; any other
	 * value matches neither constant.
	 */
	private static final String RPT_STAT_SUCC = "Succ";
	private static final String RPT_STAT_FAIL = "fail";

	String m_ip = null;
	int m_port;
	String m_password = null;
	String m_id = null;
	/**
	 * The name of a storage block: init uses it to look up connection settings, and start uses it
	 * to get the pool.
	 */
	String storageName = null;


	@Override
	public boolean userSubmit(String userid, String sp_code, int feeValue, String time)
	{
		boolean ret = false;
		if (userid == null || userid.isEmpty() || time == null || time.isEmpty())
		{
			return ret;
		}
		// A user for whom UserUtils.isNeedExtNo is false is always counted under an empty
		// extension code. For user u1 this gives the key BILL:USER_BILL_SUBMIT_u1__ followed by
		// the day, with two underscores.
		if (!UserUtils.isNeedExtNo(userid) || sp_code == null || sp_code.isEmpty())
		{
			sp_code = "";
		}

		JedisCommands jedisCmds = null;
		try
		{

			// A non-numeric time makes Long.valueOf throw NumberFormatException, which the catch
			// below logs, so the method returns false and writes nothing.
			String timename = DateUtil.dateToString(new Date(Long.valueOf(time)), "yyyyMMdd");
			String key_cmds = MessageFormat.format(USER_SUBMIT, userid, sp_code, timename);
			jedisCmds = m_jedis_util.getJedis();
			// hincrBy creates the hash and the field at 0 if they are absent, so the first call
			// stores feeValue itself. A negative feeValue lowers the total.
			jedisCmds.hincrBy(key_cmds, "sm", feeValue);
			ret = true;
		} catch (Exception e)
		{
			LogUtils.warn(e);
		} finally
		{
			m_jedis_util.returnResource(jedisCmds);
		}

		return ret;
	}

	@Override
	public boolean userGatewaySubmit(String userid, String spcode, String gwid, int feeValue, String time)
	{
		boolean ret = false;
		if (userid == null || userid.isEmpty() || gwid == null || gwid.isEmpty() || time == null
				|| time.isEmpty())
		{
			return ret;
		}
		if (!UserUtils.isNeedExtNo(userid) || spcode == null || spcode.isEmpty())
		{
			spcode = "";
		}

		JedisCommands jedisCmds = null;
		try
		{

			String timename = DateUtil.dateToString(new Date(Long.valueOf(time)), "yyyyMMdd");
			String key_cmds = MessageFormat.format(GATEWAY_SUBMIT, userid, spcode, gwid, timename);
			jedisCmds = m_jedis_util.getJedis();
			jedisCmds.hincrBy(key_cmds, "sm", feeValue);
			ret = true;
		} catch (Exception e)
		{
			LogUtils.warn(e);
		} finally
		{
			m_jedis_util.returnResource(jedisCmds);
		}

		return ret;
	}

	@Override
	public boolean gatewaySubmit(String userid, String spcode, String gwid, int feeValue, String time)
	{
		boolean ret = false;
		if (userid == null || userid.isEmpty() || gwid == null || gwid.isEmpty() || time == null
				|| time.isEmpty())
		{
			return ret;
		}
		if (!UserUtils.isNeedExtNo(userid) || spcode == null || spcode.isEmpty())
		{
			spcode = "";
		}

		JedisCommands jedisCmds = null;
		try
		{

			String timename = DateUtil.dateToString(new Date(Long.valueOf(time)), "yyyyMMdd");
			// Builds the same four-part key as userGatewaySubmit but in the separate
			// GATEWAY_BILL_REAL_SUBMIT family, so the two totals never mix.
			String key_cmds = MessageFormat.format(GATEWAY_REAL_SUBMIT, userid, spcode, gwid, timename);
			jedisCmds = m_jedis_util.getJedis();
			jedisCmds.hincrBy(key_cmds, "sm", feeValue);
			ret = true;
		} catch (Exception e)
		{
			LogUtils.warn(e);
		} finally
		{
			m_jedis_util.returnResource(jedisCmds);
		}

		return ret;
	}

	@Override
	public boolean gatewayBill(String gwid, int feeValue, String time, String result)
	{
		boolean ret = false;
		if (result == null || result.isEmpty() || gwid == null || gwid.isEmpty() || time == null
				|| time.isEmpty())
		{
			return ret;
		}
		JedisCommands jedisCmds = null;
		try
		{
			String timename = DateUtil.dateToString(new Date(Long.valueOf(time)), "yyyyMMdd");
			// Gateway bill totals are keyed by gateway and day only, without user or extension
			// code.
			String key_cmds = MessageFormat.format(GATEWAY_BILL, gwid, timename);
			jedisCmds = m_jedis_util.getJedis();
			// The two checks are independent; a result that matches neither constant leaves both
			// fields unchanged.
			if (result.equalsIgnoreCase(RPT_STAT_SUCC))
			{
				jedisCmds.hincrBy(key_cmds, "succCount", feeValue);
			}
			if (result.equalsIgnoreCase(RPT_STAT_FAIL))
			{
				jedisCmds.hincrBy(key_cmds, "failCount", feeValue);
			}
			// Returns true whenever the Redis calls did not throw, even when the result matched
			// neither constant and nothing was added.
			ret = true;
		} catch (Exception e)
		{
			LogUtils.warn(e);
		} finally
		{
			m_jedis_util.returnResource(jedisCmds);
		}

		return ret;
	}

	@Override
	public boolean userBill(String userid, String sp_code, String gwid, int feeValue, String time,
			String result)
	{
		boolean ret = false;
		if (userid == null || userid.isEmpty() || gwid == null || gwid.isEmpty() || time == null
				|| time.isEmpty() || result == null || result.isEmpty())
		{
			return ret;
		}
		if (!UserUtils.isNeedExtNo(userid) || sp_code == null || sp_code.isEmpty())
		{
			sp_code = "";
		}
		JedisCommands jedisCmds = null;
		try
		{
			String timename = DateUtil.dateToString(new Date(Long.valueOf(time)), "yyyyMMdd");
			// Fills all four placeholders, so a user bill total is kept separately for each
			// gateway.
			String key_cmds = MessageFormat.format(USER_BILL, userid, sp_code, gwid, timename);
			jedisCmds = m_jedis_util.getJedis();
			if (result.equalsIgnoreCase(RPT_STAT_SUCC))
			{
				jedisCmds.hincrBy(key_cmds, "succCount", feeValue);
			}

			if (result.equalsIgnoreCase(RPT_STAT_FAIL))
			{
				jedisCmds.hincrBy(key_cmds, "failCount", feeValue);
			}
			ret = true;
		} catch (Exception e)
		{
			LogUtils.warn(e);
		} finally
		{
			m_jedis_util.returnResource(jedisCmds);
		}
		return ret;
	}

	@Override
	public void init(Map<String, Object> config)
	{
		if (config == null || config.isEmpty())
		{
			// A missing or empty configuration stops the service from starting at all.
			throw new RuntimeException("BillService config is null");
		}
		storageName = (String) config.get("Storage");
		// The value under "Storage" names a block in the Storage section of the configuration, and
		// Ip, Port and Password are read from that block.
		Map<String, Object> storage_config = (Map<String, Object>) ConfigUtils.getConfig("Storage", (String) config
				.get("Storage"));

		if (storage_config == null || storage_config.isEmpty())
		{
			throw new RuntimeException("BillService config <Storage> is null");
		}

		m_ip = (String) storage_config.get(PARAM_IP);
		if (m_ip == null || m_ip.isEmpty())
		{
			throw new RuntimeException("BillService <Ip> config is null");
		}

		try
		{
			String port = (String) storage_config.get(PARAM_PORT);
			// A missing Port is thrown as a RuntimeException; the catch below handles only
			// NumberFormatException.
			if (port == null || port.isEmpty())
			{
				throw new RuntimeException("BillService <Port> config is null");
			}

			m_port = Integer.valueOf(port);

		} catch (NumberFormatException e)
		{
			LogUtils.warn(e);
		}

		// Unlike Ip and Port, Password is optional and may stay null.
		m_password = (String) storage_config.get(PARAM_PASSWORD);

	}

	@Override
	public void start()
	{

		// Resolves the shared pool by the storage name saved in init, so init must have run first.
		m_jedis_util = JedisUtilManager.getJedisUtilInstance(storageName);

	}

	@Override
	public void stop()
	{
	}
}
