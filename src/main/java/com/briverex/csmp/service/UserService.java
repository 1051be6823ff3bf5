/*
 * Keeps two in-memory caches read from Redis: user records from the hash CSMP_USER, and, per user,
 * extension numbers mapped to lists of signatures from the hash CSMP_EXTNO_SIGNATURE. init loads
 * both caches, start launches a daemon thread that reloads them every five minutes and subscribes
 * two pub/sub listeners that patch single entries between reloads, and stop undoes both.
 * processExtNoAndSign reads the caches to decide whether a message's extension number and
 * bracketed signature are acceptable for a user, and which signature to use. getUserIdByTailNo
 * picks the user whose serviceNoPostfix is the longest prefix of an incoming code. All reads go to
 * maps that may be swapped whole by a reload or edited in place by a subscriber.
 */
package com.briverex.csmp.service;

import com.alibaba.fastjson.JSON;
import com.briverex.csmp.service.user.UserUtils;
import com.ws.cedf.config.ConfigUtils;
import com.ws.cedf.service.IService;
import com.ws.commons.utils.JedisUtil;
import com.ws.commons.utils.JedisUtilManager;
import com.ws.log.LogUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import redis.clients.jedis.JedisCommands;
import redis.clients.jedis.JedisPubSub;

/**
 * Lifecycle is init, then start, then stop; stop interrupts the thread created in start, so it
 * relies on start having run.
 */
public class UserService implements IService{

	/**
	 * User id to that user's attributes as parsed from JSON; loadUser replaces the whole map,
	 * UserSubscriber puts or removes single users.
	 */
	Map<String, Map<String,Object>> m_user_map = new ConcurrentHashMap<String, Map<String,Object>>();//<userid,Map<key,value="">>
	/**
	 * User id to extension number to signatures, in the order they appear in the source JSON
	 * array.
	 */
	Map<String, Map<String,List<String>>> m_user_extno_sign_map = new ConcurrentHashMap<String, Map<String,List<String>>>();//<userid,Map<extno,List<k>>>
	
	/**
	 * Set in init before the first load; every Redis read and subscription goes through it.
	 */
	JedisUtil m_jedis_util = null;

	/**
	 * Fails fast with a RuntimeException when config is empty or the named Storage section is
	 * missing or empty, so a misconfigured service never starts.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void init(Map<String, Object> config) {
		
		if(config == null || config.isEmpty()){
			throw new RuntimeException("UserService config is null");
		}
		
		//get redis's config
		Map<String, Object> storage_config = (Map<String, Object>) ConfigUtils.getConfig("Storage",(String)config.get("Storage"));
		if(storage_config == null || storage_config.isEmpty()){
			throw new RuntimeException("UserService config <Storage> is null");
		}
		
		//set UserUtils
		try{
			
			// Creates a UserUtils through its no-arg constructor and calls its declared
			// setUserService with this instance; any reflection failure aborts init.
			Class<UserUtils> clazz = UserUtils.class;
			Method method = clazz.getDeclaredMethod("setUserService", UserService.class);
			method.setAccessible(true);
			UserUtils uu = clazz.newInstance();
			method.invoke(uu, this);
			method.setAccessible(false);
			
		}catch(Exception e){
			LogUtils.warn(e);
			throw new RuntimeException("UserBaseService init for setUserBaseService error during invoke setUserBaseService()"+e.getMessage());
		}
		
		//init redis connection
		m_jedis_util = JedisUtilManager.getJedisUtilInstance((String)config.get("Storage"));
		
		// Both loaders read through m_jedis_util, so they must run after it is assigned above.
		loadUser();
		loadExtNoAndSign();
	}

	AutoUpdateUserThread autoUpdateUserThread = null;
	/**
	 * The thread is a daemon, so it does not keep the JVM alive; its first pass reloads at once,
	 * repeating the load done in init.
	 */
	@Override
	public void start() {
		
		autoUpdateUserThread = new AutoUpdateUserThread();
		autoUpdateUserThread.setDaemon(true);
		autoUpdateUserThread.start();
		
		m_jedis_util.sub(new UserSubscriber(), "UserChannel");
		m_jedis_util.sub(new ExtNoSignSubscriber(), "ExtNoSignatureChannel");
		
	}

