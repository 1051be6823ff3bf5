/*
 * Names the keys of a user record and the values that report mode, signer and sign position can
 * take. The record covers login, limited IP, flux, priority, callback URLs, packet and request
 * limits, report, extension and signature flags, a submit limit with its strategy, and a test
 * flag. USER_KEY and USER_CHANNEL_NAME name the record's cache entry and subscription channel.
 */
package com.briverex.csmp.model.sms;

/**
 * 用户信息数据对象
 * 
 * 与数据对象相关的：
 * 1、静态变量
 * 2、定义用户对象参数
 * */
public class User {
	/**
	 * 报告模式
	 * */
	public static final String MODE_AUTO="Auto";//自动生成
	/**
	 * PARAM_REPORTMODE takes one of these three values.
	 */
	public static final String MODE_NOREPORT="NoReport";//不生成
	public static final String MODE_DEFAULT="Default";//等待网关报告
	
	
	/**
	 * 用户ID
	 */
	public static final String PARAM_USERID = "userId";
	
	/**
	 * 用户状态报告模式
	 * */
	public static final String PARAM_REPORTMODE="reportMode";
	
	/**
	 * 状态报告默认生成失败率
	 * */
	public static final String PARAM_FAILURERATE="failureRate";
	
	/**
	 * 签名
	 * */
	public static final String PARAM_SIGNATURE="signature";
	
	/**
	 * 服务号后缀
	 * */
	public static final String PARAM_SERVICE_NO_POSTFIX = "serviceNoPostfix";
	
	/**
	 * 用户名
	 * */
	public static final String PARAM_USERNAME="userName";
	
	/**
	 * 密码
	 * */
	public static final String PARAM_PASSWORD="password";
	
	/**
	 * IP地址
	 * */
	public static final String PARAM_LIMITED_IP="limitedIp";
	
	/**
	 * 流速
	 */
	public static final String PARAM_FLUX = "flux";
	
	/**
	 * 优先级
	 */
	public static final String PARAM_PRIORITY = "priority";
	
	/**
	 * 上行调用地址
	 * */
	public static final String PARAM_MOCALLBACKURL="moCallbackUrl";
	
	/**
	 * 状态报告调用地址
	 * */
	public static final String PARAM_REPORTCALLBACKURL = "reportCallbackUrl";
	
	/**
	 * 每包最大条数
	 * */
	public static final String PARAM_MAXPACKETSIZE = "maxPacketSize";
	
	/**
	 * 最大请求次数
	 * */
	public static final String PARAM_MAXREQUESTTIMES = "maxRequestTimes";
	
	/**
	 * 需要状态报告标志
	 * */
	public static final String PARAM_NEEDRPTFLAG = "needReportFlag";
	
	/**
	 * 是否需要扩展码
	 * */
	public static final String PARAM_NEEDEXTNO = "needExtNo";
	
	/**
	 * 是否需要签名
	 * */
	public static final String PARAM_NEEDEXTSIGN = "needExtSign";
	
	/**
	 * 用户签名者
	 * */
	public static final String PARAM_SIGNER = "signer";
	
	/**
	 * 用户签名位置
	 * */
	public static final String PARAM_SIGNPOSITION = "signPosition";
	
	/**
	 * 用户可提交上限值
	 * */
	public static final String PARAM_LIMITCOUNT = "limitCount";
	
	/**
	 * 用户数量超标策略
	 * */
	public static final String PARAM_LIMITSTRATEGY = "limitStrategy";
	
	/**
	 * 测试用户标志
	 * */
	public static final String PARAM_TESTUSERFLAG = "testUserFlag";
	
	/**
	 * 签名者
	 * */
	public static final String SIGNER_CHANNEL = "Channel";//由通道签名
	/**
	 * PARAM_SIGNER takes one of these three values, and PARAM_SIGNPOSITION takes Front or Back
	 * below.
	 */
	public static final String SIGNER_PLATFORM = "Platform";//由平台签名
	public static final String SIGNER_CUSTOMER = "Customer";//由用户自己签名
	
	/**
	 * 签名位置
	 * */
	public static final String SIGNPOSITION_FRONT = "Front";//签名在前面
	public static final String SIGNPOSITION_BACK = "Back";//签名在后面
	
	/**
	 * 用户 缓存主键
	 * */
	public static final String USER_KEY="CSMP_USER";
	
	/**
	 * 订阅频道名称
	 */
	public static final String USER_CHANNEL_NAME = "UserChannel";
}
