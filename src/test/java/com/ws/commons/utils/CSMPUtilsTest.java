/*
 * Runs CSMPUtils.main once before all tests and reads the per-node files it writes under conf/
 * back with XmlUtils. Checks which flows, services and event queues each file holds. Deletes those
 * files after the class.
 */
package com.ws.commons.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Map;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ws.cedf.flow.Flow;

/**
 * The split of the shipped conf/sm.xml into the per-node files that CSMPUtils.main names.
 */
public class CSMPUtilsTest {

	/**
	 * Names of the files main writes. removeSplit deletes exactly these, so an output file missing
	 * here is left behind in conf.
	 */
	private static final String[] FILES = { "MessageWaitingProcessFlow", "MessageResendFlow", "MessageAnswerProcessFlow",
			"ReportProcessFlow", "GenerateReportFlow", "ReportAnswerProcessFlow", "MOWaitingProcessFlow",
			"MOAnswerProcessQueueFlow", "HttpAccessPN", "CMPPGetwayPN" };

	@BeforeClass
	public static void split() {
		CSMPUtils.main(new String[0]);
	}

	@AfterClass
	public static void removeSplit() {
		for (String file : FILES) {
			// The result of delete is ignored, so a file that is missing is no error.
			new File("conf/" + file + ".xml").delete();
		}
	}

	@SuppressWarnings({ "unchecked", "deprecation" })
	private static String ids(String file, String section, String item) throws Exception {
		Map<String, Object> unit = (Map<String, Object>) XmlUtils.XML2MAP("conf/" + file + ".xml").get("ProcessUnitConfig");
		TreeSet<String> ids = new TreeSet<String>();
		for (Object o : Flow.asList(((Map<String, Object>) unit.get(section)).get(item))) {
			ids.add((String) ((Map<String, Object>) o).get("id"));
		}
		return ids.toString();
	}

	@Test
	public void eachFileHoldsItsFlowsWithTheServicesAndQueuesTheyNeed() throws Exception {
		assertEquals("[MOWaitingProcessFlow]", ids("MOWaitingProcessFlow", "FlowConfig", "Flow"));
		assertEquals("[MOCommandHandleService, MORouteService, UserService]", ids("MOWaitingProcessFlow", "ServiceConfig", "Service"));
		assertEquals("[MOWaitingProcessQueue, MOWaitingSendQueue]", ids("MOWaitingProcessFlow", "EventConfig", "EventQueue"));
		assertEquals("[MOSendFlow, ReportSendFlow]", ids("HttpAccessPN", "FlowConfig", "Flow"));
	}

	@Test
	public void servicesBringTheQueuesTheyName() throws Exception {
		// The answer flow's file carries exactly the two storages it uses.
		assertEquals("[MessageWaitingAnswerStorageService, MessageWaitingReportStorageService]",
				ids("MessageAnswerProcessFlow", "ServiceConfig", "Service"));
		// the storages expire into MessageResendQueue and GenerateReportQueue
		assertEquals("[GenerateReportQueue, MessageAnswerProcessQueue, MessageResendQueue]",
				ids("MessageAnswerProcessFlow", "EventConfig", "EventQueue"));
	}
}