	@Override
	public void stop() {
		
		// The flag is set before the interrupt so that, once the sleep ends early, the loop
		// condition sees it and the thread exits instead of reloading again.
		is_exit_flag.set(true);
		autoUpdateUserThread.interrupt();
		
		m_jedis_util.unSub("UserChannel");
		m_jedis_util.unSub("ExtNoSignatureChannel");
		
	}
	
	/**
	 * Rebuilds the user cache from every value of CSMP_USER, each a JSON object keyed by its
	 * userId field; if getJedis or hvals throws, the current map stays as it was.
	 */
	@SuppressWarnings("unchecked")
	private void loadUser(){
		
		JedisCommands jc = null;
		
		try{
			
			Map<String, Map<String,Object>> user_map = new ConcurrentHashMap<String, Map<String,Object>>();
			jc = m_jedis_util.getJedis();
			List<String> user_list = jc.hvals("CSMP_USER");
			if(user_list != null && !user_list.isEmpty()) {
				for (String user : user_list) {
					if(user == null || user.isEmpty()) continue;
					try{
						// A record that fails to parse, or that has no userId, is logged and
						// skipped alone, because ConcurrentHashMap rejects a null key and the
						// inner catch handles it; with a duplicate userId the later value wins.
						Map<String, Object> user_map_temp = JSON.parseObject(user, Map.class);
						user_map.put((String)user_map_temp.get("userId"), user_map_temp);
					} catch (Exception e) {
						//  json parse exception
						LogUtils.warn(e);
					}
				}
			}
			// Swapping in a fully built map means readers see either all the old users or all the
			// new ones.
			m_user_map = user_map;
			
		}catch(Exception e){
			LogUtils.warn(e);
		}finally{
			m_jedis_util.returnResource(jc);
		}
		
	}
	
	@SuppressWarnings("unchecked")
	private void loadExtNoAndSign(){
		
		JedisCommands jc = null;
		
		try{
			
			jc = m_jedis_util.getJedis();

			// Built aside and swapped in below, like loadUser. A parse failure for any one
			// user aborts the whole reload, and the previous map is kept.
			Map<String, Map<String,List<String>>> user_extno_sign_map = new ConcurrentHashMap<String, Map<String,List<String>>>();
			// Hash keys are user ids; each value is a JSON array of objects with extNo and
			// extSign.
			Set<String> userid_set = jc.hkeys("CSMP_EXTNO_SIGNATURE");
			if(userid_set != null && !userid_set.isEmpty()){
				for(String userid : userid_set){
					if(userid == null || userid.isEmpty()) continue;
					String json_str = jc.hget("CSMP_EXTNO_SIGNATURE", userid);
					List<Map<String,Object>> temp_list = JSON.parseObject(json_str, List.class);
					Map<String,List<String>> extno_sign_map = new ConcurrentHashMap<String, List<String>>();
					String extNo = null;
					String sign = null;
					List<String> sign_list = null;
					// Groups signs by extNo: for
					// [{extNo:01,extSign:A},{extNo:01,extSign:B},{extNo:02,extSign:C}] the user
					// gets {01:[A,B], 02:[C]}.
					for(Map<String,Object> temp_map : temp_list){
						extNo = (String)temp_map.get("extNo");
						sign = (String)temp_map.get("extSign");
						sign_list = extno_sign_map.get(extNo);
						if(sign_list == null){
							sign_list = new ArrayList<String>();
						}
						sign_list.add(sign);
						extno_sign_map.put(extNo, sign_list);
					}
					user_extno_sign_map.put(userid, extno_sign_map);
				}
			}
			m_user_extno_sign_map = user_extno_sign_map;
		
		}catch(Exception e){
			LogUtils.warn(e);
		}finally{
			m_jedis_util.returnResource(jc);
		}
		
	}
	
