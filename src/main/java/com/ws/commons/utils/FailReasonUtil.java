/*
 * Translates operator error codes into readable failure reasons. At class initialization
 * loadFailReason reads every file in conf/failreason under the working directory into two tables,
 * answer and report, each keyed by Operator and then by error code. The two lookup methods only
 * read those tables and fall back to the code itself when no non-empty reason is stored.
 */
package com.ws.commons.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FailReasonUtil {

	/**
	 * Each constant carries its own name as its value; file names are matched against the constant
	 * names through valueOf.
	 */
	public static enum Operator {
		YD("YD"),
		LT("LT"),
		DX("DX");

		private String value;

		private Operator(String value) {
			this.value = value;
		}

		public String getValue() {
			return this.value;
		}
	}

	// map<Operator,<error_code,fail_reason>>
	private static Map<Operator, Map<String, String>> m_answer_fail_reason_map = new HashMap<>();

	// map<Operator,<error_code,fail_reason>>
	private static Map<Operator, Map<String, String>> m_report_fail_reason_map = new HashMap<>();

	static {
		// The tables are written only here, during class initialization; an IOException while
		// loading becomes a RuntimeException, which makes class initialization fail.
		loadFailReason();
	}

	public static String getFailReasonByAnswerErrorCode(String error_code,
			Operator type) {
		// A null or empty code and a null operator come back unchanged, so a null code returns
		// null.
		if(error_code == null||error_code.isEmpty() || type == null) return error_code;

		if (m_answer_fail_reason_map.containsKey(type)) {
			Map<String, String> failreasonmap = m_answer_fail_reason_map
					.get(type);
			if (failreasonmap != null && failreasonmap.containsKey(error_code)) {
				return (failreasonmap.get(error_code) != null && 
						!failreasonmap.get(error_code).isEmpty()) ?
						failreasonmap.get(error_code) : error_code;
			}
		}

		return error_code;
	}

	public static String getFailReasonByReportErrorCode(String error_code,
			Operator type) {
		// Same lookup as for answers, but against the report table.
		if(error_code == null||error_code.isEmpty() || type == null) return error_code;

		if (m_report_fail_reason_map.containsKey(type)) {
			Map<String, String> failreasonmap = m_report_fail_reason_map
					.get(type);
			if (failreasonmap != null && failreasonmap.containsKey(error_code)) {
				return (failreasonmap.get(error_code) != null && 
						!failreasonmap.get(error_code).isEmpty()) ?
						failreasonmap.get(error_code) : error_code;
			}
		}
		return error_code;
	}

	private static void loadFailReason() {
		BufferedReader fr = null;
		try {
			// An empty File resolves to the working directory, so the table location depends on
			// where the JVM was started; a missing folder leaves both tables empty.
			File directroy = new File("");// 参数为空
			String str_file_path = directroy.getCanonicalPath();// 获取标准的路径
			str_file_path += File.separator + "conf" + File.separator
					+ "failreason";
			File file = new File(str_file_path);
			if (!file.exists() || !file.isDirectory())
				return;

			File[] files = file.listFiles();
			if (files == null ||files.length <= 0) {
				return;
			}
			for (File f : files) {
				if (f == null || f.isDirectory())
					continue;
				fr = new BufferedReader(new FileReader(f));
				String temp = "";
				String current_file_name = f.getName();
				// The operator is the part of the name before the first underscore, in any case.
				// Names containing _answer_ fill the answer table and the rest fill the report
				// table. Example: yd_answer_codes.txt loads into the YD answers, and an unknown
				// prefix is printed and its file skipped.
				boolean is_answer_failreason = false;
				if (current_file_name.contains("_answer_"))
					is_answer_failreason = true;
				// A file name without an underscore is skipped after closing its reader.
				if (current_file_name.indexOf("_") < 0) {
					fr.close();
					fr = null;
					continue;
				}
				String operator_flag = current_file_name.substring(0,
						current_file_name.indexOf("_"));
				Operator operator = null;
				try {
					operator = Operator.valueOf(operator_flag.toUpperCase());
				} catch (Exception e) {
					e.printStackTrace();
					fr.close();
					fr = null;
					continue;
				}

				while ((temp = fr.readLine()) != null) {
					if(temp.isEmpty()) continue;
					// Each line must split into exactly two comma-separated parts, code then
					// reason, so a reason containing a comma is dropped; a repeated code for the
					// same operator and table keeps the last value read.
					String[] fialInfo = temp.split(",");
					if(fialInfo == null||fialInfo.length != 2) continue;
					if (is_answer_failreason) {

						if (m_answer_fail_reason_map.containsKey(operator)) {
							Map<String, String> fail_reason_map = m_answer_fail_reason_map
									.get(operator);
							fail_reason_map.put(fialInfo[0], fialInfo[1]);
						} else {
							Map<String, String> failReasonMap = new HashMap<>();
							failReasonMap.put(fialInfo[0], fialInfo[1]);
							m_answer_fail_reason_map.put(operator, failReasonMap);
						}
					} else {

						if (m_report_fail_reason_map.containsKey(operator)) {
							Map<String, String> fail_reason_map = m_report_fail_reason_map
									.get(operator);
							fail_reason_map.put(fialInfo[0], fialInfo[1]);
						} else {
							Map<String, String> failReasonMap = new HashMap<>();
							failReasonMap.put(fialInfo[0], fialInfo[1]);
							m_report_fail_reason_map.put(operator, failReasonMap);
						}
					}
				}
				fr.close();
				fr = null;
			}

		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally{
			// Closes a reader still open when an IOException ended reading in the middle of a
			// file.
			if(fr!=null){try {
				fr.close();
			} catch (IOException e) {}}
		}
	}
	
	/**
	 * Codes with no stored reason print unchanged.
	 */
	public static void main(String[] args){
		System.out.println(getFailReasonByAnswerErrorCode("8", FailReasonUtil.Operator.YD));
		System.out.println(getFailReasonByAnswerErrorCode("9", FailReasonUtil.Operator.YD));
		System.out.println(getFailReasonByAnswerErrorCode("9", FailReasonUtil.Operator.LT));
	}

}
