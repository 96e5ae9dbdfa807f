/*
 * A mutable pair of a share type string and a resource id, both null until their setters are
 * called.
 */
package com.valdador.plugin.dashboard.web.support;

public class Share {
    private String type;
    private Long resource;

    public String getType() {
        return type;
    }

    public Long getResource() {
        return resource;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public void setResource(final Long resource) {
        this.resource = resource;
    }
}
