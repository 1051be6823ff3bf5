/*
 * Set up once through init; transfer then takes a file name and a backup file name.
 */
package com.briverex.csmp.service;

import java.util.Map;

public interface ITransfer {
	void init(Map<String, Object> config);

	boolean transfer(String filename, String backup_filename);
}