	/**
	 * Returns null for an empty user or attribute and for an unknown user; the cast to T is
	 * unchecked, so a wrong type only shows up as a ClassCastException where the caller assigns
	 * it.
	 */
	public <T> T getAttribute(String user,String attribute){
		
		if(user == null || user.isEmpty() || attribute == null || attribute.isEmpty()){
			return null;
		}
		
		return (T)( m_user_map.get(user)==null ? null : m_user_map.get(user).get(attribute) );
		
	}
	
	
	/**
	 * Returns a map with result yes or no, the signature to apply and the extension number to use;
	 * it starts as no with empty strings, and each failed check returns it unchanged.
	 */
	public Map<String,String> processExtNoAndSign(String userid , String extNo , String msgContent){
		
		Map<String,String> result_map = new HashMap<String ,String>();
		result_map.put("result", "no");//default is no
		result_map.put("sign", "");
		result_map.put("extNo", "");
		
		//check userid
		if(userid == null || userid.isEmpty()) return result_map;
		
		//get user's config
		String needExtNo = (String)getAttribute(userid, "needExtNo");
		String needExtSign = (String)getAttribute(userid, "needExtSign");
		String signer = (String)getAttribute(userid, "signer");
		String signPosition = (String)getAttribute(userid, "signPosition");
		
		// Null extNo and msgContent become empty strings, so the checks below can call isEmpty,
		// startsWith and endsWith on them.
		extNo = extNo == null ? "" : extNo;
		msgContent = msgContent == null ? "" : msgContent;
		
		// A user who lacks any of needExtNo, needExtSign or signer is rejected; needExtNo and
		// needExtSign compare case-insensitively to Yes, while signer must exactly match Customer,
		// Platform or Channel, and any other signer leaves the result at no.
		if(needExtNo ==null || needExtNo.isEmpty() || needExtSign == null || needExtSign.isEmpty() || signer == null || signer.isEmpty()){
			return result_map;
		}
		
		/*
		 * #EXTNO  EXTSIGN  	  xxxxxxxxxxxxxx签名
		 * #yes	   yes      -> ok, method1(send/receive) : check extNo & sign					   method2(like dx) : customer's sign 
		 * #yes    no       -> ok, validate extNo , send busi data to meipcs , no send data to dx , no create report(update r_smsrtp)
		 * #no     yes      -> ok， method1(send/receive) : check [customer's sign] ,new process 	method2(like dx) : customer's sign
		 * #no     no       -> ok， method1(send/receive) : nothing to do						method2(like dx) : nothing to do
		 */
		if("Yes".equalsIgnoreCase(needExtNo)){//需要拓展号
			
			if("Yes".equalsIgnoreCase(needExtSign)){//需要拓展号且需要标识
				
				if("Customer".equals(signer)){//客户自签
					if(checkExtNoAndSign(userid, signPosition, extNo, msgContent)){
						result_map.put("result", "yes");
						result_map.put("sign", "");
						result_map.put("extNo", extNo);
					}else{
						return result_map;
					}
				}else if("Platform".equals(signer)){//平台替签
					if(checkExtNo(userid, extNo)){
						result_map.put("result", "yes");
						// For extNo 01 with signs [X,Y] this yields yes, X, 01; an empty extNo
						// passes checkExtNo and takes the user's default signature attribute.
						result_map.put("sign", getSignature(userid, extNo));
						result_map.put("extNo", extNo);
					}else{
						return result_map;
					}
				}else if("Channel".equals(signer)){//通道替签
					if(checkExtNo(userid, extNo)){
						result_map.put("result", "yes");
						result_map.put("sign", "");
						result_map.put("extNo", extNo);
					}else{
						return result_map;
					}
				}
				
			}else{//需要拓展号且不需要标识
				
				if("Customer".equals(signer)){//客户自签
					if(checkSign(userid, signPosition, msgContent)){
						result_map.put("result", "yes");
						result_map.put("sign", "");
						result_map.put("extNo", extNo);
					}else{
						return result_map;
					}
				}else if("Platform".equals(signer)){//平台替签
					result_map.put("result", "yes");
					// The default signature is used even when an extNo was given, because the
					// signs for that extNo are not looked up here.
					result_map.put("sign", getSignature(userid, ""));
					result_map.put("extNo", extNo);
				}else if("Channel".equals(signer)){//通道替签
					result_map.put("result", "yes");
					result_map.put("sign", "");
					result_map.put("extNo", extNo);
				}
				
			}
			
		}else{//不需要拓展号
			
			// Only Customer can reach yes in this branch; Platform and Channel leave the default
			// no.
			if("Yes".equalsIgnoreCase(needExtSign)){//不需要拓展号但需要标识
				
				if("Customer".equals(signer)){//客户自签
					if(checkSign(userid, signPosition, msgContent)){
						result_map.put("result", "yes");
						result_map.put("sign", "");
						result_map.put("extNo", "");
					}else{
						return result_map;
					}
				}else if("Platform".equals(signer)){//平台替签
					//worry,not to do ??
				}else if("Channel".equals(signer)){//通道替签
					//worry,not to do ??
				}
				
			}else{//不需要拓展号且不需要标识
				
				if("Customer".equals(signer)){//客户自签
					if(checkSign(userid, signPosition, msgContent)){
						result_map.put("result", "yes");
						result_map.put("sign", "");
						result_map.put("extNo", "");
					}else{
						return result_map;
					}
				}else if("Platform".equals(signer)){//平台替签
					result_map.put("result", "yes");
					result_map.put("sign", getSignature(userid, ""));
					result_map.put("extNo", "");
				}else if("Channel".equals(signer)){//通道替签
					result_map.put("result", "yes");
					result_map.put("sign", "");
					result_map.put("extNo", "");
				}
				
			}
			
		}
		
		// Reached with the default no only when signer matched none of the three names.
		return result_map;
	}
	
