/*
 * Serves as the common base type and the dispatcher for the protocol. buildFrom reads one header
 * from a stream, pulls exactly the body it announces and hands that body to the message class that
 * matches the command id. The two writeTo methods choose the subclass writer by command id and
 * then flush. Parsing turns any exception into null, and a command id with no case yields the bare
 * MsgHead. Writing passes on I/O errors but drops other exceptions.
 */
package com.briverex.ump.cmpp20;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MsgPacket
{
	/**
	 * 根据流list中的Msg_head查找映射命令并返回类
	 * @param is
	 * @return
	 * @throws IOException
	 */
	public static MsgPacket buildFrom( InputStream is ) throws IOException
	{
		DataInputStream dis;
		try
		{
			dis = new DataInputStream(is);

			MsgHead msg_head = MsgHead.buildFrom(dis);
			if(msg_head==null)
				return null;
			//判断消息长度
			if(msg_head.getTotal_Length()<0)
				return null;
			// The cap bounds the body buffer allocated below. A length under 12 passes these
			// checks, but it makes the array size negative, which throws and ends in null.
			if(msg_head.getTotal_Length()>65536)
				return null;
			
			//提取包体
			byte[] msg_body = new byte[msg_head.getTotal_Length()-12];
			
			// readFully waits until the whole body has arrived or throws at end of stream, so each
			// message parser gets its complete body; a total length of 21 means 9 body bytes.
			dis.readFully(msg_body);
			ByteArrayInputStream bais = new ByteArrayInputStream(msg_body);
			// With the body rewrapped, each buildFrom reads only this packet's bytes and can use
			// available() to test for optional fields. The outer stream is left at the next
			// header.
			dis = new DataInputStream(bais);
			
			switch (msg_head.getCommand_Id())
			{
			case (MsgCommand.CMPP_CONNECT):				
				MsgLogin    msg_login     = MsgLogin.buildFrom(dis, msg_head);
		
				return msg_login;
			case (MsgCommand.CMPP_CONNECT_RESP):
				MsgLoginResp msg_login_resp = MsgLoginResp.buildFrom(dis, msg_head);
			
				return msg_login_resp;
				
			case (MsgCommand.CMPP_SUBMIT):      
				MsgSubmit    msg_submit     = MsgSubmit.buildFrom(dis, msg_head);         
				
				return msg_submit;
			case (MsgCommand.CMPP_SUBMIT_RESP):
				MsgSubmitResp msg_submit_resp = MsgSubmitResp.buildFrom(dis, msg_head);
				
				return msg_submit_resp;	
			case (MsgCommand.CMPP_DELIVER):
				MsgDeliver   msg_deliver    = MsgDeliver.buildFrom(dis, msg_head);
				
				return msg_deliver;
			case (MsgCommand.CMPP_DELIVER_RESP):
				MsgDeliverResp msg_deliver_resp = MsgDeliverResp.buildFrom(dis, msg_head);
				
				return msg_deliver_resp;
				
			case (MsgCommand.CMPP_ACTIVE_TEST):   
				MsgActiveTest msg_active_test = MsgActiveTest.buildFrom(dis, msg_head);
				
				return msg_active_test;      
			case (MsgCommand.CMPP_ACTIVE_TEST_RESP):
				MsgActiveTestResp msg_active_test_resp = MsgActiveTestResp.buildFrom(dis, msg_head);
				
				return msg_active_test_resp;
			}	

			// Command ids with no case, such as CMPP_TERMINATE and its reply, return just the
			// header, and their body has already been consumed.
			return msg_head;
		} 
		catch (Exception e)
		{
			return null;
		}

	}
	
	

	/**
	 * 根据命令写包
	 * 
	 * @param dos
	 * @param msg_packet
	 * @throws IOException
	 */
	public void writeTo(DataOutputStream dos, MsgPacket msg_packet) throws IOException
	{
		// A null packet writes nothing and is not flushed.
		if(msg_packet!=null)
		{
			MsgHead msg_head = (MsgHead)msg_packet;
			int command = msg_head.getCommand_Id();
			try
			{
				// The case is chosen by command id, not by class, so a packet whose command id
				// disagrees with its class fails the cast and is skipped by the catch below.
				switch (command)
				{
				case (MsgCommand.CMPP_CONNECT):
				{
					MsgLogin msg_login = (MsgLogin)msg_packet;
					msg_login.writeTo(dos);
					break;
				}
				case (MsgCommand.CMPP_CONNECT_RESP):
				{
					MsgLoginResp msg_login_resp = (MsgLoginResp)msg_packet;
					msg_login_resp.writeTo(dos);
		
					break;
				}
		
				case (MsgCommand.CMPP_SUBMIT):
				{
					MsgSubmit msg_submit = (MsgSubmit)msg_packet;
					msg_submit.writeTo(dos);
		
					break;
				}
				case (MsgCommand.CMPP_SUBMIT_RESP):
				{
					MsgSubmitResp msg_submit_resp = (MsgSubmitResp)msg_packet;
					msg_submit_resp.writeTo(dos);
		
					break;
				}
				case (MsgCommand.CMPP_DELIVER):
				{
					MsgDeliver msg_deliver = (MsgDeliver)msg_packet;
					msg_deliver.writeTo(dos);
		
					break;
				}
				case (MsgCommand.CMPP_DELIVER_RESP):
				{
					MsgDeliverResp msg_deliver_resp = (MsgDeliverResp)msg_packet;
					msg_deliver_resp.writeTo(dos);
		
					break;
				}
				case (MsgCommand.CMPP_ACTIVE_TEST):
				{
					MsgActiveTest active_test = (MsgActiveTest)msg_packet;
					active_test.writeTo(dos);
		
					break;
				}
				case (MsgCommand.CMPP_ACTIVE_TEST_RESP):
				{
					MsgActiveTestResp msg_active_test_resp = (MsgActiveTestResp)msg_packet;
					msg_active_test_resp.writeTo(dos);
		
					break;
				}
				// An unmatched command id writes nothing, prints to standard output and still
				// flushes.
				default:
					System.out.println("ERROR: 无此包实现！");
					break;
				}
				
				dos.flush();
			}
			catch (IOException e)
			{
				// I/O failures reach the caller; any other exception is dropped.
				throw e;
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * 根据命令写包
	 * 
	 * @param os
	 * @param msg_packet
	 * @throws IOException
	 */
	public void writeTo(OutputStream os, MsgPacket msg_packet) throws IOException
	{
		// Same dispatch and error handling as the DataOutputStream version, but for a plain
		// OutputStream. Subclass writers such as MsgLogin's build the packet in memory and write
		// it in one call.
		if(msg_packet!=null)
		{
			MsgHead msg_head = (MsgHead)msg_packet;
			int command = msg_head.getCommand_Id();
			try
			{
				switch (command)
				{
				case (MsgCommand.CMPP_CONNECT):
				{
					MsgLogin msg_login = (MsgLogin)msg_packet;
					msg_login.writeTo(os);
					break;
				}
				case (MsgCommand.CMPP_CONNECT_RESP):
				{
					MsgLoginResp msg_login_resp = (MsgLoginResp)msg_packet;
					msg_login_resp.writeTo(os);
		
					break;
				}
		
				case (MsgCommand.CMPP_SUBMIT):
				{
					MsgSubmit msg_submit = (MsgSubmit)msg_packet;
					msg_submit.writeTo(os);
		
					break;
				}
				case (MsgCommand.CMPP_SUBMIT_RESP):
				{
					MsgSubmitResp msg_submit_resp = (MsgSubmitResp)msg_packet;
					msg_submit_resp.writeTo(os);
		
					break;
				}
				case (MsgCommand.CMPP_DELIVER):
				{
					MsgDeliver msg_deliver = (MsgDeliver)msg_packet;
					msg_deliver.writeTo(os);
		
					break;
				}
				case (MsgCommand.CMPP_DELIVER_RESP):
				{
					MsgDeliverResp msg_deliver_resp = (MsgDeliverResp)msg_packet;
					msg_deliver_resp.writeTo(os);
		
					break;
				}
				case (MsgCommand.CMPP_ACTIVE_TEST):
				{
					MsgActiveTest active_test = (MsgActiveTest)msg_packet;
					active_test.writeTo(os);
		
					break;
				}
				case (MsgCommand.CMPP_ACTIVE_TEST_RESP):
				{
					MsgActiveTestResp msg_active_test_resp = (MsgActiveTestResp)msg_packet;
					msg_active_test_resp.writeTo(os);
		
					break;
				}
				default:
					System.out.println("ERROR: 无此包实现！");
					break;
				}
				
				os.flush();
			}
			catch (IOException e)
			{
				throw e;
			}
			catch (Exception e)
			{
			}
		}
	}
}
