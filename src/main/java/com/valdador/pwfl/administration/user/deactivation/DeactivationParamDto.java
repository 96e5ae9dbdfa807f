/*
 * Top-level request parsed from the task's JSON file. It holds the user to deactivate, the user
 * names for each takeover role, three optional flags, extra transfers and the process tree of
 * assignments.
 */
package com.valdador.pwfl.administration.user.deactivation;

import java.util.List;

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
public class DeactivationParamDto {

    private String userName;
    private String delegationUser;
    private String viewUser;
    private String reportUser;
    private String notificationUser;
    private String otherActivitiesUser;
    private String favouriteSetsUser;
    private Boolean skipSubstitutions;
    private Boolean skipNotifications;
    /**
     * Jackson builds through the no-args constructor, so an absent property stays false; an
     * explicit null is later treated as false too.
     */
    private Boolean performConcurrently = false;
    private List<ExtraTransferParamDto> extraTransfers;
    private List<ProcessTypeParamDto> processes;

}