	/**
	 * An empty extNo is accepted without a lookup; otherwise the user must have an extNo map that
	 * contains it as a key, whatever its signs.
	 */
	private boolean checkExtNo(String userid , String extNo){
		
		if(extNo.isEmpty()) return true;
		Map<String,List<String>> extno_sign_map = m_user_extno_sign_map.get(userid);
		if(extno_sign_map == null || extno_sign_map.isEmpty()) return false;
		
		return extno_sign_map.containsKey(extNo);
	}
	
	/**
	 * Passing an empty extNo makes checkExtNoAndSign try signs stored under the empty key first,
	 * then the user's default signature.
	 */
	private boolean checkSign(String userid, String signPosition, String msgContent){
		return checkExtNoAndSign(userid, signPosition, "", msgContent);
	}
	
	/*
	 * sign : yyyyy
	 * sign : 【xxxxxxxxxxxx】+#extno+msg
	 * sign : xxxxxxxxxxxx签名+#extno+msg
	 * sign : 【yyyyy】msg
	 */
	private boolean checkSignByPosition(String signPosition, String msgContent , String sign){
		
		// With sign ABC, Front requires the message to start with 【ABC】 or [ABC]; any other
		// position value, including null, requires it to end with one of them.
		if("Front".equalsIgnoreCase(signPosition)){//前置

			if (!msgContent.startsWith(this.formatSign(sign, true)) && !msgContent.startsWith(this.formatSign(sign, false))) {
				return false;
			}

		}else{//后置

			if (!msgContent.endsWith(this.formatSign(sign, true)) && !msgContent.endsWith(this.formatSign(sign, false))) {
				return false;
			}
			
		}
		
		return true;
		
	}
	
	/**
	 * true wraps in full-width brackets 【】, false in ASCII []; a null sign is appended as the text
	 * null by StringBuffer.
	 */
	private String formatSign(String sign , boolean sbc_flag){
		
		StringBuffer sb = new StringBuffer();
		if(sbc_flag){
			return sb.append("【").append(sign).append("】").toString();
		}else{
			return sb.append("[").append(sign).append("]").toString();
		}
		
	}
	
