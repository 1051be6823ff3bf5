/*
 * Reads a colon-separated header in long-message content, where field 1 is the part number and
 * field 2 the step, and counts parts by length or strips the header.
 */
package com.ws.commons.utils;

public class LongSmsUtil {
	public static int getStep(String msg_content) {
		// Defaults to 10 when the third field is missing or is not an integer; "h:2:3:hi" gives 3.
		int step = 10;
		if(msg_content == null) return step;
		String[] temp = msg_content.split(":");
		
		if(temp.length >= 3)
		{
			try
			{
				step = Integer.parseInt(temp[2]);
				
			}catch(Exception e){}
			
		}
		return step;
		
	}

	public static int getPart(String msg_content) {
		int part = 0;
		if(msg_content == null) return part;
		String[] temp = msg_content.split(":");
		
		if(temp.length >= 2)
		{
			try
			{
				part = Integer.parseInt(temp[1]);
				
			}catch(Exception e){}
			
		}
		return part;
		
	}
	public static boolean isLongSms(String msg_content_type){
		 // Null and empty types count as long messages, as does lsm in any case.
		 return (msg_content_type == null 
					|| msg_content_type.isEmpty()  
					|| "lsm".equalsIgnoreCase(msg_content_type));
		
	}

	public static int getPartCount(String msg_content) {
		return getPartCount(msg_content,67);
	}
	
	public static int getPartCount(String msg_content,int part_len) {
		if(msg_content == null) return 0;
		// Ceiling division, so part_len must be positive. With 67, content of 134 chars gives 2
		// parts and 135 chars gives 3.
		if(msg_content.length() % part_len != 0)
		{
			return msg_content.length() / part_len + 1 ;
		}else
		{
			return msg_content.length() / part_len ;			
		}
	}

	public static int getPartCountForReport(String msg_content) {
		if(msg_content == null) return 0;
		// Uses the numeric second field; otherwise it counts 67-char parts of the whole content,
		// header included.
		int part_count = 0;
		String[] temp = msg_content.split(":");
		
		if(temp.length >= 2)
		{
			try
			{
				part_count = Integer.parseInt(temp[1]);
				
			}catch(Exception e){
				return getPartCount(msg_content);
			}
			
		}else
		{
			return getPartCount(msg_content);			
		}
			
		return part_count;
	}

	public static String getText(String msg_content) {
		if(msg_content != null)
		{
			String[] temp = msg_content.split(":");
			// With three or fewer fields the first four characters are dropped, so the content
			// needs at least four. Example: "abc:1:2:hello" has numeric second and third fields
			// and loses "abc:1:2:", giving "hello".
			if (temp == null || temp.length <= 3) {
				msg_content = msg_content.substring(4);
				return msg_content;
			}
			try {
				// 第二、三段必须为数字才按头部剥离
				Integer.parseInt(temp[1]);
				Integer.parseInt(temp[2]);
				msg_content = msg_content.replaceFirst(temp[0] + ":" + temp[1]
						+ ":" + temp[2] + ":", "");
			} catch (Exception e) {
				msg_content = msg_content.substring(4);				
			}
				
		}
		return msg_content;
	}
}
