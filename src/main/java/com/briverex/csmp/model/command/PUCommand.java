/*
 * Names the PU command string and its Action key with the values Start, Stop, StopAll and Adjust.
 * It also names the Count, Name and Alias parameter keys.
 */
package com.briverex.csmp.model.command;

public class PUCommand {
	public static final String COMMAND_PARAM_COUNT = "Count";
	public static final String COMMAND_ACTION_START = "Start";
	public static final String COMMAND_ACTION_STOP = "Stop";
	public static final String COMMAND_ACTION_STOP_ALL = "StopAll";
	public static final String COMMAND_ACTION_ADJUST = "Adjust";
	
	public static final String COMMAND_PARAM_NAME = "Name";
	public static final String COMMAND_PARAM_ALIAS = "Alias";
	
	public static final String COMMAND_PARAM_ACTION = "Action";
	
	public static final String COMMAND_STRING = "PU";
}