	/**
	 * Tries each signature listed for extNo in order and returns on the first match; only when
	 * extNo is empty does it fall back to the user's signature attribute, so a non-empty extNo
	 * with no matching stored sign fails.
	 */
	private boolean checkExtNoAndSign(String userid, String signPosition, String extNo, String msgContent){
		
		Map<String,List<String>> extno_sign_map = m_user_extno_sign_map.get(userid);
		String sign = null;
		if(extno_sign_map != null){
			
			List<String> sign_list = null;
			
			if(extno_sign_map.containsKey(extNo)){
				
				sign_list = extno_sign_map.get(extNo);
				if(sign_list != null){
					for(int i=0;i<sign_list.size();i++){
						sign = sign_list.get(i);
						if(checkSignByPosition(signPosition,msgContent,sign)){
							return true;
						}
					}
					
				}
				
			}
		}
		
		//get default sign
		if(extNo.isEmpty()){
			// If the user has no signature attribute, null reaches formatSign and the check looks
			// for a bracketed null.
			sign = (String)getAttribute(userid, "signature");
			return checkSignByPosition(signPosition,msgContent,sign);
		}
		
		return false;
		
	}
	
	/**
	 * Callers must pass a non-null extNo; processExtNoAndSign turns null into an empty string
	 * before calling.
	 */
	private String getSignature(String userid, String extNo){
		
		if(userid == null || userid.isEmpty()) return null;
		
		Map<String,List<String>> extno_sign_map = m_user_extno_sign_map.get(userid);
		String sign = "";
		
		// An empty extNo gives the default signature attribute, or an empty string when none is
		// set.
		if(extNo.isEmpty()){
			sign = (String)getAttribute(userid, "signature");
			return sign == null ? "" : sign;
		}
		
		// For a known extNo only the first sign in its list is returned.
		if(extno_sign_map != null) {
			
			List<String> sign_list = null;
			
			if(extno_sign_map.containsKey(extNo)){
				
				sign_list = extno_sign_map.get(extNo);
				if(sign_list != null && !extNo.isEmpty()){
					sign = sign_list.get(0);
					return sign == null ? "" : sign;
				}
				
			}
			
		}
			
		// null means the extNo is not in the user's map, which differs from the empty string
		// returned for a missing default.
		return null;
	}
	
	/**
	 * Matches a code against each user's serviceNoPostfix: an exact match returns at once,
	 * otherwise the longest postfix that is a prefix of the code wins.
	 */
	public String getUserIdByTailNo(String extCode) {
		
		// Null or blank codes are treated as empty; trimming applies to both sides before
		// comparing.
		if(extCode == null || (extCode=extCode.trim()).isEmpty()) extCode = "";
		
		Iterator<Entry<String, Map<String, Object>>> iterator = m_user_map.entrySet().iterator();
		
		int current_ext_no_length = 0;
		String result_userid = null;
		
		while(iterator.hasNext()){
			Entry<String, Map<String, Object>> entry = iterator.next();
			String userid = entry.getKey();
			Map<String, Object> user = entry.getValue();
			String temp_ext_code = (String)user.get("serviceNoPostfix");
			if(temp_ext_code == null || (temp_ext_code=temp_ext_code.trim()).isEmpty()) temp_ext_code = "";
			
			// For code 12345 and postfixes 12, 123 and empty, the result is the user with 123; an
			// empty postfix never wins as a prefix, because its length 0 is not greater than the
			// starting length 0, and it matches only an empty code exactly.
			if(extCode.equals(temp_ext_code)) {
				return userid; 
			} else if( extCode.startsWith(temp_ext_code) ) {
				if(current_ext_no_length < temp_ext_code.length()) {
					current_ext_no_length = temp_ext_code.length();
					result_userid = userid;
				}
			}
		}
		return result_userid;
	}
	
