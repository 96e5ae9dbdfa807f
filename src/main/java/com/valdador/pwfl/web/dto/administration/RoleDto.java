/*
 * Carries a role's database id, role id, package id and process definition id, copied from the
 * domain Role by fromDomain. Lombok generates the builder, getters, setters and both constructors,
 * and @ConstructorProperties names the all-args parameters so tools can bind them by name.
 */
package com.valdador.pwfl.web.dto.administration;

import com.valdador.pwfl.administration.structure.Role;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"id", "roleId", "packageId", "processDefId"})))
@NoArgsConstructor
@Getter
@Setter
public class RoleDto {

    private Long id;
    private String roleId;
    private String packageId;
    private String processDefId;

    public static RoleDto fromDomain(Role domain) {
        return RoleDto.builder()
                .id(domain.getId())
                .packageId(domain.getPackageId())
                .processDefId(domain.getProcessDefId())
                .roleId(domain.getRoleId())
                .build();
    }
}
