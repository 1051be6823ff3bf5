/*
 * Entry point for monitoring data. collect asks the ProcessorManager singleton for the processors
 * registered under the type, then passes the same data map to each in list order. Any exception is
 * logged at debug level and swallowed, so a failing processor stops the later ones for that call
 * only. init and start do nothing and return true.
 */
package com.ws.commons.utils.monitor;

import com.ws.cedf.monitor.ICollect;
import com.ws.log.LogUtils;

import java.util.List;
import java.util.Map;

public class MonitorCollector implements ICollect {

    @Override
    public void collect(String cpType, Map<String, Object> dataMap) {
        List<IProcessor> pList = null;
        try {
            // A null dataMap throws here, before any processor runs; the exception is caught
            // below.
            LogUtils.debugFormat("{}, {}, {}, {}", MonitorCollector.class.getSimpleName(), "collect", cpType, dataMap.toString());
            ProcessorManager pm = ProcessorManager.getInstance();
            if (pm == null) {
                return;
            }
            pList = pm.getProcessorByType(cpType);
            if (pList != null) {
                for (IProcessor p : pList) {
                    p.process(dataMap);
                }
            }
            LogUtils.debugFormat("{}, {}, {}, {}\t{}", MonitorCollector.class.getSimpleName(), "collect", cpType, dataMap.toString(), LogUtils.CONTENT_SUCCESSFUL);
        } catch (Exception e) {
            LogUtils.debugFormat("{}, {}", MonitorCollector.class.getSimpleName(), "collect", e);
        }
    }

    @Override
    public boolean init(Map<String, Object> config) {
        return true;
    }

    @Override
    public boolean start() {
        return true;
    }

    @Override
    public boolean stop() {
        return ProcessorManager.stop();
    }

}
