/*
 * Runs the CMPP listening loop: it opens a server socket on the configured port, wraps each
 * accepted connection in a CMPPClientPeer started as its own thread, and keeps a registry of peers
 * keyed first by user id and then by peer id. Messages and status reports coming from the plugin
 * are routed through that registry to one of the user's connections. A nested thread sends a
 * heartbeat to every registered peer every 30 seconds. Registry lookups, lazy creation and removal
 * of per-user maps, and the heartbeat snapshot all synchronize on the outer Hashtable, so each
 * compound step happens as one unit.
 */
package com.briverex.ump.messageplugin.cmpp20server;

import com.briverex.csmp.commons.RedisSpeedLimit;
import com.briverex.csmp.service.IComunicationService;
import com.briverex.ump.messageplugin.cmpp20server.storage.IStorage;
import com.ws.commons.utils.SpyedThread;
import com.ws.log.LogUtils;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

//-----------------------------------------------------------------------------
public class CMPPServer extends SpyedThread {

	//-------------------------------------------------------------------------
	CMPPServerConfig				m_cmpp_server_config				= null;		// CMPPServer配置参数类

	int								m_gateway_code 						= 0;		// 网关代码
	ServerSocket					m_server_socket 					= null;		// 服务器端口
	int								m_port;																		// 服务端口
	// 客户端信息列表
	// 第一维:用户id,第二维:客户端节点,
	Hashtable<String, Hashtable<String, CMPPClientPeer>>				m_client_peer_list 	= new Hashtable<String, Hashtable<String, CMPPClientPeer>>();
	// 长连接检测线程
	AlivePacketSendThread			m_alive_packet_send_thread 			= null;

	/**
	 * Passed unchanged to every CMPPClientPeer, so all connections share this one handler.
	 */
	private IComunicationService				m_handler 							= null;

	IStorage<Map<String,Object>>	m_storage 							= null;

	/**
	 * One limiter, initialized once from the SpeedLimit map in the constructor, is handed to every
	 * accepted connection rather than each peer getting its own instance.
	 */
	RedisSpeedLimit					m_redis_speed_limit 				= new RedisSpeedLimit();

	//-------------------------------------------------------------------------
	public CMPPServer(IComunicationService handler, CMPPServerConfig cmpp_server_config, IStorage<Map<String, Object>> storage) {
		setThreadName("CMPP服务监听线程");
		setThreadDesc("CMPPServer插件中，接收来自客户端的连接请求，并生成对应客户端的服务处理线程");

		m_handler = handler;
		m_cmpp_server_config = cmpp_server_config;
		// Gateway code and port are copied here, so later changes to the config object, such as
		// through CMPPServerConfig.setConfig, do not move a server that is already listening.
		m_gateway_code = m_cmpp_server_config.getGateWayCode();
		m_port = m_cmpp_server_config.getListenPort();

		m_storage = storage;

		m_redis_speed_limit.init(m_cmpp_server_config.getLimitSpeedConfig());
	}

	//-------------------------------------------------------------------------
	@Override
	public void run() {
		m_is_exited = false;

		// The heartbeat thread starts before the port is opened and is told to exit only after the
		// accept loop below ends.
		m_alive_packet_send_thread = new AlivePacketSendThread();
		m_alive_packet_send_thread.start();

		LogUtils.info("建立" + m_port + "服务端口...");

		//建立服务端口
		try{
			// If binding fails, for example because the port is taken, the exception is logged and
			// m_server_socket stays null, which the check below turns into an early return with
			// the thread marked exited.
			m_server_socket = new ServerSocket(m_port);
		}catch(Exception e){
			e.printStackTrace();
			LogUtils.error(e);
		}

		if(m_server_socket == null){
			LogUtils.info(m_port + "服务端口建立失败！！！");

			m_is_exited = true;
			return;
		}

		LogUtils.info(m_port + "服务端口建立成功！");
		Socket client_socket;
		//监听客户端连接，并为每一个客户端连接生成一个对应的服务线程
		while(m_exit_flag == false){
			// Failures in accept or in socket setup are swallowed and the loop tries again; after
			// exitBlocking closes the socket, accept throws and the loop ends once m_exit_flag is
			// found true.
			try{
				idle();
				client_socket = m_server_socket.accept();
				busy();

				if(client_socket == null){
					continue;
				}

				// A timeout of 0 makes reads on this socket block without limit; the 350000-byte
				// buffer sizes are requests the operating system may adjust.
				client_socket.setSoTimeout(0);
				client_socket.setSendBufferSize(350000);
				client_socket.setReceiveBufferSize(350000);

				// Each connection gets its own peer thread built with this server, the shared
				// handler, storage and speed limiter; nothing here puts it into
				// m_client_peer_list.
				CMPPClientPeer client_thread = new CMPPClientPeer(m_handler , this, m_cmpp_server_config, client_socket, m_storage, m_redis_speed_limit);
				client_thread.start();
			}
			catch(Exception e){
			}
		}

		m_alive_packet_send_thread.exit();

		m_is_exited = true;
	}

