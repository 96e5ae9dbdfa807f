/*
 * Serves OAuth2 connection entities: it pages through one client's connections and tells whether a
 * connection, or any connection of a client, is referenced by an email configuration. Paging
 * counts matches on one criteria object, then adds ordering to it and fetches a page. Both in-use
 * checks load all email configurations through the configuration service and compare connection
 * ids.
 */
package com.valdador.pwfl.administration.email.oauth.connection;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.email.configuration.EmailConfiguration;
import com.valdador.pwfl.administration.email.configuration.EmailConfigurationService;
import com.valdador.pwfl.administration.email.oauth.client.OAuth2Client;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.util.EditableServiceImpl;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Provides(OAuth2ConnectionService.class)
public class OAuth2ConnectionServiceImpl extends EditableServiceImpl<OAuth2Connection, Long, OAuth2ConnectionDao>
        implements OAuth2ConnectionService {
    @Autowired
    private EmailConfigurationService emailConfigurationService;

    @Autowired
    public void setDao(OAuth2ConnectionDao dao) {
        this.dao = dao;
    }

    @Transactional
    @Override
    public CountedResult<OAuth2Connection> getByClientId(long clientId, int start, int limit, Sorter sorter) {
        DetachedCriteria dc = DetachedCriteria.forClass(OAuth2Connection.class);
        // add restriction
        dc.add(Restrictions.eq("clientId", clientId));
        // count result
        CountedResult<OAuth2Connection> connections = new CountedResult<>();
        // The total is counted before any order is added and covers every connection of the
        // client, not just the returned page.
        connections.setTotal(this.dao.countByCriteria(dc));

        // sorting
        if (sorter != null) {
            // Any direction other than ASC sorts descending; a null sorter adds no ORDER BY at
            // all.
            if (sorter.getDirection() == SortDirection.ASC)
                dc.addOrder(Order.asc(sorter.getProperty()));
            else
                dc.addOrder(Order.desc(sorter.getProperty()));
        }

        // Resets the projection so the page query returns OAuth2Connection rows, since the same
        // criteria object was just used for the count.
        dc.setProjection(null);
        connections.setData(this.dao.findByCriteria(dc, start, limit));

        return connections;
    }

    @Override
    public boolean isConnectionInUse(OAuth2Connection oAuth2Connection) {
        // Returns true at the first configuration whose connection id equals the given one;
        // configurations without a connection are skipped.
        List<EmailConfiguration> emailConfigurations = emailConfigurationService.getAll("oauth2Connection");

        for (var emailConfiguration : emailConfigurations) {
            if (emailConfiguration.getOauth2Connection() != null
                    && emailConfiguration.getOauth2Connection().getId().equals(oAuth2Connection.getId()))
                return true;
        }

        return false;
    }

    @Override
    public boolean hasConnectionInUse(OAuth2Client oAuth2Client) {
        // Compares every configuration with every connection of the client, so cost grows with
        // both counts; a client with no connections always yields false.
        List<EmailConfiguration> emailConfigurations = emailConfigurationService.getAll("oauth2Connection");
        List<OAuth2Connection> clientConnections = oAuth2Client.getConnections();

        for (var emailConfiguration : emailConfigurations) {
            for (var clientConnection : clientConnections) {
                if (emailConfiguration.getOauth2Connection() != null
                        && emailConfiguration.getOauth2Connection().getId().equals(clientConnection.getId()))
                    return true;
            }
        }

        return false;
    }

}
