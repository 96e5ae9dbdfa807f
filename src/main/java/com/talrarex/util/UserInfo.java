/*
 * Holds a user's identity details as a Lombok-generated bean with a builder, getters, setters and
 * both constructors. fromEntity fills only some fields from a User.
 */
package com.talrarex.util;

import com.valdador.pwfl.administration.user.User;

@lombok.Builder
@lombok.Getter
@lombok.Setter
@lombok.NoArgsConstructor
@lombok.AllArgsConstructor
public class UserInfo {

	private String m_sUserName;
	private String m_sUserFirstName;
	private String m_sUserLastName;
	private String m_sUserGroups;
	private String m_sUserEmail;
	private String m_sSpecialValue;
	private String m_sUserNumber;
	private String m_sUserPosition;
	private Boolean active;
	
    /**
     * Copies name, first and last name, email, number and active status. Groups, special value and
     * position stay null. A null user throws NullPointerException.
     */
    public static UserInfo fromEntity(User user) { 	    
        return builder()
                .m_sUserName(user.getUserName())
                .m_sUserFirstName(user.getFirstName())
                .m_sUserLastName(user.getLastName())
                .m_sUserEmail(user.getEmail())
                .m_sUserNumber(user.getNumber())
                .active(user.isActive())
                .build();
    }

}