	//-------------------------------------------------------------------------
	@Override
	protected void exitBlocking() {
		// 关闭服务器端口
		if(m_server_socket != null){
			try{
				// Closing the socket is what wakes a thread blocked in ServerSocket.accept, which
				// then throws a SocketException; interrupt alone does not unblock it.
				m_server_socket.close();
			}catch(Exception e){
			}
		}

		interrupt();
	}

	//-------------------------------------------------------------------------
	@Override
	public int getBusyDegree() {
		return 100;
	}

	//-------------------------------------------------------------------------
	public void closeClient(String user_id) {
		// Works on a snapshot copy, so peers are closed without holding the registry lock; null
		// means the user has no entry.
		ArrayList<CMPPClientPeer> user_client_peer_list = getClientPeerList(user_id);
		if(user_client_peer_list == null){
			return;
		}
		for(CMPPClientPeer client_peer : user_client_peer_list){
			client_peer.close();
		}
	}

	//-------------------------------------------------------------------------
	public void closeClient(String user_id, int client_peer_id) {
		// Peer ids are stored as decimal strings, so the lookup uses client_peer_id + "".
		CMPPClientPeer client_peer = getClientPeer(user_id, client_peer_id);
		if(client_peer != null){
			client_peer.close();
		}
	}

	//-------------------------------------------------------------------------
	public void closeAllClients() {
		// Unlike closeClient, every peer is closed while the registry lock is held.
		synchronized(m_client_peer_list){
			Hashtable<String, CMPPClientPeer> user_client_peer_list;
			CMPPClientPeer client_peer;
			Enumeration<Hashtable<String, CMPPClientPeer>> user_enum = m_client_peer_list.elements();
			while(user_enum.hasMoreElements()){
				user_client_peer_list = user_enum.nextElement();
				Enumeration<CMPPClientPeer> peer_enum = user_client_peer_list.elements();
				while(peer_enum.hasMoreElements()){
					client_peer = peer_enum.nextElement();
					client_peer.close();
				}
			}
		}
	}

	//-------------------------------------------------------------------------
	public void receiveMessage(Map<String, Object> message) {
		// Each message goes to one randomly chosen connection of its user; if the user has no
		// connection, the message is dropped without notice.
		CMPPClientPeer client_peer = getClientPeer((String)message.get("userId"));
		if(client_peer != null){
			try{
				// A failure while handing over closes that connection and logs it; the message is
				// not retried on another connection of the same user.
				client_peer.receiveMessage(message);
			}catch(Exception e){
				// 关闭客户端
				client_peer.close();
				e.printStackTrace();
				LogUtils.warn(e);
			}
		}
	}

	//-------------------------------------------------------------------------
	public void receiveMessageReply(Map<String, Object> message_reply) {
	}

	//-------------------------------------------------------------------------
	public void receiveMessageReport(Map<String, Object> message_report) {
		// Same routing as receiveMessage, except that a failure closes the peer without logging.
		CMPPClientPeer client_peer = getClientPeer((String)message_report.get("userId"));
		if(client_peer == null){
			return;
		}

		try{
			client_peer.receiveMessageReport(message_report);
		}catch(Exception e){
			// 关闭客户端
			client_peer.close();
		}
	}

	//-------------------------------------------------------------------------
	public void receiveMessageReportReply(Map<String, Object> message_report_reply) {
	}

	//-----------------------------------------------------------------------------
	protected void putClientPeer(String user_id, int client_peer_id, CMPPClientPeer client_peer) {
		// A null user id or peer makes Hashtable throw, which is swallowed here, so nothing is
		// registered.
		try {
			synchronized (m_client_peer_list) {
				// The inner map for a user is created on that user's first registered connection.
				Hashtable<String, CMPPClientPeer> user_client_peer_list = m_client_peer_list.get(user_id);
				if (user_client_peer_list == null) {
					user_client_peer_list = new Hashtable<String, CMPPClientPeer>();
					m_client_peer_list.put(user_id, user_client_peer_list);
				}

				user_client_peer_list.put(client_peer_id + "", client_peer);
			}
		} catch (Exception e) {
		}
	}

