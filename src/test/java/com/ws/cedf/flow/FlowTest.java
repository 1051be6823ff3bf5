/*
 * Builds a three-step flow in memory, A, B and C, whose jobs add their ids to a shared trail list,
 * and checks how Flow picks the next step. Each job's result is looked up in its step's Next map.
 * A null result, a result missing from the map, or a thrown exception ends the run. The run starts
 * at the first step in the list, since every trail begins with A.
 */
package com.ws.cedf.flow;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class FlowTest {

	/** Adds its step id to the trail and returns the data's entry of that id; "throw" throws. */
	public static class TrailJob implements IJob {
		/**
		 * Set in init from the step's id, so each job knows which entry of the data it answers
		 * for.
		 */
		String m_id;

		@Override
		public void init(Map<String, Object> config) {
			m_id = (String) config.get("id");
		}

		@Override
		@SuppressWarnings("unchecked")
		public String exec(Map<String, Object> vars) {
			((List<String>) vars.get("trail")).add(m_id);
			// The value "throw" under the step id makes exec throw instead of returning a result.
			if ("throw".equals(vars.get(m_id))) {
				throw new IllegalStateException(m_id);
			}
			return (String) vars.get(m_id);
		}
	}

	/**
	 * The optional arguments are pairs of result and next step id, collected into the step's Next
	 * map.
	 */
	private static Map<String, Object> step(String id, String... next) {
		Map<String, Object> step = new LinkedHashMap<String, Object>();
		step.put("id", id);
		step.put("type", "0");
		step.put("jobclass", TrailJob.class.getName());
		Map<String, Object> next_map = new HashMap<String, Object>();
		for (int i = 0; i < next.length; i += 2) {
			next_map.put(next[i], next[i + 1]);
		}
		step.put("Next", next_map);
		return step;
	}

	/**
	 * The results are pairs of step id and the result that step's job returns; a step with no pair
	 * returns null. The graph is A: ok→C, other→B; C: ok→B; B has no Next.
	 */
	private static String run(String... results) {
		List<Object> steps = new ArrayList<Object>();
		steps.add(step("A", "ok", "C", "other", "B"));
		steps.add(step("B"));
		steps.add(step("C", "ok", "B"));
		Map<String, Object> config = new HashMap<String, Object>();
		config.put("id", "TestFlow");
		config.put("Step", steps);
		Flow flow = new Flow();
		flow.init(config);
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("trail", new ArrayList<String>());
		for (int i = 0; i < results.length; i += 2) {
			data.put(results[i], results[i + 1]);
		}
		flow.run(data);
		return data.get("trail").toString();
	}

	@Test
	public void nextStepIsChosenByResult() {
		// A gives ok → C, C gives ok → B, B gives null → end, so the trail is [A, C, B]; "other"
		// sends A straight to B.
		assertEquals("[A, C, B]", run("A", "ok", "C", "ok"));
		assertEquals("[A, B]", run("A", "other"));
	}

	@Test
	public void unmappedOrNullResultEndsTheRun() {
		// "unknown" is not in A's Next, so the run stops after A.
		assertEquals("[A]", run("A", "unknown"));
		// C has no result set, so it returns null and B is never reached.
		assertEquals("[A, C]", run("A", "ok"));
	}

	@Test
	public void throwingJobEndsTheRun() {
		// C throws, so B never runs although it has a result; the exception does not escape run,
		// since the assert is reached.
		assertEquals("[A, C]", run("A", "ok", "C", "throw", "B", "never"));
	}
}
