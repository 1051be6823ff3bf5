/*
 * Returns the record's linkType string unchanged as the job result, or null when it is absent.
 */
package com.briverex.csmp.job;

import com.ws.cedf.flow.IJob;
import com.ws.log.LogUtils;

import java.util.Map;

public class ClassifyLinkTypeJob implements IJob {

    @Override
    public void init(Map<String, Object> config) {
        
    }

    @Override
    public String exec(Map<String, Object> data) {
        LogUtils.debugFormat("Exec [ClassifyLinkTypeJob],入口参数:{}",data);
        String result = (String) data.get("linkType");
        LogUtils.debugFormat("Exec [ClassifyLinkTypeJob],执行结果:{}",result);
        return result;
    }
}
