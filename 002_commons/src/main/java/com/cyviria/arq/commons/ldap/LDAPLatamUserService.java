package com.cyviria.arq.commons.ldap;

import java.util.List;

import javax.ejb.Local;
import javax.security.auth.Subject;

/**
 * LDAP Latam Users Services
 * 
 */
@Local
public interface LDAPLatamUserService {

	/**
	 * Load and return the LatamUser information from the authentication process. {@link Subject} object.
	 * @param authenticatedUser Weblogic Authenticated User.
	 * @return A {@link LDAPLatamUser} with the required user information.
	 * @throws LDAPLatamUserException when a ldap operation goes wrong.
	 */
	LDAPLatamUser getLDAPLatamUser(Subject authenticatedUser) throws LDAPLatamUserException;

	/**
	 * Load and return the LatamUser information from the user SSO login (<i>network logon</i>). 
	 * @param networkLogon User network logon.
	 * @return A {@link LDAPLatamUser} with the required user information.
	 * @throws LDAPLatamUserException when a ldap operation goes wrong.
	 */
	LDAPLatamUser getLDAPLatamUser(String networkLogon) throws LDAPLatamUserException;

	/**
	 * Load and return every user inside the specified group by get method.
	 * @param groupName Group name
	 * @return Return a list of {@link LDAPLatamUser} or an empty list if there are no users rows in the group.
	 * @throws LDAPLatamUserException when a ldap operation goes wrong.
	 */
	List<LDAPLatamUser> getUsersInGroup(String groupName) throws LDAPLatamUserException;

	/**
	 * Clear the users cache obtained from get users in group method.
	 * @throws LDAPLatamUserException when a ldap operation goes wrong.
	 */
	void clearUsersCache() throws LDAPLatamUserException;
}
