/*
 * Carries user details, with Lombok generating the getters, setters, no-argument constructor,
 * all-arguments constructor and builder. fromEntity builds one from a User entity, but fills only
 * some of the fields.
 */
package com.talrarex.util;

import com.valdador.pwfl.administration.user.User;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"m_sUserName", "m_sUserFirstName", "m_sUserLastName", "m_sUserGroups", "m_sUserEmail",
		"m_sSpecialValue", "m_sUserNumber", "m_sUserPosition", "active"})))
@NoArgsConstructor
@Getter
@Setter
@Builder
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

	// Groups, special value and position stay null, and active takes whatever user.isActive()
	// returns; a null user throws before anything is built.
	public static UserInfo fromEntity(User user) {
		return UserInfo.builder()
				.m_sUserName(user.getUserName())
				.m_sUserFirstName(user.getFirstName())
				.m_sUserLastName(user.getLastName())
				.m_sUserEmail(user.getEmail())
				.m_sUserNumber(user.getNumber())
				.active(user.isActive())
				.build();
	}
}
