/*
 * Sends link-status events to the node's services and checks that a unit stops, leaves its Redis
 * queue untouched, and drains it once the link is back on. It also checks that PU adjust commands
 * addressed elsewhere leave a queue alone while one for Node1 drains it, and that
 * PublishPuAdjustCommandJob takes the target cluster and unit id from a map storage and publishes
 * on the CedfCommand channel.
 */
package com.briverex.csmp;

import static com.briverex.csmp.NodeFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.briverex.csmp.job.PublishPuAdjustCommandJob;
import com.briverex.csmp.service.IComunicationService;
import com.briverex.csmp.service.IPublish;
import com.briverex.csmp.service.RedisMapStorageService;
import com.ws.cedf.command.CedfCommand;
import com.ws.cedf.event.EventUtils;
import com.ws.cedf.service.ServiceUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

/**
 * Link status starts and stops the units of the shipped conf. The node's own link checks run at
 * its start and then every 30 s (gateway) and 60 s (users), so these tests keep within 30 s.
 */
public class LinkStatusUnitTest {

	@BeforeClass
	public static void startNode() throws Exception {
		NodeFixture.start();
		// the link checks of the start come first
		Thread.sleep(1500);
	}

	@AfterClass
	public static void stopNode() {
		NodeFixture.stop();
	}

	private static Map<String, Object> link(String link_type, String status) {
		Map<String, Object> event = new HashMap<String, Object>();
		event.put("eventType", "linkTypeStatusChange");
		event.put("linkType", link_type);
		event.put("status", status);
		return event;
	}

	/**
	 * LLEN of a queue list; Redis answers 0 for a missing key. The connection is closed by
	 * try-with-resources.
	 */
	private static long waiting(String key) {
		try (Jedis jedis = jedis()) {
			return jedis.llen(key);
		}
	}

	@Test
	public void userMoLinkStartsAndStopsItsMoSendUnit() throws Exception {
		IComunicationService access = ServiceUtils.getService("HttpAccessAgentService");
		Map<String, Object> off = link("MO", "Off");
		// The userId limits the event to user 1001's MO link.
		off.put("userId", "1001");
		access.onEvent(off);
		// awaitLog polls the RunLog files for about 5 s.
		awaitLog("RunLog", "Unit MOSendUnit MOSendUnit_1001 stopped");
		Map<String, Object> mo = new HashMap<String, Object>();
		String mobile = mobile();
		mo.put("msgId", "mo" + System.nanoTime());
		mo.put("dataType", "MO");
		mo.put("userId", "1001");
		mo.put("mobile", mobile);
		mo.put("msgContent", "waiting");
		// Queued under user 1001, the MO lands in the Redis list MOWaitingSendQueue:1001 checked
		// below.
		EventUtils.add("MOWaitingSendQueue", "1001", (String) mo.get("msgId"), mo);
		// The wait gives a running unit time to take the MO, so the two asserts show it is held.
		Thread.sleep(1500);
		assertFalse(isPushed("/mo", "Mobile=" + mobile));
		assertEquals(1, waiting("MOWaitingSendQueue:1001"));

		Map<String, Object> on = link("MO", "On");
		on.put("userId", "1001");
		access.onEvent(on);
		awaitPushed(10, "/mo", "Mobile=" + mobile, "Content=waiting");
	}

	@Test
	public void gatewayLinkStartsItsSendUnit() throws Exception {
		IComunicationService gateway = ServiceUtils.getService("EfficientGateway");
		// Without a userId, the event concerns the gateway's MT link.
		gateway.onEvent(link("MT", "Off"));
		awaitLog("RunLog", "Unit MessageWaitingSendUnit MessageWaitingSendUnit_EfficientGateway stopped");
		String mobile = mobile();
		submit("v2", "1001", "demo123", mobile, "hello", null);
		Thread.sleep(1500);
		assertFalse(isPushed("/report", "Mobile=" + mobile));
		// Exactly one entry means no other message may be waiting for EfficientGateway.
		assertEquals(1, waiting("MessageWaitingSendQueue:EfficientGateway"));

		gateway.onEvent(link("MT", "On"));
		awaitPushed(10, "/report", "Mobile=" + mobile, "Status=Succ");
	}

