/*
 * Abstract base for favourite renderers. Spring supplies the servlet context and message source
 * through its Aware callbacks, and the caller must set the favourite with setFavourite, and for
 * tile rendering the TileDto with setTileDto, before any render method runs. Render methods read
 * that state through getters that throw IllegalStateException when it is missing. Name and type
 * come from the favourite or tile, while description, count and action return null here for
 * subclasses to override; helpers build context-relative links and XML-escaped text.
 */
package com.valdador.pwfl.favourites.view.support;

import com.talrarex.i18n.I18NCustom;
import com.valdador.pwfl.favourites.FavouriteElement;
import com.valdador.pwfl.favourites.view.FavouritesRenderer;
import com.valdador.pwfl.i18n.MessageHelper;

import jakarta.servlet.ServletContext;

import java.util.Objects;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceAware;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.util.Assert;
import org.springframework.web.context.ServletContextAware;

public abstract class FavouritesRendererSupport implements FavouritesRenderer, ServletContextAware, MessageSourceAware {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    private ServletContext servletContext;
    private MessageSourceAccessor messageSource;
    private FavouriteElement favourite;
    private TileDto tileDto;

    public ServletContext getServletContext() {
        return servletContext;
    }

    public void setServletContext(ServletContext servletContext) {
        this.servletContext = servletContext;
    }

    public MessageSourceAccessor getMessageSource() {
        return messageSource;
    }

    public void setMessageSource(MessageSource messageSource) {
        // Wraps the source in an accessor so callers can resolve messages without passing a locale
        // each time.
        this.messageSource = new MessageSourceAccessor(messageSource);
    }

    public FavouriteElement getFavourite() {
        if (favourite == null){
            throw new IllegalStateException("Favourite element was never set");
        }

        return favourite;
    }

    public void setFavourite(FavouriteElement favourite) {
        Assert.notNull(favourite, "Favourite element must not be null");
        this.favourite = favourite;
    }
    
    public TileDto getTileDto() {
        if (Objects.isNull(tileDto)) {
            throw new IllegalStateException("Tile DTO was never set");
        }
        return tileDto;
    }
    
    public void setTileDto(TileDto tileDto) {
        Assert.notNull(tileDto, "Tile DTO must not be null");
        this.tileDto = tileDto;
    }

    /**
     * Prefixes the web application's context path and adds a leading slash when it is missing.
     * With context path /app, both reports and /reports become /app/reports. Null or blank paths
     * fail the assertion.
     */
    protected String getContextPath(String path) {
        Assert.hasText(path, "Path must not be empty");

        if (!path.startsWith("/")) {
            path = "/" + path;
        }

        return getServletContext().getContextPath() + path;
    }

    protected String getAnchor(String path, String text) {
        return "<a href=\"" + getContextPath(path) + "\">"+text+"</a>";
    }
    
    protected String getAnchor(String path, String text, Boolean newWindow) {
        // A null or false newWindow gives target "_parent", and true gives target "_blank".
        return newWindow != null && newWindow ? "<a href=\"" + getContextPath(path) + "\" target=\"_blank\">"+text+"</a>" : "<a href=\"" + getContextPath(path) + "\" target=\"_parent\">"+text+"</a>";
    }
    
    protected String escape(String input) {
        return StringEscapeUtils.escapeXml(input);
    }
    
    @Override
    public String renderName() {
        I18NCustom custom = new I18NCustom(LocaleContextHolder.getLocale());
        // Escapes the stored name for XML first, then passes the escaped text to I18NCustom for
        // the current request locale.
        return custom.getStringSilent(escape(getFavourite().getName()));
    }
    
    @Override
    public String renderTileGadgetName() {
        // A custom tile name goes through the same escape-and-I18NCustom path as renderName; any
        // other name is passed unescaped to MessageHelper.getOptionalMessage.
        if (getTileDto().isHasCustomName()) {
            I18NCustom custom = new I18NCustom(LocaleContextHolder.getLocale());
            return custom.getStringSilent(escape(getTileDto().getName()));
        }
        return MessageHelper.getOptionalMessage(getTileDto().getName());
    }

    @Override
    public String renderType() {
        return getFavourite().getType();
    }
    
    @Override
    public String renderTileGadgetType() {
        return getTileDto().getType();
    }

    /**
     * Returns null, so FavouriteRow stores a null description; the count and action hooks below
     * return null in the same way until a subclass overrides them.
     */
    @Override
    public String renderDescription() {
        return null;
    }
    
    @Override
    public String renderTileGadgetDescription() {
        return null;
    }

    @Override
    public String renderCount() {
        return null;
    }
    
    @Override
    public String renderTileGadgetCount() {
        return null;
    }

    @Override
    public String renderAction() {
        return null;
    }
    
    @Override
    public String renderTileGadgetAction() {
        return null;
    }

}
