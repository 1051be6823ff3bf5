/*
 * Names the PN command string and its Action key; Stop is the only action defined here.
 */
package com.briverex.csmp.model.command;

/**
 * PN命令
 * 
 * 用于停止节点
 * 
 * */
public class PNCommand {
	
	public static final String COMMAND_ACTION_STOP = "Stop";
	
	public static final String COMMAND_PARAM_ACTION = "Action";
	
	public static final String COMMAND_STRING = "PN";
}
