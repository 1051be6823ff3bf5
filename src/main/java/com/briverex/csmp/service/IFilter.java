/*
 * Checks a message map and returns a Result saying whether it was filtered and why; a Result built
 * with no arguments has filtered false and a null reason.
 */
package com.briverex.csmp.service;

import java.util.Map;

public interface IFilter {
	public static class Result {
		boolean filtered;
		String filterReason;

		public Result() {

		}

		public Result(boolean filtered, String filterReason) {
			this.filtered = filtered;
			this.filterReason = filterReason;
		}

		public boolean isFiltered() {
			return this.filtered;
		}

		public String getFilterReason() {
			return this.filterReason;
		}
	}

	public Result filter(Map<String, Object> entry);
}
