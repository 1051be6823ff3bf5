/*
 * Carries one command between nodes as a plain bean: the no-argument constructor and setters let
 * fastjson build it from the JSON that RedisCommandChannel receives, and publish serializes it
 * through the getters.
 */
package com.ws.cedf.command;

import java.util.Map;

/**
 * A command for the nodes that range ("cluster" or "node") and name select: the command word,
 * its action and parameters.
 */
public class CedfCommand {

	/**
	 * Matched against name by RedisCommandChannel: "cluster" compares name with the cluster name,
	 * "node" with the application name; any other value matches no node.
	 */
	private String range;

	private String name;

	private String command;

	private String action;

	private Map<String, Object> params;

	public CedfCommand() {
	}

	public CedfCommand(String range, String name, String command, String action, Map<String, Object> params) {
		this.range = range;
		this.name = name;
		this.command = command;
		this.action = action;
		this.params = params;
	}

	public String getRange() {
		return range;
	}

	public void setRange(String range) {
		this.range = range;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}
}
