/*
 * Converts platform message maps into gateway submit packets and spreads them over a pool of
 * connectors. start builds one or more SMGP30Connector instances. They all share the
 * sequence-to-message map and the MO long-SMS processor, and start blocks until every connector
 * has attempted a connection. sendMessage optionally signs the text through sign, then picks the
 * plain, header-split long or WAP push sender. Each sender splits the content into parts,
 * registers the first part in the shared map, throttles through the speed limiter and hands each
 * packet to sendMsgPacket, which rotates over connected connectors under a per-connector sliding
 * window. A background thread sweeps the shared map every five seconds and emits failure replies
 * for entries older than the configured response timeout, while test mode skips the network and
 * fabricates replies instead.
 */
package com.briverex.ump.messageplugin.smgp30client;

import com.briverex.csmp.commons.RedisSpeedLimit;
import com.briverex.csmp.service.IComunicationService;
import com.briverex.ump.messageplugin.smgp30client.molsm.MOLSMProcessor;
import com.briverex.ump.messageplugin.smgp30client.smgp30.MsgPacket;
import com.briverex.ump.messageplugin.smgp30client.smgp30.MsgSubmit;
import com.briverex.ump.messageplugin.smgp30client.smgp30.MsgUtils;
import com.ws.cedf.monitor.MonitorUtils;
import com.ws.commons.utils.DateUtil;
import com.ws.commons.utils.LongSmsUtil;
import com.ws.commons.utils.Misc;
import com.ws.commons.utils.SpyedThread;
import com.ws.commons.utils.WapPushUtil;
import com.ws.log.LogUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Call order matters: start builds the connectors that sendMessage relies on. Before start, or in
 * test mode, the connector list stays empty. Outside test mode, sendMsgPacket then finds no
 * connector, every part fails, and a failure reply is raised for the first part.
 */
public class SMGP30Client {
    /**
     * Connectors in creation order. sendMsgPacket indexes into this list modulo its size, so it
     * must not be emptied while sends are running; stop clears it only after every connector has
     * exited.
     */
    private ArrayList<SMGP30Connector> m_smgp_connector_list = new ArrayList<SMGP30Connector>();
    /**
     * Start position of the next round-robin sweep in sendMsgPacket. It advances by one per packet
     * and wraps to 0 once it reaches the list size.
     */
    private int m_smgp_connector_using_index = 0;
    /**
     * Last aggregate link state published to the handler. onConnectorStatusChanged compares
     * against it so that on/off events fire only when the state really flips, not on every
     * connector change.
     */
    private boolean m_is_connected = false;

    SMGP30ClientConfig m_smgp_client_config; // 配置文件各类参数
    private boolean m_support_long_sms = true;
    private boolean m_support_wap_push = true;
    /**
     * Keyed by the first part's sequence id as a decimal string. The value is
     * "accSvcId;msgId;submitTime;feeCount". The sweep thread splits it on ';' and reads field 2
     * with pattern yyyy-MM-dd HH:mm:ss. An entry whose time fails to parse is skipped by the
     * sweep's catch and stays in the map. Each connector receives this same instance from start.
     */
    Map<String, String> m_sequence_2_msg_id_map = new ConcurrentHashMap<String, String>();
    SequenceTimeOutClearThread m_sequence_timeout_clear_thread = null;
    private MOLSMProcessor m_lsm_processor; // MO长短信缓存处理类

    /**
     * Source for long-SMS reference numbers. getRefNumber keeps it between 0 and 0x7FFFFFF, and
     * sendLongSms uses only its low 8 bits.
     */
    AtomicInteger m_ref_number = new AtomicInteger(0);

    /**
     * Maximum number of unacknowledged submits per connector, taken from config in the
     * constructor. A value of 0 or below makes sendMsgPacket skip the window bookkeeping entirely.
     */
    public int msg_sliding_window_size = 16;
    /**
     * Time of the last sliding-window log line. Shared by all connectors, it limits those log
     * lines to at most one per 10 seconds.
     */
    private long waiting_reply_start_time = System.currentTimeMillis();

    private IComunicationService m_handler = null;

    private RedisSpeedLimit m_redis_speed_limit = null;

    public SMGP30Client(IComunicationService handler, SMGP30ClientConfig smgp_client_config, boolean support_long_sms,
            boolean support_wap_push) {
        m_handler = handler;
        m_smgp_client_config = smgp_client_config;
        m_support_long_sms = support_long_sms;
        m_support_wap_push = support_wap_push;
        msg_sliding_window_size = smgp_client_config.getMsg_sliding_window_size();
        // The limiter is only constructed here. Its configuration is applied in start, before any
        // connector exists, so that every send outside test mode goes through an initialised
        // limiter.
        m_redis_speed_limit = new RedisSpeedLimit();
    }

    /**
     * Outside test mode this builds and starts everything, then waits. In test mode it returns
     * true at once and creates no processor, connectors or sweep thread. stop also returns early
     * in test mode, so it never touches those unset members.
     */
    public boolean start() {
        if (m_smgp_client_config.isTestMode()) {
            return true;
        }

        m_redis_speed_limit.init(m_smgp_client_config.getLimitSpeedConfig());

        // The MO long-SMS processor is created and started before the connectors, because each
        // connector receives it in its constructor.
        m_lsm_processor = new MOLSMProcessor(m_handler, m_smgp_client_config.getConfigFileName());
        m_lsm_processor.start();

        int max_conn_num = m_smgp_client_config.getMaxConnNum();
        // With exactly one connection the connector gets an empty label. Otherwise each gets
        // "[连接i] " so log lines can be told apart. A configured count of 0 or below builds no
        // connector at all, so every later sendMsgPacket call returns false.
        if (max_conn_num != 1) {
            for (int i = 0; i < max_conn_num; i++) {
                SMGP30Connector smgp_connector = new SMGP30Connector(m_handler, "[连接" + i + "] ", this, m_sequence_2_msg_id_map,
                        m_smgp_client_config, m_lsm_processor);

                m_smgp_connector_list.add(smgp_connector);
            }

        } else {
            SMGP30Connector smgp_connector = new SMGP30Connector(m_handler, "", this, m_sequence_2_msg_id_map, m_smgp_client_config,
                    m_lsm_processor);

            m_smgp_connector_list.add(smgp_connector);
        }

        // All connectors are created and listed before any is started, so a status callback from
        // an early connector already sees the full list in onConnectorStatusChanged.
        for (SMGP30Connector smgp_connector : m_smgp_connector_list) {
            smgp_connector.start();
        }

        // The sweep thread starts after the connectors. It only reads the shared map, which the
        // send methods fill.
        m_sequence_timeout_clear_thread = new SequenceTimeOutClearThread();
        m_sequence_timeout_clear_thread.start();

        // Polls every 100 ms until every connector's getConnectTryFlag is true. There is no time
        // limit, so start blocks for as long as any connector has not made its attempt. Interrupts
        // during the sleep are swallowed and the poll continues.
        while (true) {
            boolean connect_try_flag = true;

            for (SMGP30Connector smgp_connector : m_smgp_connector_list) {
                if (smgp_connector.getConnectTryFlag() == false) {
                    connect_try_flag = false;

                    break;
                }
            }

            if (connect_try_flag == true) {
                break;
            }

            try {
                Thread.sleep(100); // 循环监视线程状态的间隔
            } catch (Exception e) {
            }
        }

        return true;
    }

    /**
     * Delegates to each connector in list order and does not touch the shared map or the sweep
     * thread.
     */
    public void restart() {
        for (SMGP30Connector smgp_connector : m_smgp_connector_list) {
            smgp_connector.restart();
        }
    }

    /**
     * Tear-down order: connectors exit first so no more replies arrive, then the MO processor
     * stops, then the list is cleared so isConnected reports false, and finally the sweep thread
     * is told to exit.
     */
    public void stop() {
        if (m_smgp_client_config.isTestMode()) {
            return;
        }

        for (SMGP30Connector smgp_connector : m_smgp_connector_list) {
            smgp_connector.exit();
        }

        m_lsm_processor.stop();

        m_smgp_connector_list.clear();

        m_sequence_timeout_clear_thread.exit();
    }