	/**
	 * Shared between stop and the reload thread; AtomicBoolean makes the write from stop visible
	 * to the loop.
	 */
	AtomicBoolean is_exit_flag = new AtomicBoolean(false);
	
	/**
	 * Each pass reloads both caches, logs any exception, then sleeps five minutes; an interrupt
	 * ends the sleep and the loop then checks the flag.
	 */
	class AutoUpdateUserThread extends Thread{
		
		@Override
		public void run(){
			
			while(!is_exit_flag.get()){
				
				try{
					loadUser();
					loadExtNoAndSign();
				}catch(Exception e){
					LogUtils.warn(e);
				}
				
				try {  TimeUnit.MINUTES.sleep(5);  } catch (InterruptedException e) {  }
				
			}
			
			is_exit_flag.set(true);
		}
		
	}
	
	/**
	 * Applies one user change per message on UserChannel to the live m_user_map, so changes show
	 * up before the next full reload.
	 */
	class UserSubscriber extends JedisPubSub{

		@SuppressWarnings("unchecked")
		@Override
		public void onMessage(String channel, String message) {
			
			if(!"UserChannel".equals(channel)) return;
			
			//remove@#{}
			//add@#{}
			//update@#{}
			
			if(message == null || message.isEmpty() || !message.contains("@#") || message.split("@#").length != 2) return;
			
			// The message must be action@#json and split into exactly two pieces; a payload
			// containing @# itself, or an empty part after the separator, which split drops, makes
			// it ignored.
			try{
				
				String action = message.split("@#")[0];
				String user = message.split("@#")[1];

				// remove deletes by the userId inside the JSON; add and update both overwrite that
				// user's whole attribute map; other actions do nothing.
				if("remove".equalsIgnoreCase(action)){
					
					try{

						Map<String, Object> user_map = JSON.parseObject(user, Map.class);
						if(user_map == null || user_map.isEmpty()) return;

						m_user_map.remove((String)user_map.get("userId"));

					}catch(Exception e){
						LogUtils.warn(e);
					}
					
				}else if("add".equalsIgnoreCase(action) || "update".equalsIgnoreCase(action)){
					
					try{

						Map<String, Object> user_map = JSON.parseObject(user, Map.class);
						if(user_map == null || user_map.isEmpty()) return;

						m_user_map.put((String)user_map.get("userId"), user_map);

					}catch(Exception e){
						LogUtils.warn(e);
					}
					
				}
				
			}catch(Exception e){
				LogUtils.warn(e);
			}
			
		}
		
		/**
		 * The pattern and subscription callbacks only delegate to JedisPubSub; this listener acts
		 * only in onMessage.
		 */
		@Override
		public void onPMessage(String pattern, String channel, String message){
			super.onPMessage(pattern, channel, message);
		}

		@Override
		public void onPSubscribe(String pattern, int subscribedChannels){
			super.onPSubscribe(pattern, subscribedChannels);
		}

		@Override
		public void onPUnsubscribe(String pattern, int subscribedChannels){
			super.onPUnsubscribe(pattern, subscribedChannels);
		}

		@Override
		public void onSubscribe(String channel, int subscribedChannels){
			super.onSubscribe(channel, subscribedChannels);
		}

		@Override
		public void onUnsubscribe(String channel, int subscribedChannels){
			super.onUnsubscribe(channel, subscribedChannels);
		}
		
	}
	
	/**
	 * Applies per-user extension-number changes from ExtNoSignatureChannel, each message being
	 * action@#userid@#jsonArray split into exactly three pieces.
	 */
	class ExtNoSignSubscriber extends JedisPubSub{

