package com.valdador.pwfl.web.dto.multitenancy;

/**
 * A client (tenant), whose children are the packages in which it differs from the default one.
 */
public class ClientNodeDto extends TreeNodeDto {

    public ClientNodeDto(String identifier) {
        super(identifier, identifier);
    }
}
