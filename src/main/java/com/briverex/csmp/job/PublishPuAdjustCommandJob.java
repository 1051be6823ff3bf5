/*
 * Builds and publishes a "pu adjust" command that sets how many instances of a named unit should
 * run, choosing the count from the incoming status. init reads the publisher service name, unit
 * name, on/off counts, notice range and optional alias field. If a cluster-lookup storage service
 * is configured, init also reads the cluster type key to use with it. In Cluster range exec takes
 * the target cluster name from data or from that storage, and in Application range from data's
 * ApplicationName. It derives an alias id, wraps the parameters in a CedfCommand and hands it to
 * the IPublish service, returning "Success", or "Fail" on any exception.
 */
package com.briverex.csmp.job;

import com.briverex.csmp.service.IMapStorage;
import com.briverex.csmp.service.IPublish;
import com.ws.cedf.command.CedfCommand;
import com.ws.cedf.flow.IJob;
import com.ws.cedf.service.ServiceUtils;
import com.ws.log.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>发出PU调整命令</p>
 */
public class PublishPuAdjustCommandJob implements IJob {

    private static final String PARAM_PU_ADJUST_SERVICE = "PuAdjustService";
    private static final String PARAM_PU_NAME = "PuName";
    private static final String PARAM_STATE_ON_PU_COUNT = "StatueOnPuCount";
    private static final String PARAM_STATE_OFF_COUNT = "StatueOffPuCount";
    private static final String PARAM_OBTAIN_NOTICE_CLUSTER_NAME_SERVICE = "ObtainNoticeClusterNameService";
    private static final String PARAM_OBTAIN_NOTICE_CLUSTER_TYPE = "ObtainNoticeClusterType";

    private static final String PARAM_NOTICE_RANGE = "NoticeRange";
    private static final String PARAM_ALIAS_FIELD = "AliasField";
    private static final String PARAM_ALIAS = "Alias";

    private static final String RESULT_SUCCESS = "Success";
    private static final String RESULT_FAIL = "Fail";

    private static final String NOTICE_RANGE_Cluster = "Cluster";
    private static final String NOTICE_RANGE_APPLICATION = "Application";

    private String m_pu_adjust_service_name;
    private String m_pu_name; // 单元名(如接收程序单元(InterfacePU))
    /**
     * Overwritten on every exec by the on or off count, so it carries the last call's value on
     * this instance.
     */
    private String m_pu_count = "1"; // 单元数量(如1)
    private String m_notice_range;// 适用的范围：Cluster,Application
    private String m_obtain_notice_cluster_name_service;
    private String m_obtain_notice_cluster_type;
    private String m_alias_field;// 别名关键字段
    /**
     * Defaults kept when config omits the on or off count: one unit when on, zero when off.
     */
    private String m_state_on_pu_count = "1";
    private String m_state_off_pu_count = "0";

    @Override
    public void init(Map<String, Object> config) {

        String pu_adjust_service_name = (String) config
                .get(PARAM_PU_ADJUST_SERVICE);
        if (pu_adjust_service_name == null || pu_adjust_service_name.isEmpty()) {
            throw new RuntimeException(
                    "PublishPuAdjustCommandJob::init:" + PARAM_PU_ADJUST_SERVICE
                            + " cannot be empty!");
        }
        m_pu_adjust_service_name = pu_adjust_service_name;

        // 如果提供了获取对端Cluster名字的service名，则尝试从此处获取ClusterName
        String obtain_notice_cluster_name_service = (String) config
                .get(PARAM_OBTAIN_NOTICE_CLUSTER_NAME_SERVICE);
        // The cluster type becomes required only when the lookup service is given; without the
        // service both fields stay null and exec keeps data's ClusterName.
        if (obtain_notice_cluster_name_service != null
                && !obtain_notice_cluster_name_service.isEmpty()) {
            m_obtain_notice_cluster_name_service = obtain_notice_cluster_name_service;
            String obtain_notice_cluster_type = (String) config
                    .get(PARAM_OBTAIN_NOTICE_CLUSTER_TYPE);
            if (obtain_notice_cluster_type == null
                    || obtain_notice_cluster_type.isEmpty()) {
                throw new RuntimeException("PublishPuAdjustCommandJob::init:"
                        + PARAM_OBTAIN_NOTICE_CLUSTER_TYPE
                        + " cannot be empty!");
            }
            m_obtain_notice_cluster_type = obtain_notice_cluster_type;
        }

        String pu_name = (String) config.get(PARAM_PU_NAME);
        if (pu_name == null || pu_name.isEmpty()) {
            throw new RuntimeException(
                    "PublishPuAdjustCommandJob::init:" + PARAM_PU_NAME
                            + " cannot be empty!");
        }
        m_pu_name = pu_name;

        String pu_count = null;

        // A missing count only logs a warning and keeps the default, and a given value is not
        // checked to be numeric.
        pu_count = (String) config.get(PARAM_STATE_ON_PU_COUNT);
        if (pu_count == null || pu_count.isEmpty()) {

            LogUtils.warn("PublishPuAdjustCommandJob::init:PuCount cannot be empty!");
        } else {
            m_state_on_pu_count = pu_count;
        }

        pu_count = (String) config.get(PARAM_STATE_OFF_COUNT);
        if (pu_count == null || pu_count.isEmpty()) {
            LogUtils.warn("PublishPuAdjustCommandJob::init:PuCount cannot be empty!");
        } else {
            m_state_off_pu_count = pu_count;
        }

        // With no NoticeRange configured the command targets a cluster.
        String notice_range = (String) config.get(PARAM_NOTICE_RANGE);
        if (notice_range == null || notice_range.isEmpty()) {
            m_notice_range = NOTICE_RANGE_Cluster;
        } else {
            m_notice_range = notice_range;
        }

        // An empty alias field leaves m_alias_field null, which turns off alias generation and the
        // extra parameter in exec.
        String alias_field = (String) config.get(PARAM_ALIAS_FIELD);
        if (alias_field == null || alias_field.isEmpty()) {
            alias_field = null;
        } else {
            m_alias_field = alias_field;
        }

    }

