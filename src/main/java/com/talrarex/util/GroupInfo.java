package com.talrarex.util;

import lombok.Getter;
import lombok.Setter;

/**
 * A group as the groups' administration page lists it: its name, description and subgroups.
 */
@Getter
@Setter
public class GroupInfo {

    private String m_sGroupName;

    private String m_sGroupDescription;

    private String m_sSubGroups;
}
