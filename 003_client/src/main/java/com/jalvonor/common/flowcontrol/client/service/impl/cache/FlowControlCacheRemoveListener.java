/*
 * Sends locally batched counts to the flow-control server when a per-key cache entry expires.
 * CacheFactory creates one listener per configuration key and passes it that key and its mode. In
 * counter mode the entry value is an Integer sent through counterAsync; in unique-counter mode it
 * is a Set of strings sent through uniqueCounterAsync. Any other mode sends nothing. App
 * credentials are read from FlowControlClient's config at the moment of removal.
 */
package com.jalvonor.common.flowcontrol.client.service.impl.cache;

import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.jalvonor.common.flowcontrol.client.constant.FlowControlConstant;
import com.jalvonor.common.flowcontrol.client.model.FlowControlCounterReq;
import com.jalvonor.common.flowcontrol.client.model.FlowControlUniqueCounterReq;
import com.jalvonor.common.flowcontrol.client.service.impl.flowcontrol.FlowControlClient;

import common.web.tools.http.model.response.WebApiBaseResponse;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 监听缓存删除行为，通知服务端进行统计计数操作
 */
public class FlowControlCacheRemoveListener implements RemovalListener {

  private static Logger logger = LoggerFactory
      .getLogger(FlowControlCacheRemoveListener.class);

  /**
   * controlKey names the whole cache, while the key of each removed entry is the value counted
   * within it.
   */
  private String controlKey = "";
  private int mode = 0;

  public FlowControlCacheRemoveListener(String controlKey, int mode) {
    this.controlKey = controlKey;
    this.mode = mode;
  }

  @Override
  public void onRemoval(RemovalNotification notification) {
    // Only evictions are sent: addCounter and addUniqueCounter invalidate a full batch explicitly
    // and send it themselves, so sending it here as well would count it twice.
    if (notification.wasEvicted()) {
      logger.info("{}:{}",notification.getCause(),notification);
      // Requires FlowControlClient's config to be loaded by the time any entry expires.
      String appId = FlowControlClient.getConfig().getServer().getAppId();
      String appKey = FlowControlClient.getConfig().getServer().getAppKey();
      String key = (String) notification.getKey();
      if (mode == FlowControlConstant.MODE_COUNTER) {
        // The cast matches what addCounter stores, an Integer; the branch for mode 'unique
        // counter' relies on addUniqueCounter storing a Set instead.
        Integer count = (Integer) notification.getValue();
        FlowControlCounterReq req = new FlowControlCounterReq();
        req.setAppId(appId);
        req.setAppKey(appKey);
        req.setKey(controlKey);
        req.setValue(key);
        req.setCount(count);
        // The response is only logged; a failed send is not retried here.
        WebApiBaseResponse response = FlowControlClient.counterAsync(req);
        logger.info("RemoveListener send request:[{}#{}#{}#{}] response:{}",controlKey,mode,key,count,response);
      } else if (mode == FlowControlConstant.MODE_UNIQUE_COUNTER) {
        Set<String> countSet = (Set<String>) notification.getValue();
        FlowControlUniqueCounterReq req = new FlowControlUniqueCounterReq();
        req.setAppId(appId);
        req.setAppKey(appKey);
        req.setKey(controlKey);
        req.setValue(key);
        req.setCount(countSet);
        WebApiBaseResponse response = FlowControlClient.uniqueCounterAsync(req);
        // Logs the set's size rather than its members.
        logger.info("RemoveListener send request:[{}#{}#{}#{}] response:{}",controlKey,mode,key,countSet.size(),response);
      }
    }
  }
}
