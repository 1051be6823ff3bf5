/*
 * Starts a whole node from conf/cedf.xml and follows one message end to end. The message waits for
 * an answer; then a successful answer for it is put on MessageAnswerProcessQueue. The test checks
 * that the message then sits in the waiting-report storage under its gateway key, marked
 * waitingReport, with its own fields kept. The node is stopped in finally.
 */
package com.ws.cedf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.briverex.csmp.service.IMapStorage;
import com.ws.cedf.event.EventUtils;
import com.ws.cedf.service.ServiceUtils;

public class CedfNodeTest {

	@Test
	public void nodeFromShippedConfMovesAnAnsweredMessageToWaitingReport() throws Exception {
		// Points csmp.log.path at a temp dir before the node starts, so the property is already
		// set when start runs.
		System.setProperty("csmp.log.path", Files.createTempDirectory("node").toString());
		Cedf node = Cedf.start("conf/cedf.xml");
		try {
			IMapStorage<String, Map<String, Object>> waiting_answer = ServiceUtils.getService("MessageWaitingAnswerStorageService");
			IMapStorage<String, Map<String, Object>> waiting_report = ServiceUtils.getService("MessageWaitingReportStorageService");
			String msg_id = "m" + System.nanoTime();
			Map<String, Object> message = new HashMap<String, Object>();
			message.put("msgId", msg_id);
			message.put("userId", "u1");
			waiting_answer.put(msg_id, message);

			Map<String, Object> answer = new HashMap<String, Object>();
			answer.put("ansStat", "Succ");
			answer.put("msgId", msg_id);
			answer.put("gwMsgId", "g" + msg_id);
			answer.put("gwSvcId", "GW");
			// The answer goes in keyed by the same msgId under which the message waits.
			EventUtils.add("MessageAnswerProcessQueue", msg_id, answer);

			Map<String, Object> moved = null;
			// Polls up to 50 times, 100 ms apart (about 5 s), because the answer is handled
			// asynchronously; remove both reads the entry and cleans it up. If nothing shows up,
			// moved stays null and the next assert throws NullPointerException.
			for (int i = 0; i < 50 && moved == null; i++) {
				Thread.sleep(100);
				// The key is gwSvcId + ":" + gwMsgId from the answer, here "GW:g" followed by the
				// msgId.
				moved = waiting_report.remove("GW:g" + msg_id);
			}
			assertEquals("waitingReport", moved.get("msgStat"));
			assertEquals("u1", moved.get("userId"));
			assertNull(waiting_answer.get(msg_id));
		} finally {
			node.stop();
		}
	}
}
