/*
 * Periodic task that pings Elasticsearch, passes the result to ElasticConfig, and switches the
 * ELASTIC_ENABLED system parameter off and back on. When it is created, it also turns the
 * parameter off while the indexing queue is not yet close to finishing, so Elasticsearch stays
 * disabled until indexing nears its end. A private flag records that this task made the change, so
 * it re-enables only what it disabled itself; a parameter switched off by anyone else stays off.
 */
package com.valdador.pwfl.indexer.client.config;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemParameter;
import com.valdador.pwfl.administration.configuration.SystemParameterService;
import com.valdador.pwfl.elastic.service.ElasticQueueService;
import com.valdador.pwfl.indexer.client.ElasticClient;
import com.valdador.pwfl.util.SpringContext;

import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticHealthCheckTimerTask extends TimerTask {

    private static final Logger log = LoggerFactory.getLogger(ElasticHealthCheckTimerTask.class);

    /**
     * True only while the parameter is off because this task turned it off; the re-enable branch
     * in run requires it.
     */
    private boolean elasticParamDisabledByTimer = false;
    private final ElasticClient elasticClient;
    private final ElasticConfig elasticConfig;
    private final ElasticQueueService elasticQueueService;
    private final SystemParameterService systemParameterService;

    /**
     * Beans are fetched from SpringContext, so the task must be created only after the application
     * context is available.
     */
    public ElasticHealthCheckTimerTask() {
        elasticClient = SpringContext.getBean(ElasticClient.class);
        elasticConfig = SpringContext.getBean(ElasticConfig.class);
        elasticQueueService = SpringContext.getBean(ElasticQueueService.class);
        systemParameterService = SpringContext.getBean(SystemParameterService.class);

        final SystemParameter elasticEnabledParam = systemParameterService.getParameter(DefinedSystemParameter.ELASTIC_ENABLED.getKey());
        final boolean elasticEnabled = elasticEnabledParam.getValueBool();
        final boolean isIndexingCloseToFinish = elasticQueueService.isIndexingCloseToFinish();
        if (elasticEnabled && !isIndexingCloseToFinish) {
            systemParameterService.updateValue("false", elasticEnabledParam);
            elasticParamDisabledByTimer = true;
            log.info("Elastic search is temporarily disabled - awaiting to enable it when indexing is almost finished");
        }
    }

    @Override
    public void run() {
        final boolean elasticWorking = elasticClient.ping();
        elasticConfig.setElasticWorks(elasticWorking);
        final SystemParameter elasticEnabledParam = systemParameterService.getParameter(DefinedSystemParameter.ELASTIC_ENABLED.getKey());
        final boolean elasticEnabled = elasticEnabledParam.getValueBool();
        // Example: enabled and ping fails, so the parameter is disabled and the flag set; a later
        // successful ping re-enables it only if the flag is set and indexing is close to
        // finishing, otherwise it logs and tries again on the next run.
        if (!elasticWorking && elasticEnabled) {
            systemParameterService.updateValue("false", elasticEnabledParam);
            elasticParamDisabledByTimer = true;
            log.info("Elastic is not working, the elasticEnabled parameter has been disabled");
        } else if (elasticWorking && !elasticEnabled && elasticParamDisabledByTimer) {
            if (elasticQueueService.isIndexingCloseToFinish()) {
                systemParameterService.updateValue("true", elasticEnabledParam);
                elasticParamDisabledByTimer = false;
                log.info("Elastic is working, the elasticEnabled parameter has been enabled");
            } else {
                log.info("Elastic is working, but indexes are still processed (the elasticEnabled parameter is still disabled)");
            }
        }
    }
}