		@SuppressWarnings("unchecked")
		@Override
		public void onMessage(String channel, String message) {
			
			if(!"ExtNoSignatureChannel".equals(channel)) return;
			
			//remove@#userid@#[]
			//add@#userid@#[]
			//update@#userid@#[]
			
			if(message == null || message.isEmpty() || !message.contains("@#") || message.split("@#").length != 3) return;
			
			try{
				
				String action = message.split("@#")[0];
				String userid = message.split("@#")[1];
				String extno_sign = message.split("@#")[2];

				if("remove".equalsIgnoreCase(action)){
					
					try{

						// For remove, an empty array drops the user's whole entry, while a
						// non-empty array replaces it with the list given, just as add and update
						// do.
						if(extno_sign == null){
							m_user_extno_sign_map.remove(userid);
							return;
						}
						
						List<Map<String,Object>> temp_list = JSON.parseObject(extno_sign, List.class);
						if(temp_list == null || temp_list.isEmpty()){
							m_user_extno_sign_map.remove(userid);
							return;
						}
						
						Map<String,List<String>> extno_sign_map = new ConcurrentHashMap<String, List<String>>();
						String extNo = null;
						String sign = null;
						List<String> sign_list = null;
						for(Map<String,Object> temp_map : temp_list){
							extNo = (String)temp_map.get("extNo");
							sign = (String)temp_map.get("extSign");
							sign_list = extno_sign_map.get(extNo);
							if(sign_list == null){
								sign_list = new ArrayList<String>();
							}
							sign_list.add(sign);
							extno_sign_map.put(extNo, sign_list);
						}

						m_user_extno_sign_map.put(userid, extno_sign_map);
						
					}catch(Exception e){
						LogUtils.warn(e);
					}
					
				}else if("add".equalsIgnoreCase(action) || "update".equalsIgnoreCase(action)){
					
					try{

						// The user's map is rebuilt only from this message, replacing and not
						// merging the previous entries; an empty array leaves the user unchanged.
						List<Map<String,Object>> temp_list = JSON.parseObject(extno_sign, List.class);
						if(temp_list == null || temp_list.isEmpty()) return;
						
						Map<String,List<String>> extno_sign_map = new ConcurrentHashMap<String, List<String>>();
						String extNo = null;
						String sign = null;
						List<String> sign_list = null;
						for(Map<String,Object> temp_map : temp_list){
							extNo = (String)temp_map.get("extNo");
							sign = (String)temp_map.get("extSign");
							sign_list = extno_sign_map.get(extNo);
							if(sign_list == null){
								sign_list = new ArrayList<String>();
							}
							sign_list.add(sign);
							extno_sign_map.put(extNo, sign_list);
						}

						m_user_extno_sign_map.put(userid, extno_sign_map);
						
					}catch(Exception e){
						LogUtils.warn(e);
					}
					
				}
				
			}catch(Exception e){
				LogUtils.warn(e);
			}
			
		}
		
		/**
		 * Pass-through callbacks as in UserSubscriber; only onMessage has behaviour.
		 */
		@Override
		public void onPMessage(String pattern, String channel, String message){
			super.onPMessage(pattern, channel, message);
		}

		@Override
		public void onPSubscribe(String pattern, int subscribedChannels){
			super.onPSubscribe(pattern, subscribedChannels);
		}

		@Override
		public void onPUnsubscribe(String pattern, int subscribedChannels){
			super.onPUnsubscribe(pattern, subscribedChannels);
		}

		@Override
		public void onSubscribe(String channel, int subscribedChannels){
			super.onSubscribe(channel, subscribedChannels);
		}

		@Override
		public void onUnsubscribe(String channel, int subscribedChannels){
			super.onUnsubscribe(channel, subscribedChannels);
		}
		
	}

	/**
	 * Returns a copy of the user ids present at the moment of the call; later reloads or messages
	 * do not change the array.
	 */
	public String[] getAllUser() {
		Set<String> key_set = m_user_map.keySet();
		int len = key_set.size();
		String[] user_names = new String[len];
		key_set.toArray(user_names);
		return user_names;
	}

	/**
	 * True only when the user has at least one extension number entry, whatever the user's
	 * needExtNo attribute says.
	 */
	public boolean isNeedExtNo(String userid) {
		return m_user_extno_sign_map.containsKey(userid)
				&& m_user_extno_sign_map.get(userid) != null
				&& (!m_user_extno_sign_map.get(userid).isEmpty());
	}

	
}
