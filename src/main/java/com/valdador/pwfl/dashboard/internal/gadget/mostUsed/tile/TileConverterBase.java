package com.valdador.pwfl.dashboard.internal.gadget.mostUsed.tile;

import com.talrarex.util.Authorization;
import com.valdador.pwfl.dashboard.internal.gadget.mostUsed.entities.MostUsed;
import com.valdador.pwfl.web.util.SessionUtils;

import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

/**
 * Turns a most-used entry of the logged-in user into the tile that the most-used gadget shows.
 */
public abstract class TileConverterBase {

    public abstract MostUsedTileDto convert(MostUsed mostUsed) throws TileConversionException;

    protected String getUserName() {
        return SessionUtils.getLoggedUserName();
    }

    /**
     * The link under the application's context path, e.g. "/pwfl/ShowArchiveViews.do" for
     * "/ShowArchiveViews.do".
     */
    protected String getActionLink(String link) {
        HttpServletRequest request = SessionUtils.getCurrentRequest();
        return (request != null ? request.getContextPath() : "") + link;
    }

    /**
     * Whether the user holds the right at that level, fully or in part.
     */
    protected boolean hasPartialRight(String rightPath) throws SQLException {
        return Authorization.checkRight(rightPath, getUserName(), false, false) != Authorization.NO_RIGHT;
    }
}