	//-----------------------------------------------------------------------------
	protected ArrayList<CMPPClientPeer> getClientPeerList(String user_id) {
		// Returns a copy rather than the live inner map, so callers can iterate and close peers
		// while other threads change the registry; null, not an empty list, signals an unknown
		// user.
		ArrayList<CMPPClientPeer> result = new ArrayList<CMPPClientPeer>();

		synchronized (m_client_peer_list) {
			Hashtable<String, CMPPClientPeer> user_client_peer_list = m_client_peer_list.get(user_id);
			if (user_client_peer_list != null) {
				Enumeration<CMPPClientPeer> peer_enum = user_client_peer_list.elements();
				while (peer_enum.hasMoreElements()) {
					result.add(peer_enum.nextElement());
				}
			} else {
				return null;
			}
		}

		return result;
	}

	//-----------------------------------------------------------------------------
	protected CMPPClientPeer getClientPeer(String user_id) {
		ArrayList<CMPPClientPeer> user_client_peer_list = getClientPeerList(user_id);
		// Example of the choice below: with three connections and Math.random() returning 0.4237,
		// index is 423700 % 3 = 1, so the second peer in enumeration order is used.
		if(user_client_peer_list == null || user_client_peer_list.size() == 0){
			return null;
		}
		else{
			// 随机选择该用户的一个客户端连接
			int index = (int)(Math.random() * 1000000) % user_client_peer_list.size();
			return user_client_peer_list.get(index);
		}
	}

	//-----------------------------------------------------------------------------
	protected CMPPClientPeer getClientPeer(String user_id, int client_peer_id) {
		synchronized (m_client_peer_list) {
			Hashtable<String, CMPPClientPeer> user_client_peer_list = m_client_peer_list.get(user_id);
			if (user_client_peer_list != null) {
				return user_client_peer_list.get(client_peer_id + "");
			} else {
				return null;
			}
		}
	}

	//-----------------------------------------------------------------------------
	protected CMPPClientPeer removeClientPeer(String user_id, int client_peer_id) {
		synchronized (m_client_peer_list) {
			Hashtable<String, CMPPClientPeer> user_client_peer_list = m_client_peer_list.get(user_id);
			if (user_client_peer_list != null) {
				// Removing a user's last peer also drops the user's entry, so getClientPeerList
				// returns null for that user again.
				CMPPClientPeer client_peer = user_client_peer_list.remove(client_peer_id + "");
				if (user_client_peer_list.size() == 0) {
					m_client_peer_list.remove(user_id);
				}

				return client_peer;
			} else {
				return null;
			}
		}
	}

	//-----------------------------------------------------------------------------
	class AlivePacketSendThread extends SpyedThread {

		//对象模式的构造
		public AlivePacketSendThread() {
			setThreadName("CMPP心跳检测线程");
			setThreadDesc("CMPPServer插件中，每隔30秒向所有的客户端发送心跳检测包，以维持与客户端的长连接");
		}

		@Override
		public void run() {
			m_is_exited = false;
			while (m_exit_flag == false) {
				idle();
				try {
					// Sleeping first puts the first heartbeat about 30 seconds after start; an
					// interrupt from exitBlocking cuts the sleep short and is ignored, so the
					// heartbeat round below still runs before the loop condition is checked again.
					Thread.sleep(30000);
				} catch (Exception e) {
				}
				busy();

				// Peers are copied under the lock so that sendAlivePacket runs without holding it,
				// letting connections register or leave meanwhile.
				ArrayList<CMPPClientPeer> client_peer_list = new ArrayList<CMPPClientPeer>();
				synchronized(m_client_peer_list){
					Hashtable<String, CMPPClientPeer> user_client_peer_list;
					CMPPClientPeer client_peer;
					Enumeration<Hashtable<String, CMPPClientPeer>> user_enum = m_client_peer_list.elements();
					while(user_enum.hasMoreElements()){
						user_client_peer_list = user_enum.nextElement();
						Enumeration<CMPPClientPeer> peer_enum = user_client_peer_list.elements();
						while(peer_enum.hasMoreElements()){
							client_peer = peer_enum.nextElement();
							client_peer_list.add(client_peer);
						}
					}
				}

				for (CMPPClientPeer client_peer : client_peer_list) {
					// Each peer has its own try, so one failing peer does not stop heartbeats to
					// the rest.
					try {
						client_peer.sendAlivePacket();
					} catch (Exception e) {
					}
				}
			}
			m_is_exited = true;
		}

		//---------------------------------------------------------------------
		@Override
		protected void exitBlocking() {
			// Interrupting wakes the thread from its 30-second sleep.
			interrupt();
		}
	}

	//-----------------------------------------------------------------------------
}

//-----------------------------------------------------------------------------
// end of file
