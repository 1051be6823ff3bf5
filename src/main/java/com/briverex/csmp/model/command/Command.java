/*
 * Holds the command map keys for cluster name, application name, parameters and command name, plus
 * the value All.
 */
package com.briverex.csmp.model.command;

/**
 * 命令定义
 * 
 * */
public class Command {
	public static final String COMMAND_PARAM_CLUSTER_NAME = "ClusterName";
	public static final String COMMAND_PARAM_APPLICATION_NAME = "ApplicationName";
	public static final String COMMAND_PARAM_PARAMS = "Params";
	public static final String COMMAND_PARAM_CMD = "Cmd";
	public static final String COMMAND_VALUE_ALL = "All";
}
