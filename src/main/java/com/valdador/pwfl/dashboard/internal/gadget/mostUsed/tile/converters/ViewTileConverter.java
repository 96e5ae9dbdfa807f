/*
 * Turns a most-used record whose parameter names a saved search view into a tile. It loads the
 * view and checks that the current user may see it before building anything. The name, icon and
 * colour come from the view. The link opens the advanced search for that view id with a new random
 * search id. A missing view or a malformed parameter is rewrapped as TileConversionException.
 */
package com.valdador.pwfl.dashboard.internal.gadget.mostUsed.tile.converters;

import com.valdador.pwfl.dashboard.internal.gadget.mostUsed.entities.MostUsed;
import com.valdador.pwfl.dashboard.internal.gadget.mostUsed.tile.MostUsedTileDto;
import com.valdador.pwfl.dashboard.internal.gadget.mostUsed.tile.TileConversionException;
import com.valdador.pwfl.dashboard.internal.gadget.mostUsed.tile.TileConverterBase;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.view.ViewService;
import com.valdador.pwfl.view.dto.ViewDto;
import com.valdador.pwfl.view.exception.ViewDoesNotExistException;
import com.valdador.pwfl.view.service.viewRights.ViewRightsService;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ViewTileConverter extends TileConverterBase {

    @Autowired
    private ViewService viewService;

    @Autowired
    private ViewRightsService viewRightsService;

    @Override
    public MostUsedTileDto convert(MostUsed mostUsed) throws TileConversionException {
        try {
            // Only NumberFormatException and ViewDoesNotExistException from this lookup are mapped
            // below. Other runtime exceptions propagate unchanged.
            ViewDto viewDto = viewService.getUserSearchView(mostUsed.getParam());
            // The rights check takes the view id as a string, the view owner's name, and the
            // current user name from the base class.
            if (!viewRightsService.hasRightsToView(viewDto.getId().toString(), viewDto.getOwnerUsername(), getUserName())) {
                // No handler below catches this exception, so it reaches the caller as is.
                throw new TileConversionException("Brak uprawnień do widoku o id [" + mostUsed.getParam() + "]");
            }
            return MostUsedTileDto.builder()
                    .id(mostUsed.getId())
                    .name(viewDto.getTranslatedName())
                    .counted(false)
                    .newWindow(false)
                    .icon(viewDto.getIconName())
                    .tileColor(viewDto.getIconColor())
                    .actionLink(getActionLink("/NewAdvanceProcessSearchView.do?viewId=" + mostUsed.getParam() + "&searchId=" + UUID.randomUUID()))
                    .actionMessage(MessageHelper.getMessage("Wejdz"))
                    .build();
        } catch (NumberFormatException e) {
            throw new TileConversionException("Błędny parametr [" + mostUsed.getParam() + "]", e);
        } catch (ViewDoesNotExistException e) {
            throw new TileConversionException("Widok o id [" + mostUsed.getParam() + "] nie istnieje", e);
        }
    }
}
