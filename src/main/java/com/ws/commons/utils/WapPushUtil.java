/*
 * Decides whether a message is a WAP push and estimates how many SMS parts it will need. The
 * message content is read as colon-separated fields: field 1 is the subject and field 2 is the
 * URL. getPartCount sizes a payload from those two fields plus fixed header byte arrays, then
 * divides by the space left in each part, rounding up.
 */
package com.ws.commons.utils;

public class WapPushUtil {
    /**
     * Case-insensitive match on "wap"; a null type gives false, because equalsIgnoreCase returns
     * false for null.
     */
    public static boolean isWapPush(final String msg_content_type) {
        if ("wap".equalsIgnoreCase(msg_content_type))
            return true;
        else
            return false;

    }

    /**
     * Gives 0 only when an exception is thrown. Null or empty content still counts as 1 part,
     * because the fixed arrays alone take 22 bytes.
     */
    public static int getPartCount(final String msg_content) {
        int part_count = 0;
        try {
            String subject = getSubject(msg_content);
            String url = getURL(msg_content);
            // WAP PUSH UDH
            byte[] wap_push_udh = new byte[]{0x0b, 0x05, 0x04, 0x0b,
                    (byte) 0x84, 0x23, (byte) 0xf0, 0x00, 0x03};
            byte[] sms_part_indicator = new byte[3];
            byte[] sms_reference_num = new byte[]{0x00};
            byte[] wap_push_pdu = new byte[]{0x06, 0x04, 0x03, (byte) 0xae,
                    (byte) 0x81, (byte) 0xea};
            // WAP PUSH indicator
            byte[] wap_push_indicator = new byte[]{0x02, 0x05, 0x6A, 0x00,
                    0x45, (byte) 0xC6, 0x08, 0x0C, 0x03};
            // The URL is encoded with the platform default charset, but the subject below is
            // always UTF-8, so multi-byte URLs can be counted differently on different hosts.
            byte[] url_bytes = url.getBytes();
            byte[] wap_push_subject_header = new byte[]{0x00, 0x01,
                    0x03};
            byte[] subject_bytes = subject.getBytes("UTF-8");
            byte[] wap_push_end = new byte[]{0x00, 0x01, 0x01};

            int url_len = url_bytes.length;
            int subject_len = subject_bytes.length;
            // 1 + 6 + 9 + 3 + 3 = 22 fixed bytes, plus the URL and subject lengths; the UDH and
            // part indicator are left out here because they are taken off the per-part capacity
            // instead.
            int sms_cached_len = sms_reference_num.length + wap_push_pdu.length
                    + wap_push_indicator.length + url_len
                    + wap_push_subject_header.length + subject_len
                    + wap_push_end.length;
            byte[] msg_content_bytes = new byte[sms_cached_len];

            // each SMS carries 140 bytes, minus the UDH and the part indicator
            int part_len = 140 - wap_push_udh.length
                    - sms_part_indicator.length;
            // Ceiling division with part_len = 140 - 9 - 3 = 128; for example a 100-byte URL and a
            // 20-byte subject give 142 bytes, so 142 / 128 = 1, the remainder is 14, and the
            // result is 2 parts.
            part_count = msg_content_bytes.length / part_len;
            if ((msg_content_bytes.length % part_len) != 0) {
                part_count++;
            }
        } catch (Exception e) {
        }
        return part_count;
    }

    public static String getSubject(String msg_content) {
        String subject = "";
        if ((msg_content != null) && (!"".equals(msg_content))) {
            // String.split drops trailing empty fields, so "a:b:" yields two fields, not three.
            String[] content_split = msg_content.split(":");
            if ((content_split != null) && (content_split.length >= 2)) {
                subject = content_split[1];
            }
        }
        return subject;
    }

    /**
     * The URL is whatever lies between the second and third colon, so any colon inside the URL
     * itself ends it early.
     */
    public static String getURL(String msg_content) {
        String url = "";
        if ((msg_content != null) && (!"".equals(msg_content))) {
            String[] content_split = msg_content.split(":");
            if (content_split.length >= 3) {
                url = content_split[2];
            }
        }
        return url;
    }
}
