/*
 * Spring service registered through @Provides as the SharePointService implementation; its body
 * holds only a class-level logger, so it adds no behaviour of its own.
 */
package com.valdador.pwfl.microsoft.graph.sharepoint.service;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.workflow.form.documentview.graphapi.sharepoint.SharePointService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@Provides(SharePointService.class)
public class SharePointServiceImpl implements SharePointService {


    private static final Logger log =
            LoggerFactory.getLogger(SharePointServiceImpl.class);
}
