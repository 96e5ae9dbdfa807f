/*
 * Pairs an extra transfer id with a username; convertToDeactivation turns a list of these into a
 * map from id to the looked-up user.
 */
package com.valdador.pwfl.administration.user.deactivation;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Getter
public class ExtraTransferParamDto {

    private String id;
    private String value;

}
