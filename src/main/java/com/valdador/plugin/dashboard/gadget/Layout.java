/*
 * Holds a gadget's grid placement, size and display flags. As a JPA embeddable, its fields are
 * stored in the table of the owning entity.
 */
package com.valdador.plugin.dashboard.gadget;

import jakarta.persistence.Embeddable;

@Embeddable
public class Layout {

    /**
     * This field is primitive, so it reads 0 when unset, while width, height and positionX are
     * Integer and stay null after the no-arg constructor.
     */
    private int positionY;

    private Integer width;

    private Integer height;

    private Integer positionX;

    private boolean collapsed;

    private boolean fitHeight;

    public Layout() {
    }

    /**
     * The int arguments mean width, height and positionX are never null when set from here.
     * fitHeight is not a parameter and stays false, e.g. new Layout(0, 4, 3, 2, false) gives
     * fitHeight false.
     */
    public Layout(int positionY, int width, int height, int positionX, boolean collapsed) {
        this.positionY = positionY;
        this.width = width;
        this.height = height;
        this.positionX = positionX;
        this.collapsed = collapsed;
    }

    public int getPositionY() {
        return positionY;
    }

    public Integer getWidth() {
        return width;
    }

    public Integer getHeight() {
        return height;
    }

    public Integer getPositionX() {
        return positionX;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    public boolean isFitHeight() {
        return fitHeight;
    }

    public void setPositionY(final int positionY) {
        this.positionY = positionY;
    }

    public void setWidth(final Integer width) {
        this.width = width;
    }

    public void setHeight(final Integer height) {
        this.height = height;
    }

    public void setPositionX(final Integer positionX) {
        this.positionX = positionX;
    }

    public void setCollapsed(final boolean collapsed) {
        this.collapsed = collapsed;
    }

    public void setFitHeight(final boolean fitHeight) {
        this.fitHeight = fitHeight;
    }
}
