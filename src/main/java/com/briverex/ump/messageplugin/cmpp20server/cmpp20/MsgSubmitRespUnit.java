/*
 * Pairs a submit response with an integer timeout value; both are set once in the constructor and
 * only read afterwards.
 */
package com.briverex.ump.messageplugin.cmpp20server.cmpp20;

public class MsgSubmitRespUnit {
	

	private int time_out;

	public MsgSubmitResp getMsgSubmitResp() {
		return msgSubmitResp;
	}
	
	public int getTime_out() {
		return time_out;
	}
	private MsgSubmitResp msgSubmitResp;
	
	public MsgSubmitRespUnit(int time_out,
			MsgSubmitResp msgSubmitResp) {
		super();
		this.time_out = time_out;
		this.msgSubmitResp = msgSubmitResp;
	}
	
	
	        
}