	@Test
	public void commandForAnotherClusterIsIgnored() throws Exception {
		IPublish publisher = ServiceUtils.getService("PuAdjustService");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("category", "MOSendUnit");
		params.put("id", "MOSendUnit_9001");
		params.put("count", "1");
		params.put("userId", "9001");
		Map<String, Object> mo = new HashMap<String, Object>();
		mo.put("dataType", "MO");
		mo.put("userId", "9001");
		// No unit of user 9001 takes this MO until a command below starts MOSendUnit_9001.
		EventUtils.add("MOWaitingSendQueue", "9001", "mo", mo);
		// Commands for cluster OtherCluster and node OtherNode; after 1.5 s the MO must still be
		// queued.
		publisher.publish(new CedfCommand("cluster", "OtherCluster", "pu", "adjust", params));
		publisher.publish(new CedfCommand("node", "OtherNode", "pu", "adjust", params));
		Thread.sleep(1500);
		assertEquals(1, waiting("MOWaitingSendQueue:9001"));

		// Addressed to Node1 with PU in capitals; the queue must drain within about 3 s.
		publisher.publish(new CedfCommand("node", "Node1", "PU", "adjust", params));
		for (int i = 0; i < 30 && waiting("MOWaitingSendQueue:9001") > 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(0, waiting("MOWaitingSendQueue:9001"));
		// Asks Cluster1 to bring MOSendUnit_9001 down to 0; the outcome is not checked.
		params.put("count", "0");
		publisher.publish(new CedfCommand("cluster", "Cluster1", "pu", "adjust", params));
	}

	@Test
	public void publishJobTakesClusterAndAliasFromTheNoticeStorage() throws Exception {
		Map<String, Object> storage_config = new HashMap<String, Object>();
		storage_config.put("Storage", "redis");
		// A key unique to this run, so entries from earlier runs are not read.
		storage_config.put("Key", "TestNoticeCluster" + System.nanoTime());
		RedisMapStorageService storage = new RedisMapStorageService();
		storage.init(storage_config);
		// Registered under the id that ObtainNoticeClusterNameService names below.
		ServiceUtils.register("TestNoticeClusterService", storage);
		Map<String, Object> groups = new HashMap<String, Object>();
		groups.put("MOCluster", java.util.Arrays.asList("OtherCluster", "Unused"));
		// The published command must carry this Alias as its id, not one built from userId 1003.
		groups.put("Alias", "MOSendUnit_stored");
		storage.put("Cluster1", groups);

		Map<String, Object> config = new HashMap<String, Object>();
		config.put("PuAdjustService", "PuAdjustService");
		config.put("PuName", "MOSendUnit");
		config.put("AliasField", "userId");
		config.put("ObtainNoticeClusterNameService", "TestNoticeClusterService");
		config.put("ObtainNoticeClusterType", "MOCluster");
		PublishPuAdjustCommandJob job = new PublishPuAdjustCommandJob();
		job.init(config);

		// Filled on the subscriber thread and read on this one.
		final List<String> published = new CopyOnWriteArrayList<String>();
		final JedisPubSub listener = new JedisPubSub() {
			@Override
			public void onMessage(String channel, String message) {
				published.add(message);
			}
		};
		// subscribe blocks until unsubscribe, so it runs on its own thread.
		Thread thread = new Thread(() -> {
			try (Jedis jedis = jedis()) {
				jedis.subscribe(listener, "CedfCommand");
			}
		});
		thread.start();
		// Waits up to 5 s for the subscription, since Redis pub/sub does not keep messages for
		// later subscribers.
		for (int i = 0; i < 50 && !listener.isSubscribed(); i++) {
			Thread.sleep(100);
		}
		Map<String, Object> data = link("MO", "On");
		data.put("ClusterName", "Cluster1");
		data.put("userId", "1003");
		assertEquals("Success", job.exec(data));
		for (int i = 0; i < 30 && published.isEmpty(); i++) {
			Thread.sleep(100);
		}
		// Ends the blocking subscribe, which lets the thread finish and close its connection.
		listener.unsubscribe();
		ServiceUtils.unregister("TestNoticeClusterService");
		// Only the first published message is checked.
		CedfCommand command = JSON.parseObject(published.get(0), CedfCommand.class);
		assertEquals("cluster", command.getRange());
		assertEquals("OtherCluster", command.getName());
		assertEquals("MOSendUnit_stored", command.getParams().get("id"));
		assertEquals("1", command.getParams().get("count"));
		assertEquals("1003", command.getParams().get("userId"));
	}
}