    /**
     * Connector的连接状态发生变化时
     */
    public void onConnectorStatusChanged() {
        // The aggregate is "any connector connected". For example, with two connectors, if the
        // first drops while the second stays up, the aggregate stays true and no event is sent.
        boolean is_connected = false;

        for (SMGP30Connector smgp_connector : m_smgp_connector_list) {
            if (smgp_connector.isConnected() == true) {
                is_connected = true;

                break;
            }
        }

        if (is_connected != m_is_connected) { // 连接状态发生了变化
            m_is_connected = is_connected;

            // One map instance is reused for all three onEvent calls, with only linkType changed
            // between them, so the handler gets the same status for the MT, MO and RPT links.
            Map<String, Object> entry = new HashMap<String, Object>();
            entry.put("eventType", "linkTypeStatusChange");

            if (m_is_connected == true) {
                entry.put("status", "On");
            } else {
                entry.put("status", "Off");
            }

            entry.put("linkType", "MT");
            m_handler.onEvent(entry);

            entry.put("linkType", "MO");
            m_handler.onEvent(entry);
            
            entry.put("linkType", "RPT");
            m_handler.onEvent(entry);
        }
    }

    /**
     * 根据经营帐号数据特征，转换成具体的smgp短信发送，返回消息提交数，并将 提交数设置到消息中返回给核心
     *
     * @param message
     * @return
     * @throws java.lang.Exception
     */
    public boolean sendMessage(Map<String, Object> message) throws Exception {
        String msg_content = (String) message.get("msgContent");
        String msg_content_type = (String) message.get("msgContentType");

        // Null or empty content is rejected before any signing, sequence allocation or throttling
        // happens, so no reply event is produced for it.
        if (msg_content == null || msg_content.length() == 0) {
            return false;
        }

        // 从经营帐号msgContent格式中获取目的终端号码、消息内容、业务类型、消息id
        String mobile_phone = (String) message.get("mobile");
        String source_name = (String) message.get("accSvcId"); // 经营帐号ID
        String source_msg_id = (String) message.get("msgId"); // 特服平台分配给该(MT)消息的ID
        // needRpt must be a numeric string. A missing or non-numeric value makes Integer.valueOf
        // throw NumberFormatException out of sendMessage.
        int report_flag = Integer.valueOf((String) message.get("needRpt"));
        // A non-empty service type in the config overrides the per-message svcType for every
        // message.
        String service_type = m_smgp_client_config.getServiceType();
        if (service_type == null || service_type.length() == 0) {
            service_type = (String) message.get("svcType");
        }
        int fee_count = 1;

        String diy_user_id = m_smgp_client_config.getDIYUserID();
        // Membership is a substring test: indexOf looks for userId anywhere in the configured
        // string, so userId "12" also matches a list containing "123". A null userId makes indexOf
        // throw NullPointerException.
        if ((diy_user_id != null) && (diy_user_id.length() > 0)) {
            if (diy_user_id.indexOf((String) message.get("userId")) >= 0) { // 根据配置链接处理
                // Listed users get a signature only on long-SMS types. Afterwards they fall
                // through to the type dispatch below like everyone else.
                if (LongSmsUtil.isLongSms(msg_content_type) && m_smgp_client_config.isSupportSign()) {
                    String signature = (String) message.get("signature");

                    if ((signature != null) && !signature.isEmpty()) {
                        msg_content = sign(msg_content, signature, (String) message.get("userId"), msg_content_type);
                    }
                }
            } else { // 根据通用方式处理
                // Unlisted users are signed for every type when signing is enabled. Their plain
                // texts, neither long nor WAP, are then sent through sendLongSms directly, so even
                // a short text goes out with the 6-byte part header as a one-part message.
                if (m_smgp_client_config.isSupportSign()) {
                    String signature = (String) message.get("signature");

                    if ((signature != null) && !signature.isEmpty()) {
                        msg_content = sign(msg_content, signature, (String) message.get("userId"), msg_content_type);
                    }
                }

                if ((!LongSmsUtil.isLongSms(msg_content_type)) && (!WapPushUtil.isWapPush(msg_content_type))) {
                    fee_count = sendLongSms(message, mobile_phone, (String) message.get("extNo"), msg_content, service_type,
                            report_flag, source_name, source_msg_id);

                    if (fee_count > 0) {
                        message.put("feeCount", String.valueOf(fee_count));

                        return true;
                    } else {
                        return false;
                    }
                }
            }
        } else { // 针对普通的短信进行签名
            // With no DIY user list configured, every message is signed when signing is enabled,
            // and then goes through the shared dispatch below.
            if (m_smgp_client_config.isSupportSign()) {
                String signature = (String) message.get("signature");

                if ((signature != null) && !signature.isEmpty()) {
                    msg_content = sign(msg_content, signature, (String) message.get("userId"), msg_content_type);
                }
            }
        }

        // Long-type content is split with part headers only when long SMS is supported and it
        // exceeds the configured single length. Otherwise sendCommonSms cuts it into independent
        // character chunks.
        if (LongSmsUtil.isLongSms(msg_content_type)) {
            if (m_support_long_sms) {
                if (msg_content.length() > m_smgp_client_config.getMaxSmsLen()) {
                    fee_count = sendLongSms(message, mobile_phone, (String) message.get("extNo"), msg_content, service_type,
                            report_flag, source_name, source_msg_id);
                } else {
                    fee_count = sendCommonSms(message, mobile_phone, (String) message.get("extNo"), msg_content, service_type,
                            report_flag, source_name, source_msg_id);
                }
            } else {
                fee_count = sendCommonSms(message, mobile_phone, (String) message.get("extNo"), msg_content, service_type,
                        report_flag, source_name, source_msg_id);
            }
        } else if (WapPushUtil.isWapPush(msg_content_type)) {
            // Subject and URL are pulled out before the support check because the fallback path
            // below needs both of them.
            String subject = WapPushUtil.getSubject(msg_content);
            String url = WapPushUtil.getURL(msg_content);

            if (m_support_wap_push) {
                fee_count = sendWapPushSms(message, mobile_phone, (String) message.get("extNo"), subject, url, service_type,
                        report_flag, source_name, source_msg_id);
            } else {
                // Without WAP push support, the push is degraded to plain text: the subject, a
                // blank line, then the URL.
                msg_content = subject + "\n\n" + url;

                fee_count = sendCommonSms(message, mobile_phone, (String) message.get("extNo"), msg_content, service_type,
                        report_flag, source_name, source_msg_id);
            }
        } else { // 普通短信
            fee_count = sendCommonSms(message, mobile_phone, (String) message.get("extNo"), msg_content, service_type, report_flag,
                    source_name, source_msg_id);
        }

        // fee_count is the number of parts submitted, or 0 if any part failed or throttling was
        // interrupted.
        if (fee_count > 0) {
            message.put("feeCount", String.valueOf(fee_count));

            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the content with the signature attached, or unchanged when there is no signature or
     * no room for it. The first branch, taken when the sign format flag is set, always uses 【】.
     * The second branch uses [] but wraps signatures of senders found in the Qjsign user list in
     * 【】 on several paths. signature_len counts the signature plus its two brackets; both bracket
     * pairs are two characters long.
     */
    protected String sign(String msg_content, String signature, String sender, String msg_content_type) {
        if ((signature != null) && (signature.length() > 0) && (m_smgp_client_config.isSignFormat())) {
            int signature_len;
            signature_len = signature.length() + 2;
            int part_count;

            int msg_len;

            if (LongSmsUtil.isLongSms(msg_content_type)) {
                // The part count is measured on the signed text, and each part is budgeted at 67
                // characters in the comparisons that follow.
                part_count = LongSmsUtil.getPartCount(msg_content + "【" + signature + "】");

                // Worked example: 140 characters of content with a 4-character signature gives
                // signature_len 6. If getPartCount returns 2, the budget is 134, and 146 > 134, so
                // the content is cut to 128 characters and the signature is appended, giving
                // exactly 134.
                if (msg_content.length() + signature_len > part_count * 67) {
                    // When the signature alone fills or exceeds the budget, nothing is cut or
                    // appended and the content is returned unsigned.
                    if (part_count * 67 - signature_len > 0) {
                        try {
                            // In this 【】 branch, a listed sender and an unlisted one end up with
                            // the same cut-and-signed text. The list only decides whether the
                            // method returns from here or falls through to the final return.
                            if ((m_smgp_client_config.getQjsignUserList() != null)
                                    && (m_smgp_client_config.getQjsignUserList().length > 0)) {
                                boolean flag = true;
                                for (int k = 0; k < m_smgp_client_config.getQjsignUserList().length; k++) {
                                    if ((sender != null)
                                            && (sender.equals(m_smgp_client_config.getQjsignUserList()[k]))) {
                                        msg_content = msg_content.substring(0, part_count * 67 - signature_len) + "【" + signature + "】";
                                        flag = false;
                                        break;
                                    }
                                }

                                if (flag) {
                                    msg_content = msg_content.substring(0, part_count * 67 - signature_len) + "【" + signature + "】";
                                }

                                return msg_content;
                            } else {
                                msg_content = msg_content.substring(0, part_count * 67 - signature_len) + "【" + signature + "】";
                            }
                        } catch (Exception e) {
                            // Any exception from the list lookup falls back to the same
                            // cut-and-append, so the signature is still attached.
                            msg_content = msg_content.substring(0, part_count * 67 - signature_len) + "【" + signature + "】";
                        }
                    }
                } else {
                    msg_content = msg_content + "【" + signature + "】";
                }
            } else if (WapPushUtil.isWapPush(msg_content_type)) {
                String subject = WapPushUtil.getSubject(msg_content);
                String url = WapPushUtil.getURL(msg_content);

                // The WAP part count comes from the unsigned content, and no header bytes are
                // reserved, since wap_push_head_size is 0.
                part_count = WapPushUtil.getPartCount(msg_content);

                int wap_push_head_size = 0;
                if (subject.length() + url.length() + signature_len > part_count * 67 - wap_push_head_size) {
                    // Room left for the subject after the signature and the whole URL. For
                    // example, one part with a 40-character URL and signature_len 6 leaves 67 - 6
                    // - 40 = 21 subject characters. If the result is 0 or less, the content keeps
                    // its original unsigned form.
                    int available_len = part_count * 67 - wap_push_head_size - signature_len - url.length();

                    if (available_len > 0) {
                        // The content is rebuilt as "wap:" + subject + signature + ":" + url; the
                        // URL itself is never shortened.
                        msg_content = "wap:" + subject.substring(0, available_len) + "【" + signature + "】" + ":" + url;
                    }
                } else {
                    msg_content = "wap:" + subject + "【" + signature + "】" + ":" + url;
                }
            } else {
                // 单条短信
                int max_sms_len = m_smgp_client_config.getMaxSmsLen();
                msg_len = msg_content.length();

                // Unlike the long branch, an over-length single message is not cut. The signature
                // is appended anyway, and sendCommonSms then splits the longer text into extra
                // parts. The signature is skipped only when it alone is as long as, or longer
                // than, the maximum length.
                if (msg_len + signature_len > max_sms_len) {
                    if (max_sms_len - signature_len > 0) {
                        try {
                            if ((m_smgp_client_config.getQjsignUserList() != null)
                                    && (m_smgp_client_config.getQjsignUserList().length > 0)) {
                                boolean flag = true;
                                for (int k = 0; k < m_smgp_client_config.getQjsignUserList().length; k++) {
                                    if ((sender != null)
                                            && (sender.equals(m_smgp_client_config.getQjsignUserList()[k]))) {
                                        msg_content = msg_content + "【" + signature + "】";
                                        flag = false;
                                        break;
                                    }
                                }

                                if (flag) {
                                    msg_content = msg_content + "【" + signature + "】";
                                }

                                return msg_content;
                            } else {
                                msg_content = msg_content + "【" + signature + "】";
                            }
                        } catch (Exception e) {
                            msg_content = msg_content + "【" + signature + "】";
                        }

                    }
                } else {
                    // When the signed text fits, the signature is appended. The list lookup and
                    // its catch all produce the same 【】 result.
                    try {
                        if ((m_smgp_client_config.getQjsignUserList() != null)
                                && (m_smgp_client_config.getQjsignUserList().length > 0)) {
                            boolean flag = true;
                            for (int k = 0; k < m_smgp_client_config.getQjsignUserList().length; k++) {
                                if ((sender != null) && (sender.equals(m_smgp_client_config.getQjsignUserList()[k]))) {
                                    msg_content = msg_content + "【" + signature + "】";
                                    flag = false;
                                    break;
                                }
                            }

                            if (flag) {
                                msg_content = msg_content + "【" + signature + "】";
                            }

                            return msg_content;
                        } else {
                            msg_content = msg_content + "【" + signature + "】";
                        }
                    } catch (Exception e) {
                        msg_content = msg_content + "【" + signature + "】";
                    }
                }
            }
        } else if ((signature != null) && (signature.length() > 0)) {
            int signature_len;
            signature_len = signature.length() + 2;
            int part_count;

            int msg_len;

            if (LongSmsUtil.isLongSms(msg_content_type)) {
                // Measured with [] brackets, which are the same length as 【】, so the part count
                // does not depend on which pair is finally used.
                part_count = LongSmsUtil.getPartCount(msg_content + "[" + signature + "]");

                if (msg_content.length() + signature_len > part_count * 67) {
                    // As in the 【】 branch, content is cut to part_count * 67 - signature_len
                    // characters. The signed text is left unchanged when that number is not
                    // positive.
                    if (part_count * 67 - signature_len > 0) {
                        try {
                            if ((m_smgp_client_config.getQjsignUserList() != null)
                                    && (m_smgp_client_config.getQjsignUserList().length > 0)) {
                                boolean flag = true;
                                for (int k = 0; k < m_smgp_client_config.getQjsignUserList().length; k++) {
                                    if ((sender != null)
                                            && (sender.equals(m_smgp_client_config.getQjsignUserList()[k]))) {
                                        // A listed sender keeps 【】 even in this [] branch.
                                        msg_content = msg_content.substring(0, part_count * 67 - signature_len) + "【" + signature + "】";
                                        flag = false;
                                        break;
                                    }
                                }

                                if (flag) {
                                    msg_content = msg_content.substring(0, part_count * 67 - signature_len) + "[" + signature + "]";
                                }

                                return msg_content;
                            } else {
                                msg_content = msg_content.substring(0, part_count * 67 - signature_len) + "[" + signature + "]";
                            }
                        } catch (Exception e) {
                            msg_content = msg_content.substring(0, part_count * 67 - signature_len) + "[" + signature + "]";
                        }

                    }
                } else {
                    // The text fits: a listed sender gets 【】 appended, anyone else gets []. Any
                    // failure during the lookup falls back to [].
                    try {
                        if ((m_smgp_client_config.getQjsignUserList() != null)
                                && (m_smgp_client_config.getQjsignUserList().length > 0)) {
                            boolean flag = true;
                            for (int k = 0; k < m_smgp_client_config.getQjsignUserList().length; k++) {
                                if ((sender != null) && (sender.equals(m_smgp_client_config.getQjsignUserList()[k]))) {
                                    msg_content = msg_content + "【" + signature + "】";
                                    flag = false;
                                    break;
                                }
                            }

                            if (flag) {
                                msg_content = msg_content + "[" + signature + "]";
                            }

                            return msg_content;
                        } else {
                            msg_content = msg_content + "[" + signature + "]";
                        }
                    } catch (Exception e) {
                        msg_content = msg_content + "[" + signature + "]";
                    }
                }
            } else if (WapPushUtil.isWapPush(msg_content_type)) {
                String subject = WapPushUtil.getSubject(msg_content);
                String url = WapPushUtil.getURL(msg_content);

                part_count = WapPushUtil.getPartCount(msg_content);

                int wap_push_head_size = 0;
                if (subject.length() + url.length() + signature_len > part_count * 67 - wap_push_head_size) {
                    // Same budget as the 【】 WAP case, with [] around the signature. When there is
                    // no room, the unsigned content is returned.
                    int available_len = part_count * 67 - wap_push_head_size - signature_len - url.length();

                    if (available_len > 0) {
                        msg_content = "wap:" + subject.substring(0, available_len) + "[" + signature + "]" + ":" + url;
                    }
                } else {
                    msg_content = "wap:" + subject + "[" + signature + "]" + ":" + url;
                }
            } else {
                // 单条短信
                int max_sms_len = m_smgp_client_config.getMaxSmsLen();
                msg_len = msg_content.length();

                // Over-length single messages are again signed without cutting and left to
                // sendCommonSms to split into extra parts.
                if (msg_len + signature_len > max_sms_len) {
                    if (max_sms_len - signature_len > 0) {
                        try {
                            if ((m_smgp_client_config.getQjsignUserList() != null)
                                    && (m_smgp_client_config.getQjsignUserList().length > 0)) {
                                boolean flag = true;
                                for (int k = 0; k < m_smgp_client_config.getQjsignUserList().length; k++) {
                                    if ((sender != null) && (sender.equals(m_smgp_client_config.getQjsignUserList()[k]))) {
                                        msg_content = msg_content + "【" + signature + "】";
                                        flag = false;
                                        break;
                                    }
                                }

                                if (flag) {
                                    msg_content = msg_content + "[" + signature + "]";
                                }

                                return msg_content;
                            } else {
                                msg_content = msg_content + "[" + signature + "]";
                            }
                        } catch (Exception e) {
                            msg_content = msg_content + "[" + signature + "]";
                        }
                    }
                } else {
                    // The fitting single message takes 【】 for a listed sender and [] otherwise.
                    try {
                        if ((m_smgp_client_config.getQjsignUserList() != null)
                                && (m_smgp_client_config.getQjsignUserList().length > 0)) {
                            boolean flag = true;
                            for (int k = 0; k < m_smgp_client_config.getQjsignUserList().length; k++) {
                                if ((sender != null) && (sender.equals(m_smgp_client_config.getQjsignUserList()[k]))) {
                                    msg_content = msg_content + "【" + signature + "】";
                                    flag = false;
                                    break;
                                }
                            }

                            if (flag) {
                                msg_content = msg_content + "[" + signature + "]";
                            }

                            return msg_content;
                        } else {
                            msg_content = msg_content + "[" + signature + "]";
                        }
                    } catch (Exception e) {
                        msg_content = msg_content + "[" + signature + "]";
                    }
                }
            }
        }

        // Reached when the signature is null or empty, when a WAP or long branch found no room, or
        // when a path fell through without returning early.
        return msg_content;
    }

    /**
     * 发送消息
     *
     * @param msg_packet
     * @return
     */
    private boolean sendMsgPacket(MsgPacket msg_packet) {
        boolean flag = false;

        SMGP30Connector smgp_connector = null;

        try {
            // An empty list gives connector_count 0, so the sweep loop never runs and false is
            // returned without any modulo by zero.
            int connector_count = m_smgp_connector_list.size();
            if (m_smgp_connector_using_index >= connector_count) {
                m_smgp_connector_using_index = 0;
            }

            // Post-increment: this packet starts its sweep at index and the next packet starts one
            // further on. With 3 connectors and index 2, the sweep tries 2, 0, 1.
            int index = m_smgp_connector_using_index++;

            // 从index开始轮流遍历连接
            boolean window_full = false;
            for (int i = index; i < index + connector_count; i++) {
                smgp_connector = m_smgp_connector_list.get(i % connector_count);

                if (smgp_connector.isConnected() == true) {
                    // With the window disabled, the packet goes to the first connected connector
                    // in sweep order, with no bookkeeping.
                    if (this.msg_sliding_window_size <= 0) {
                        return smgp_connector.sendMsgPacket(msg_packet);
                    }
                    // The per-connector map is locked so that the size check and the insert form
                    // one step; otherwise two senders could both see 15 of 16 and overfill the
                    // window.
                    synchronized (smgp_connector.m_connector_sequence_map) {
                        // The sequence id is recorded before the packet is sent, so it already
                        // counts as outstanding when a reply comes back.
                        if (smgp_connector.m_connector_sequence_map.size() < this.msg_sliding_window_size) {
                            MsgSubmit mSubimt = (MsgSubmit) msg_packet;
                            smgp_connector.m_connector_sequence_map.put(mSubimt.getSequence_Id(),
                                    System.currentTimeMillis());
                            long waiting_reply_end_time = System.currentTimeMillis();
                            // A 10-second throttle on window log lines; the stored time is reset
                            // only when a line is actually written.
                            if (waiting_reply_end_time - this.waiting_reply_start_time >= 10000) {
                                LogUtils.info("插件名称:" + m_smgp_client_config.getConfigFileName() + "--当前消息SrcTermID:"
                                        + mSubimt.getSrcTermID() + "--发送消息,SMGP30客户端滑动窗口,大小:"
                                        + smgp_connector.m_connector_sequence_map.size() + "--链路号:" + i % connector_count);
                                this.waiting_reply_start_time = System.currentTimeMillis();
                            }
                            return smgp_connector.sendMsgPacket(msg_packet);
                        } else {
                            window_full = true;
                            long waiting_reply_end_time = System.currentTimeMillis();
                            if (waiting_reply_end_time - this.waiting_reply_start_time >= 10000) {
                                LogUtils.info("插件名称:" + m_smgp_client_config.getConfigFileName() + "--当前消息Src_id:"
                                        + ((MsgSubmit) msg_packet).getSrcTermID() + "--发送消息,SMGP30客户端滑动窗口已满,大小:"
                                        + smgp_connector.m_connector_sequence_map.size() + "--链路号:" + i % connector_count);
                                this.waiting_reply_start_time = System.currentTimeMillis();
                            }
                            // With the window full, at most one entry older than the window
                            // timeout, configured in seconds, is evicted per connector per pass.
                            // The loop stops right after the removal, so the iterator is never
                            // advanced after the map has changed. For example, with timeout 30 s,
                            // an entry sent 31 s ago is dropped and the slot can be used on the
                            // next sweep.
                            Iterator<Integer> it = smgp_connector.m_connector_sequence_map.keySet().iterator();
                            long now = System.currentTimeMillis();
                            while (it.hasNext()) {
                                Integer key = it.next();
                                Long time = smgp_connector.m_connector_sequence_map.get(key);
                                if (time < now - m_smgp_client_config.getMsg_sliding_window_timeout() * 1000) {
                                    smgp_connector.m_connector_sequence_map.remove(key);
                                    break;
                                }
                            }
                        }
                    }
                }
                // When a connected connector in the sweep was full, the sweep restarts after
                // 5 ms. The send keeps retrying until a slot opens or an exception ends it. If
                // no connector in the sweep is connected, the loop ends and returns false.
                if (window_full && i == (index + connector_count - 1)) {
                    window_full = false;
                    i = index - 1;
                    Thread.sleep(5);
                }
            }
        } catch (Exception e) {
            LogUtils.warn(e);
        }

        return flag;
    }

    /**
     * 根据senderNo和服务代码绑定配置，确定完整的接入代码
     *
     * @param sender_address
     * @return
     */
    private String getFullServiceCode(String sender_address) {
        // Worked example: SP code "10690" plus postfix "123" gives "10690123". The allowed prefix
        // "106901" matches and replaces it, dropping the extension. A fixed length of 8 then pads
        // it to "10690100". A null sender_address leaves only the SP code.
        String service_code = m_smgp_client_config.getSPServiceCode();
        if (sender_address != null) {
            service_code = service_code + sender_address;
        }

        // The first allowed code that the built number starts with wins, so list order matters
        // when one allowed code is a prefix of another.
        ArrayList<String> allowed_service_code_list = m_smgp_client_config.getAllowedServiceCodeList();
        for (int i = 0; i < allowed_service_code_list.size(); i++) {
            String service_code_in_config = allowed_service_code_list.get(i);
            if (service_code.startsWith(service_code_in_config)) {
                service_code = service_code_in_config;

                break;
            }
        }

        // A fixed length of 0 or less keeps the code as is. A longer fixed length pads with '0'
        // characters; a shorter one cuts the code down to that length.
        int fixed_service_code_len = m_smgp_client_config.getFixedServiceCodeLen();
        if (fixed_service_code_len > 0) {
            if (fixed_service_code_len > service_code.length()) {
                // 确定的接入号码的长度大于接入号码的长度，那么要用0补齐到目标长度
                int left_length = fixed_service_code_len - service_code.length();
                for (int i = 0; i < left_length; i++) {
                    service_code += "0";
                }

                return service_code;
            } else {
                service_code = service_code.substring(0, fixed_service_code_len);
            }
        }

        return service_code;
    }

    /**
     * Splits the text into independent character chunks of the configured maximum length and
     * submits each one as UCS-2 with no part header. It returns the number of parts on success and
     * 0 on the first failure or interruption.
     */
    public int sendCommonSms(Map<String, Object> message, String mobile_phone, String sender_address, String msg_content,
            String service_type, int report_flag, String source_name, String source_msg_id) throws IOException {
        String expire_time = "";
        int smg_stay_minutes = m_smgp_client_config.getSMGStayMinutes();
        if (smg_stay_minutes > 0) {
            Date now = new Date();
            // int arithmetic: stay times above 35791 minutes overflow the product and give an
            // expiry in the past. A value of 0 or less leaves the validity time empty.
            Date t_expire = new Date(now.getTime() + smg_stay_minutes * 60 * 1000);
            expire_time = DateUtil.dateToString(t_expire, "yyyyMMddHHmmss");
        }

        // 发送短信
        int part_index = 0;
        MsgSubmit msg_submit;
        byte[] msg_content_part_ucs2;
        int max_sms_len = m_smgp_client_config.getMaxSmsLen();

        // Ceiling division over characters. For example, 150 characters with a maximum of 70 gives
        // 2 + 1 = 3. A configured maximum of 0 throws ArithmeticException here.
        int actual_feeCount = msg_content.length() / max_sms_len;
        if (msg_content.length() % max_sms_len != 0) {
            actual_feeCount++;
        }

        while (msg_content.length() > 0) {
            String msg_content_part = "";

            if (msg_content.length() > max_sms_len) {
                msg_content_part = msg_content.substring(0, max_sms_len);
                msg_content = msg_content.substring(max_sms_len);
            } else {
                msg_content_part = msg_content;
                msg_content = "";
            }

            msg_content_part_ucs2 = null;
            try {
                // UnicodeBigUnmarked is UTF-16 big-endian with no byte-order mark, two bytes per
                // character. If the charset is unavailable, the platform default encoding is used
                // instead.
                msg_content_part_ucs2 = msg_content_part.getBytes("UnicodeBigUnmarked");

                if (msg_content_part_ucs2 == null)
                {
                    // 如果编码失败，则按照默认编码发送
                    msg_content_part_ucs2 = msg_content_part.getBytes();
                }
            } catch (Exception e) {
                // 如果编码失败，则按照默认编码发送
                msg_content_part_ucs2 = msg_content_part.getBytes();
            }

            // Every part gets its own sequence id, and udhi stays 0 because the chunk carries no
            // header.
            msg_submit = new MsgSubmit();
            msg_submit.setSequence_Id(MsgUtils.getSeq());
            msg_submit.setNeedReport(report_flag);
            msg_submit.setServiceID(service_type);
            msg_submit.setTP_udhi(0);
            msg_submit.setValidTime(expire_time);
            msg_submit.setAtTime("");

            // The source number is the trimmed serviceNoPostfix followed by the trimmed extNo,
            // passed through getFullServiceCode. For example, " 01 " and "9" give "019" before the
            // SP code is prepended.
            String service_no_postfix = "";
            service_no_postfix = (String) message.get("serviceNoPostfix");
            if (service_no_postfix == null || service_no_postfix.trim().length() == 0) {
                service_no_postfix = "";
            } else {
                service_no_postfix = service_no_postfix.trim();
            }

            if (sender_address == null || sender_address.trim().length() == 0) {
                sender_address = "";
            } else {
                sender_address = sender_address.trim();
            }

            service_no_postfix = service_no_postfix + sender_address;
            msg_submit.setSrcTermID(getFullServiceCode(service_no_postfix));

            msg_submit.setDestTermID(mobile_phone);
            msg_submit.setBMsgContent(msg_content_part_ucs2);
            msg_submit.setMsgFormat(8);

            Date now = new Date();
            String submit_time = Misc.dateToString(now); // 提交时间

            // Only part 0 is registered, and it carries the total part count, so a timeout reply
            // from the sweep reports the full fee for the whole message.
            if (part_index == 0) { // 只有第一条需要保存，其余不需要，这样只返回一个resp
                m_sequence_2_msg_id_map.put(String.valueOf(msg_submit.getSequence_Id()), source_name + ";" + source_msg_id + ";"
                        + submit_time + ";" + actual_feeCount);
            }

            if (!m_smgp_client_config.isTestMode()) // 非测试状态，发送到上级中心
            {
                try {
                    // Blocks once per part until the shared limiter allows a send. If interrupted,
                    // 0 is returned without removing part 0's map entry, so the sweep thread later
                    // reports it as failed.
                    m_redis_speed_limit.blockSpeedLimit(m_smgp_client_config.getConfigFileName(), //
                            m_smgp_client_config.getLimitSpeedCycle(), //
                            m_smgp_client_config.getLimitSpeedMaxCount());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return 0;
                }

                boolean submit_succ = sendMsgPacket(msg_submit);
                MonitorUtils.collect("MESSAGE_SUBMIT_SM", message);

                // An immediate failure reply is raised only when part 0 fails, and its entry is
                // removed first so the sweep does not report it a second time. A later part
                // failing just returns 0, which makes sendMessage return false.
                if (!submit_succ) {
                    // 提交该消息包时失败
                    if (part_index == 0) {
                        // 生成提交应答消息，并提交给CoreClient处理
                        m_sequence_2_msg_id_map.remove(String.valueOf(msg_submit.getSequence_Id()));

                        Map<String, Object> message_reply = new HashMap<String, Object>();
                        message_reply.put("accSvcId", source_name);
                        message_reply.put("msgId", source_msg_id);
                        message_reply.put("ansStat", "Fail");
                        message_reply.put("ansRcvTime", String.valueOf(System.currentTimeMillis()));
                        message_reply.put("feeCount", String.valueOf(actual_feeCount));
                        message_reply.put("dataType", "MA");
                        message_reply.put("eventType", "rcvData");

                        m_handler.onEvent(message_reply);
                    }

                    return 0;
                }
            } else // 测试状态，模拟上级中心
            {
                // Every part produces an originalAnswer reply, and part 0 also produces the MA
                // reply and a status report. A 3-part message therefore yields 5 handler events.
                MonitorUtils.collect("MESSAGE_SUBMIT_SM", message);

                // 生成并发送模拟提交应答消息
                Map<String, Object> original_reply = new HashMap<String, Object>();
                original_reply.put("accSvcId", source_name);
                original_reply.put("msgId", source_msg_id);
                original_reply.put("gwMsgId", source_msg_id);
                original_reply.put("ansStat", "Succ");
                original_reply.put("ansRcvTime", String.valueOf(System.currentTimeMillis()));
                original_reply.put("dataType", "MA");
                original_reply.put("answerType", "originalAnswer");
                original_reply.put("eventType", "rcvData");
                original_reply.put("feeCount", String.valueOf(actual_feeCount));

                m_handler.onEvent(original_reply);

                if (part_index == 0) {
                    m_sequence_2_msg_id_map.remove(String.valueOf(msg_submit.getSequence_Id()));

                    // 生成并发送模拟提交应答消息
                    Map<String, Object> message_reply = new HashMap<String, Object>();
                    message_reply.put("accSvcId", source_name);
                    message_reply.put("msgId", source_msg_id);
                    message_reply.put("gwMsgId", source_msg_id);
                    message_reply.put("ansStat", "Succ");
                    message_reply.put("ansRcvTime", String.valueOf(System.currentTimeMillis()));
                    message_reply.put("feeCount", String.valueOf(actual_feeCount));
                    message_reply.put("dataType", "MA");
                    message_reply.put("eventType", "rcvData");

                    m_handler.onEvent(message_reply);

                    // 生成并发送模拟状态报告
                    Map<String, Object> message_report = new HashMap<String, Object>();
                    message_report.put("accSvcId", source_name);
                    message_report.put("msgId", source_msg_id);
                    message_report.put("gwMsgId", source_msg_id);

                    message_report.put("rptStat", "Succ");
                    message_report.put("dataType", "RPT");
                    message_report.put("eventType", "rcvData");

                    m_handler.onEvent(message_report);
                }
            }

            part_index++;
        }

        return part_index;
    }

    /**
     * Counter range is 0..0x7FFFFFF. At the top value, a compare-and-set resets it to 0 and
     * returns 0, so the next call returns 1. Otherwise the counter is incremented atomically,
     * which keeps concurrent senders from getting the same value.
     */
    private int getRefNumber() {
        if (m_ref_number.compareAndSet(0x7FFFFFF, 0) == true) {
            return 0;
        }

        return m_ref_number.incrementAndGet();
    }

    /**
     * 获取消息计费条数
     *
     * @param message
     * @return
     */
    public int getFeeCount(Map<String, Object> message) {
        String msg_content = (String) message.get("msgContent");
        String msg_content_type = (String) message.get("msgContentType");

        if (m_smgp_client_config.isSupportSign()) {
            String signature = (String) message.get("signature");

            if ((signature != null) && !signature.isEmpty()) {
                msg_content += "[" + signature + "]";
            }
        }

        if (LongSmsUtil.isLongSms(msg_content_type)) {
            if (m_support_long_sms) {
                if (msg_content.length() > m_smgp_client_config.getMaxSmsLen()) {
                    return getFeeCountLongSMS(msg_content);
                } else {
                    return getFeeCountByCommonSMS(msg_content);
                }
            } else {
                return getFeeCountByCommonSMS(msg_content);
            }
        }

        return getFeeCountByCommonSMS(msg_content);
    }

    /**
     * 根据消息内容获取短信计费条数
     *
     * @param msg_content
     * @return
     */
    private int getFeeCountByCommonSMS(String msg_content) {
        int max_sms_len = m_smgp_client_config.getMaxSmsLen();

        int actual_feeCount = msg_content.length() / max_sms_len;
        if (msg_content.length() % max_sms_len != 0) {
            actual_feeCount++;
        }

        return actual_feeCount;
    }

    /**
     * 根据消息内容获取长短信计费条数
     *
     * @param msg_content
     * @return
     */
    private int getFeeCountLongSMS(String msg_content) {
        byte[] msg_content_ucs2 = null;
        try {
            msg_content_ucs2 = msg_content.getBytes("UnicodeBigUnmarked");

            if (msg_content_ucs2 == null) {
                // 如果编码失败，则按照默认编码发送
                msg_content_ucs2 = msg_content.getBytes();
            }
        } catch (Exception e) {
            // 如果编码失败，则按照默认编码发送
            msg_content_ucs2 = msg_content.getBytes();
        }

        int msg_content_ucs2_len = msg_content_ucs2.length;

        int part_count = msg_content_ucs2_len / 134;
        if (msg_content_ucs2_len % 134 != 0) {
            part_count++;
        }

        return part_count;
    }

    /**
     * Encodes the whole text as UCS-2, then slices it into 134-byte pieces. Each piece is prefixed
     * by a 6-byte header whose last three bytes are the reference number, the total part count and
     * the 1-based part index. Because 134 is even, slices never split a two-byte character.
     */
    public int sendLongSms(Map<String, Object> message, String mobile_phone, String sender_address, String msg_content,
            String service_type, int report_flag, String source_name, String source_msg_id) throws IOException {
        String expire_time = "";
        int smg_stay_minutes = m_smgp_client_config.getSMGStayMinutes();
        if (smg_stay_minutes > 0) {
            Date now = new Date();
            Date t_expire = new Date(now.getTime() + smg_stay_minutes * 60 * 1000);
            expire_time = DateUtil.dateToString(t_expire, "yyyyMMddHHmmss");
        }

        byte[] msg_content_ucs2 = null;
        try {
            msg_content_ucs2 = msg_content.getBytes("UnicodeBigUnmarked");

            if (msg_content_ucs2 == null) {
                // 如果编码失败，则按照默认编码发送
                msg_content_ucs2 = msg_content.getBytes();
            }
        } catch (Exception e) {
            // 如果编码失败，则按照默认编码发送
            msg_content_ucs2 = msg_content.getBytes();
        }

        int msg_content_ucs2_len = msg_content_ucs2.length;

        // Only the low 8 bits of the counter are kept, so consecutive messages cycle through 256
        // reference values.
        byte reference_num = (byte) (getRefNumber() % 256);

        int part_count = msg_content_ucs2_len / 134;
        if (msg_content_ucs2_len % 134 != 0) {
            part_count++;
        }

        byte[] tp_udhiHead;
        byte[] msg_content_part_bytes;

        for (int i = 0; i < part_count; i++) {
            tp_udhiHead = new byte[6];
            tp_udhiHead[0] = 0x05;
            tp_udhiHead[1] = 0x00;
            tp_udhiHead[2] = 0x03;
            tp_udhiHead[3] = reference_num;
            // The part count is cast to a byte, so a message of more than 255 parts wraps this
            // field.
            tp_udhiHead[4] = (byte) part_count;
            tp_udhiHead[5] = (byte) (i + 1);

            // msg_content_ucs2_len holds the bytes still to send, and the slice starts at 134 * i.
            // For example, 100 characters give 200 bytes: one 140-byte part, then a 72-byte part
            // carrying the last 66 bytes.
            if (msg_content_ucs2_len > 134) {
                msg_content_part_bytes = new byte[6 + 134];
                System.arraycopy(tp_udhiHead, 0, msg_content_part_bytes, 0, 6);
                System.arraycopy(msg_content_ucs2, 134 * i, msg_content_part_bytes, 6, 134);

                msg_content_ucs2_len -= 134;
            } else {
                msg_content_part_bytes = new byte[6 + msg_content_ucs2_len];
                System.arraycopy(tp_udhiHead, 0, msg_content_part_bytes, 0, 6);
                System.arraycopy(msg_content_ucs2, 134 * i, msg_content_part_bytes, 6, msg_content_ucs2_len);

                msg_content_ucs2_len = 0;
            }

            MsgSubmit msg_submit = new MsgSubmit();
            msg_submit.setSequence_Id(MsgUtils.getSeq());
            msg_submit.setNeedReport(report_flag);
            msg_submit.setServiceID(service_type);
            // udhi is 1 because every part starts with the header built above.
            msg_submit.setTP_udhi(1);
            msg_submit.setValidTime(expire_time);
            msg_submit.setAtTime("");

            String service_no_postfix = "";
            service_no_postfix = (String) message.get("serviceNoPostfix");
            if (service_no_postfix == null || service_no_postfix.trim().length() == 0) {
                service_no_postfix = "";
            } else {
                service_no_postfix = service_no_postfix.trim();
            }

            if (sender_address == null || sender_address.trim().length() == 0) {
                sender_address = "";
            } else {
                sender_address = sender_address.trim();
            }

            service_no_postfix = service_no_postfix + sender_address;
            msg_submit.setSrcTermID(getFullServiceCode(service_no_postfix));

            msg_submit.setDestTermID(mobile_phone);
            msg_submit.setBMsgContent(msg_content_part_bytes);
            msg_submit.setMsgFormat(8);

            Date now = new Date();
            String submit_time = Misc.dateToString(now); // 提交时间

            // As in sendCommonSms, only the first part's sequence id is registered, carrying the
            // total part count.
            if (i == 0) { // 只有第一条需要保存，其余不需要，这样只返回一个resp
                m_sequence_2_msg_id_map.put(String.valueOf(msg_submit.getSequence_Id()), source_name + ";" + source_msg_id + ";"
                        + submit_time + ";" + part_count);
            }

            if (!m_smgp_client_config.isTestMode()) // 非测试状态，发送到上级中心
            {
                try {
                    // Throttled per part; an interruption returns 0 and leaves the part-0 entry
                    // for the sweep thread to fail later.
                    m_redis_speed_limit.blockSpeedLimit(m_smgp_client_config.getConfigFileName(), //
                            m_smgp_client_config.getLimitSpeedCycle(), //
                            m_smgp_client_config.getLimitSpeedMaxCount());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return 0;
                }

                boolean submit_succ = sendMsgPacket(msg_submit);
                MonitorUtils.collect("MESSAGE_SUBMIT_SM", message);

                // Only a failure on part 0 produces an immediate Fail reply. Parts already sent
                // before a later failure are not recalled.
                if (!submit_succ) {
                    // 提交该消息包时失败
                    if (i == 0) {
                        // 生成提交应答消息，并提交给CoreClient处理
                        m_sequence_2_msg_id_map.remove(String.valueOf(msg_submit.getSequence_Id()));

                        Map<String, Object> message_reply = new HashMap<String, Object>();
                        message_reply.put("accSvcId", source_name);
                        message_reply.put("msgId", source_msg_id);
                        message_reply.put("ansStat", "Fail");
                        message_reply.put("ansRcvTime", String.valueOf(System.currentTimeMillis()));
                        message_reply.put("feeCount", String.valueOf(part_count));
                        message_reply.put("dataType", "MA");
                        message_reply.put("eventType", "rcvData");

                        m_handler.onEvent(message_reply);
                    }

                    return 0;
                }

            } else // 测试状态，模拟上级中心
            {
                // Test mode fabricates an originalAnswer for every part, plus the MA reply and a
                // report for part 0.
                MonitorUtils.collect("MESSAGE_SUBMIT_SM", message);

                // 生成并发送模拟提交应答消息
                Map<String, Object> original_reply = new HashMap<String, Object>();
                original_reply.put("accSvcId", source_name);
                original_reply.put("msgId", source_msg_id);
                original_reply.put("gwMsgId", source_msg_id);
                original_reply.put("ansStat", "Succ");
                original_reply.put("ansRcvTime", String.valueOf(System.currentTimeMillis()));
                original_reply.put("dataType", "MA");
                original_reply.put("answerType", "originalAnswer");
                original_reply.put("eventType", "rcvData");
                original_reply.put("feeCount", String.valueOf(part_count));

                m_handler.onEvent(original_reply);

                if (i == 0) {
                    m_sequence_2_msg_id_map.remove(String.valueOf(msg_submit.getSequence_Id()));

                    // 生成并发送模拟提交应答消息
                    Map<String, Object> message_reply = new HashMap<String, Object>();
                    message_reply.put("accSvcId", source_name);
                    message_reply.put("msgId", source_msg_id);
                    message_reply.put("gwMsgId", source_msg_id);
                    message_reply.put("ansStat", "Succ");
                    message_reply.put("ansRcvTime", String.valueOf(System.currentTimeMillis()));
                    message_reply.put("feeCount", String.valueOf(part_count));
                    message_reply.put("dataType", "MA");
                    message_reply.put("eventType", "rcvData");

                    m_handler.onEvent(message_reply);

                    // 生成并发送模拟状态报告
                    Map<String, Object> message_report = new HashMap<String, Object>();
                    message_report.put("gwMsgId", source_msg_id);

                    message_report.put("rptStat", "Succ");
                    message_report.put("dataType", "RPT");
                    message_report.put("eventType", "rcvData");

                    m_handler.onEvent(message_report);
                }
            }
        }

        return part_count;
    }

    /**
     * 发送WAP PUSH短信
     *
     * @param message
     * @param mobile_phone
     * @param sender_address
     * @param subject
     * @param url
     * @param service_type
     * @param report_flag
     * @param source_name
     * @param source_msg_id
     * @return
     * @throws IOException
     */
    public int sendWapPushSms(Map<String, Object> message, String mobile_phone, String sender_address, String subject, String url,
            String service_type, int report_flag, String source_name, String source_msg_id) throws IOException {
        String expire_time = "";
        int smg_stay_minutes = m_smgp_client_config.getSMGStayMinutes();
        if (smg_stay_minutes > 0) {
            Date now = new Date();
            Date t_expire = new Date(now.getTime() + smg_stay_minutes * 60 * 1000);
            expire_time = DateUtil.dateToString(t_expire, "yyyyMMddHHmmss");
        }

        byte[] wap_push_udh = new byte[] { (byte) 0x0B, (byte) 0x05, (byte) 0x04, (byte) 0x0B, (byte) 0x84, (byte) 0x23,
                (byte) 0xF0, (byte) 0x00, (byte) 0x03 };
        byte[] sms_part_indicator = new byte[3];
        byte[] sms_reference_num = new byte[1];
        byte[] wap_push_pdu = new byte[] { (byte) 0x06, (byte) 0x04, (byte) 0x03, (byte) 0xAE, (byte) 0x81, (byte) 0xEA };
        byte[] wap_push_indicator = new byte[] { (byte) 0x02, (byte) 0x05, (byte) 0x6A, (byte) 0x00, (byte) 0x45, (byte) 0xC6,
                (byte) 0x08, (byte) 0x0C, (byte) 0x03 };
        byte[] url_bytes = url.getBytes();
        byte[] wap_push_subject_header = new byte[] { (byte) 0x00, (byte) 0x01, (byte) 0x03 };
        byte[] subject_bytes = subject.getBytes("UTF-8");
        byte[] wap_push_end = new byte[] { (byte) 0x00, (byte) 0x01, (byte) 0x01 };

        int subject_len = subject_bytes.length;
        int url_len = url_bytes.length;

        // Math.round of a value in [0, 1) gives only 0 or 1, so the reference byte alternates
        // between those two values.
        byte reference_num = (byte) Math.round(Math.random());
        sms_reference_num[0] = reference_num;
        sms_part_indicator[0] = reference_num;

        byte[] msg_content_bytes = new byte[sms_reference_num.length + wap_push_pdu.length + wap_push_indicator.length + url_len
                + wap_push_subject_header.length + subject_len + wap_push_end.length];
        int index = 0;
        System.arraycopy(sms_reference_num, 0, msg_content_bytes, index, sms_reference_num.length);
        index += sms_reference_num.length;
        System.arraycopy(wap_push_pdu, 0, msg_content_bytes, index, wap_push_pdu.length);
        index += wap_push_pdu.length;
        System.arraycopy(wap_push_indicator, 0, msg_content_bytes, index, wap_push_indicator.length);
        index += wap_push_indicator.length;
        System.arraycopy(url_bytes, 0, msg_content_bytes, index, url_len);
        index += url_len;
        System.arraycopy(wap_push_subject_header, 0, msg_content_bytes, index, wap_push_subject_header.length);
        index += wap_push_subject_header.length;
        System.arraycopy(subject_bytes, 0, msg_content_bytes, index, subject_len);
        index += subject_len;
        System.arraycopy(wap_push_end, 0, msg_content_bytes, index, wap_push_end.length);
        index += wap_push_end.length;

        // Payload per part is 140 - 9 - 3 = 128 bytes, rounded up. For example, a 300-byte body
        // gives 3 parts: two full 140-byte parts, then 9 + 3 + 44 = 56 bytes.
        int part_count = msg_content_bytes.length / (140 - wap_push_udh.length - sms_part_indicator.length);
        if (msg_content_bytes.length % (140 - wap_push_udh.length - sms_part_indicator.length) != 0) {
            part_count++;
        }

        // Indicator bytes are the reference, then the total, then the 1-based index set inside the
        // loop; the total is cast to a byte.
        sms_part_indicator[1] = (byte) part_count;

        byte[] msg_content_part_bytes;
        int msg_content_bytes_len = msg_content_bytes.length;

        for (int i = 0; i < part_count; i++) {
            sms_part_indicator[2] = (byte) (i + 1);

            // msg_content_bytes_len holds the bytes still to send, and each slice starts at 128 *
            // i of the body.
            if (msg_content_bytes_len > (140 - wap_push_udh.length - sms_part_indicator.length)) {
                msg_content_part_bytes = new byte[140];

                index = 0;
                System.arraycopy(wap_push_udh, 0, msg_content_part_bytes, index, wap_push_udh.length);
                index += wap_push_udh.length;

                System.arraycopy(sms_part_indicator, 0, msg_content_part_bytes, index, sms_part_indicator.length);
                index += sms_part_indicator.length;
                System.arraycopy(msg_content_bytes, (140 - wap_push_udh.length - sms_part_indicator.length) * i,
                        msg_content_part_bytes, index, 140 - wap_push_udh.length - sms_part_indicator.length);

                msg_content_bytes_len -= (140 - wap_push_udh.length - sms_part_indicator.length);
            } else {
                msg_content_part_bytes = new byte[wap_push_udh.length + sms_part_indicator.length + msg_content_bytes_len];

                index = 0;
                System.arraycopy(wap_push_udh, 0, msg_content_part_bytes, index, wap_push_udh.length);
                index += wap_push_udh.length;

                System.arraycopy(sms_part_indicator, 0, msg_content_part_bytes, index, sms_part_indicator.length);
                index += sms_part_indicator.length;
                System.arraycopy(msg_content_bytes, (140 - wap_push_udh.length - sms_part_indicator.length) * i,
                        msg_content_part_bytes, index, msg_content_bytes_len);

                msg_content_bytes_len = 0;
            }

            MsgSubmit msg_submit = new MsgSubmit();
            msg_submit.setSequence_Id(MsgUtils.getSeq());
            msg_submit.setNeedReport(report_flag);
            msg_submit.setServiceID(service_type);
            msg_submit.setTP_udhi(1);
            msg_submit.setValidTime(expire_time);
            msg_submit.setAtTime("");

            if (sender_address != null) {
                sender_address.trim().length();
            }
            // The source number here comes from the message's serviceNoPostfix alone, so the extNo
            // passed in as sender_address has no effect on it.
            sender_address = (String) message.get("serviceNoPostfix");

            msg_submit.setSrcTermID(getFullServiceCode(sender_address));
            msg_submit.setDestTermID(mobile_phone);
            msg_submit.setBMsgContent(msg_content_part_bytes);
            msg_submit.setMsgFormat(4);

            Date now = new Date();
            String submit_time = Misc.dateToString(now); // 提交时间

            // Only part 0 is registered, with the total part count for the fee.
            if (i == 0) { // 只有第一条需要保存，其余不需要，这样只返回一个resp
                m_sequence_2_msg_id_map.put(String.valueOf(msg_submit.getSequence_Id()), source_name + ";" + source_msg_id + ";"
                        + submit_time + ";" + part_count);
            }

            if (!m_smgp_client_config.isTestMode()) // 非测试状态，发送到上级中心
            {
                try {
                    // Same per-part throttling and interruption behaviour as the other senders.
                    m_redis_speed_limit.blockSpeedLimit(m_smgp_client_config.getConfigFileName(), //
                            m_smgp_client_config.getLimitSpeedCycle(), //
                            m_smgp_client_config.getLimitSpeedMaxCount());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return 0;
                }

                boolean submit_succ = sendMsgPacket(msg_submit);
                MonitorUtils.collect("MESSAGE_SUBMIT_SM", message);

                if (!submit_succ) {
                    // 提交该消息包时失败
                    if (i == 0) {
                        // 生成提交应答消息，并提交给CoreClient处理
                        m_sequence_2_msg_id_map.remove(String.valueOf(msg_submit.getSequence_Id()));

                        Map<String, Object> message_reply = new HashMap<String, Object>();
                        message_reply.put("accSvcId", source_name);
                        message_reply.put("msgId", source_msg_id);
                        message_reply.put("ansStat", "Fail");
                        message_reply.put("ansRcvTime", String.valueOf(System.currentTimeMillis()));
                        message_reply.put("feeCount", String.valueOf(part_count));
                        message_reply.put("dataType", "MA");
                        message_reply.put("eventType", "rcvData");

                        m_handler.onEvent(message_reply);
                    }

                    return 0;
                }
            } else // 测试状态，模拟上级中心
            {
                // Test mode replies as in sendLongSms. Here the MA reply's feeCount is put as an
                // Integer rather than a String.
                MonitorUtils.collect("MESSAGE_SUBMIT_SM", message);

                // 生成并发送模拟提交应答消息
                Map<String, Object> original_reply = new HashMap<String, Object>();
                original_reply.put("accSvcId", source_name);
                original_reply.put("msgId", source_msg_id);
                original_reply.put("gwMsgId", source_msg_id);
                original_reply.put("ansStat", "Succ");
                original_reply.put("ansRcvTime", String.valueOf(System.currentTimeMillis()));
                original_reply.put("dataType", "MA");
                original_reply.put("answerType", "originalAnswer");
                original_reply.put("eventType", "rcvData");
                original_reply.put("feeCount", String.valueOf(part_count));

                m_handler.onEvent(original_reply);

                if (i == 0) {
                    m_sequence_2_msg_id_map.remove(String.valueOf(msg_submit.getSequence_Id()));

                    // 生成并发送模拟提交应答消息
                    Map<String, Object> message_reply = new HashMap<String, Object>();
                    message_reply.put("accSvcId", source_name);
                    message_reply.put("msgId", source_msg_id);
                    message_reply.put("gwMsgId", source_msg_id);
                    message_reply.put("ansStat", "Succ");
                    message_reply.put("ansRcvTime", String.valueOf(System.currentTimeMillis()));
                    message_reply.put("feeCount", part_count);
                    message_reply.put("dataType", "MA");
                    message_reply.put("eventType", "rcvData");

                    m_handler.onEvent(message_reply);

                    // 生成并发送模拟状态报告
                    Map<String, Object> message_report = new HashMap<String, Object>();
                    message_report.put("gwMsgId", source_msg_id);

                    message_report.put("rptStat", "Succ");
                    message_report.put("dataType", "RPT");
                    message_report.put("eventType", "rcvData");

                    m_handler.onEvent(message_report);
                }
            }
        }

        return part_count;
    }

    /**
     * 发送消息应答
     *
     * @param message_reply
     * @return
     * @throws java.io.IOException
     */
    public boolean sendMessageReply(Map<String, Object> message_reply) throws IOException {
        return true;
    }

    /**
     * 发送状态报告应答
     *
     * @param message_report_reply
     * @return
     * @throws java.lang.Exception
     */
    public boolean sendMessageReportReply(Map<String, Object> message_report_reply) throws Exception {
        return true;
    }

    /**
     * 是否处于可用状态
     *
     * @return
     */
    public boolean isConnected() {
        for (SMGP30Connector smgp_connector : m_smgp_connector_list) {
            if (smgp_connector.isConnected() == true) {
                return true;
            }
        }

        return false;
    }

    /**
     * SequenceId超时未返回应答情况处理线程
     */
    class SequenceTimeOutClearThread extends SpyedThread {

        public SequenceTimeOutClearThread() {
            setThreadName("超时未返回应答处理线程");
            setThreadDesc("SMGPClient插件中，对网关超时未返回应答的短信自动返回失败应答");
        }

        @Override
        public void run() {
            m_is_exited = false;

            while (true) {
                if (m_exit_flag) {
                    break;
                }

                idle();

                try {
                    // An interrupt from exitBlocking cuts this sleep short. The sweep below still
                    // runs once before the exit flag is checked again.
                    Thread.sleep(5000);
                } catch (Exception e) {
                    // Do nothing
                }

                busy();

                int submit_resp_timeout = 1000 * 60 * 2; // 默认2分钟
                // The configured timeout is in seconds and is clamped. Above 900 it becomes 15
                // minutes; 0 or below becomes 1 second; otherwise it is multiplied by 1000, so 120
                // gives 120000 ms.
                if (m_smgp_client_config.getSubmitRespTimeout() > 15 * 60) // 人工设定，最长15分钟
                {
                    submit_resp_timeout = 1000 * 60 * 15;
                } else if (m_smgp_client_config.getSubmitRespTimeout() <= 0) {
                    submit_resp_timeout = 1000;
                } else {
                    submit_resp_timeout = m_smgp_client_config.getSubmitRespTimeout() * 1000;
                }

                int reply_timeout_count = 0;
                // The map is a ConcurrentHashMap, so its key set can be iterated while senders add
                // entries and this loop removes them, with no ConcurrentModificationException.
                Set<String> en = m_sequence_2_msg_id_map.keySet();

                for (String sequence : en) {
                    try {
                        String source_info = m_sequence_2_msg_id_map.get(sequence);
                        if ((source_info == null) || (source_info.isEmpty() == true)) {
                            continue;
                        }

                        // Fields are accSvcId, msgId, submit time and fee count, in the order the
                        // senders join them. A malformed entry throws inside the try and is
                        // skipped, so it is left in place.
                        String[] source_info_array = source_info.split(";");
                        String submit_time = source_info_array[2];
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date date = sdf.parse(submit_time);
                        Date now = new Date();
                        if (now.getTime() - date.getTime() > submit_resp_timeout) {
                            // The record is removed and a failure response is sent to the
                            // handler.
                            if (m_sequence_2_msg_id_map.remove(sequence) != null) {
                                Map<String, Object> message_reply = new HashMap<String, Object>();
                                message_reply.put("accSvcId", source_info_array[0]);
                                message_reply.put("msgId", source_info_array[1]);
                                message_reply.put("ansStat", "Fail");
                                message_reply.put("ansRcvTime", String.valueOf(System.currentTimeMillis()));
                                message_reply.put("feeCount", source_info_array[3]);
                                message_reply.put("dataType", "MA");
                                message_reply.put("eventType", "rcvData");

                                m_handler.onEvent(message_reply);
                            }

                            reply_timeout_count++;
                        }
                    } catch (Exception ex) {
                        // Do nothing
                    }
                }

                if (reply_timeout_count > 0) {
                    LogUtils.info(m_smgp_client_config.getConfigFileName() + "," + reply_timeout_count + "条应答超时");
                }
            }

            m_is_exited = true;
        }

        @Override
        public void exitBlocking() {
            // 中断线程，结束长时间等待
            interrupt();
        }
    }

}