    @Override
    public String exec(Map<String, Object> data) {
        LogUtils.debugFormat("Exec [PublishPuAdjustCommandJob],入口参数:{}", data);

        String alias_id = null;
        String cluster_name = (String) data.get("ClusterName");
        try {
            // init always sets m_notice_range, so it can be the receiver of this comparison.
            if (m_notice_range.equalsIgnoreCase(NOTICE_RANGE_Cluster)) {
                if (m_obtain_notice_cluster_name_service != null
                        && !m_obtain_notice_cluster_name_service.isEmpty()) {
                    IMapStorage<String, Map<String, Object>> storage = ServiceUtils
                            .getService(m_obtain_notice_cluster_name_service);
                    Map<String, Object> cluster_groups = storage
                            .get((String) data.get("ClusterName"));
                    // With no storage entry for this cluster the job returns Success without
                    // publishing anything.
                    if (cluster_groups == null || cluster_groups.isEmpty()) {
                        LogUtils.debugFormat("Exec [PublishPuAdjustCommandJob],执行结果:{}", RESULT_SUCCESS);
                        return RESULT_SUCCESS;
                    }
                    Object cluster_names = cluster_groups
                            .get(m_obtain_notice_cluster_type);
                    // The configured type may map to a list of names, of which only the first is
                    // used, or to a single string. An empty list makes get(0) throw, which the
                    // catch turns into Fail.
                    if (cluster_names instanceof List) {
                        cluster_name = ((List<String>) cluster_names).get(0);
                    } else {
                        cluster_name = (String) cluster_names;
                    }
                    // An Alias value from storage takes precedence, since the generated id below
                    // is only built when alias_id is still null or empty.
                    alias_id = (String)cluster_groups.get(PARAM_ALIAS);
                }
            } else if (m_notice_range.equalsIgnoreCase(NOTICE_RANGE_APPLICATION)) {
            }

            String status = (String) data.get("status");

            // Only "On", in any case, selects the on count; null, empty or any other status
            // selects the off count.
            if (status != null && !status.isEmpty()
                    && status.equalsIgnoreCase("On")) {
                m_pu_count = m_state_on_pu_count;
            } else {
                m_pu_count = m_state_off_pu_count;
            }

            String alias_field_value = null;
            // Example: PuName "InterfacePU" and value "A7" under the alias field give id
            // "InterfacePU_A7", unless storage already supplied an alias.
            if (m_alias_field != null && !m_alias_field.isEmpty() && data.containsKey(m_alias_field)) {// 未取到别名时按"单元名_字段值"生成alias_id
                alias_field_value = (String)data.get(m_alias_field);
                if(alias_field_value != null && !alias_field_value.isEmpty() && 
                        (alias_id == null|| alias_id.isEmpty())) {
                    alias_id = String.format("%s_%s", m_pu_name ,alias_field_value);
                    
                }
            }

            String range = null;
            String name = null;
            // Any range other than Cluster or Application leaves range and name null and still
            // publishes.
            if (NOTICE_RANGE_Cluster.equalsIgnoreCase(m_notice_range)) {
                range = "cluster";
                name = cluster_name;
            } else if (NOTICE_RANGE_APPLICATION
                    .equalsIgnoreCase(m_notice_range)) {
                range = "node";
                name = (String) data.get("ApplicationName");
            }
            String command_word = "pu";
            String actoin = "adjust";

            // id can be null when neither storage nor the alias field supplied one.
            Map<String, Object> param = new HashMap<>();
            param.put("category", m_pu_name);
            param.put("id", alias_id);
            param.put("count", m_pu_count);
            // The raw alias field value is also sent as a parameter under the alias field's own
            // name.
            if(alias_field_value != null && !alias_field_value.isEmpty()) {
                param.put(m_alias_field, alias_field_value);
            }

            CedfCommand command = new CedfCommand(range, name, command_word,
                    actoin, param);

            IPublish publisher = ServiceUtils
                    .getService(m_pu_adjust_service_name);

            // Any exception from the lookups, casts or publish is caught below, logged, and turned
            // into Fail.
            publisher.publish(command);

            LogUtils.debugFormat("Exec [PublishPuAdjustCommandJob],执行结果:{}", RESULT_SUCCESS);
            return RESULT_SUCCESS;
        } catch (Exception ex) {
            LogUtils.debugFormat("Exec [PublishPuAdjustCommandJob],执行结果:{}", RESULT_FAIL);
            LogUtils.warn(ex);
            return RESULT_FAIL;
        }
    }
}
