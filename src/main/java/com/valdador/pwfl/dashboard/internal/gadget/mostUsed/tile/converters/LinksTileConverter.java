/*
 * Builds the fixed document-links tile for a most-used record. It first checks that the current
 * user holds at least a partial right on the archive links path. Only the id comes from the
 * record; the name and action text are message lookups, and the icon, colour and link are fixed.
 * Every failure, including a missing right, reaches the caller as a TileConversionException.
 */
package com.valdador.pwfl.dashboard.internal.gadget.mostUsed.tile.converters;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.valdador.pwfl.dashboard.internal.gadget.mostUsed.entities.MostUsed;
import com.valdador.pwfl.dashboard.internal.gadget.mostUsed.tile.MostUsedTileDto;
import com.valdador.pwfl.dashboard.internal.gadget.mostUsed.tile.TileConversionException;
import com.valdador.pwfl.dashboard.internal.gadget.mostUsed.tile.TileConverterBase;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.web.ui.DivanteColor;
import com.valdador.pwfl.web.ui.DivanteIcon;

import lombok.AllArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class LinksTileConverter extends TileConverterBase {

    private final MessageHelperBean messageHelperBean;

    @Override
    public MostUsedTileDto convert(MostUsed mostUsed) throws TileConversionException {
        try {
            // The right path is built on each call from the system, archive and links segments.
            String rightPath = RightTreeBuilder.builder().system().archive().links().build();
            if (!hasPartialRight(rightPath)) {
                // This is thrown inside the try block, so the catch below rewraps it as the
                // generic error and keeps it as the cause.
                throw new TileConversionException("Użytkownik nie ma uprawnień do zestawów dokumentów");
            }
            // Counted is false and no count is set, so the tile's count stays null.
            return MostUsedTileDto.builder()
                    .id(mostUsed.getId())
                    .name(messageHelperBean.getMessage("Zestawy_dokumentow"))
                    .counted(false)
                    .newWindow(false)
                    .icon(DivanteIcon.DOCUMENT2.getCode())
                    .tileColor(DivanteColor.BLUE.getCode())
                    .actionLink(getActionLink("/ShowArchiveViews.do?tab=DOCUMENT_LINKS"))
                    .actionMessage(messageHelperBean.getMessage("Wejdz"))
                    .build();
        } catch (Exception e) {
            // Catches every exception, so callers get a single message type with the original
            // failure as the cause.
            throw new TileConversionException("Nieznany błąd podczas tworzenia kafelka", e);
        }
    }
}
