package com.briverex.ump.messageplugin.cmpp20server.cmpp20;

/**
 * Command ids. Each reply id is its request id with the top bit set, for example 0x80000000 | 4 =
 * 0x80000004. As a Java int, every reply id is negative.
 */
public interface MsgCommand
{
	/**
	 Command_Id            类型（0-31）      功能说明        
	    
	    0x00000001               Byte        请求连接        
	    0x80000001               Byte        请求连接应答      
	    
	    0x00000002                            终止连接        
	    
	    0x00000004               Byte        提交短信        
	    0x80000004               Byte        提交短信应答      
	    
	    0x00000005               Byte        短信下发        
	    0x80000005               Byte        下发短信应答      
	    
	    0x00000008                            激活测试        
	    0x80000008                            激活测试应答      
	 */
	
	// 请求连接
	public static final int CMPP_CONNECT = 1;         

	// 请求连接应答	
	public static final int CMPP_CONNECT_RESP = 0x80000001;        
	
	// 终止连接
	public static final int CMPP_TERMINATE = 2;       
	
	// 终止连接应答	
	public static final int CMPP_TERMINATE_RESP = 0x80000002;
	
	// 提交短信	
	public static final int CMPP_SUBMIT  = 4;       
	
	// 提交短信应答
	public static final int CMPP_SUBMIT_RESP = 0x80000004;
	
	// 短信下发	
	public static final int CMPP_DELIVER = 5; 
	
	// 下发短信应答
	public static final int CMPP_DELIVER_RESP = 0x80000005;
	
    // 激活测试	
	public static final int CMPP_ACTIVE_TEST = 8;
	
	// 激活测试应答	
	public static final int CMPP_ACTIVE_TEST_RESP = 0x80000008;
}
