/*
 * Models a directory user as a serializable map of named values: six fixed keys, read through
 * typed getters and set through package-private setters, plus any extra keys added through
 * setParameter. Equality and hashing use only the bp value, so two instances with the same bp are
 * equal even when names or groups differ.
 */
package com.cyviria.arq.commons.ldap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LDAPLatamUser implements Serializable {

	private static final long serialVersionUID = 5419305702826439233L;

	private enum PARAMETER_KEYS {
		NETWORK_LOGON, FIRST_NAME, LAST_NAME, BP, MAIL, GROUPS,
	}

	/**
	 * The basic values, keyed by PARAMETER_KEYS names, share this map with extra parameters, which
	 * is why setParameter guards the basic key names.
	 */
	private HashMap<String, Object> parameters = new HashMap<String, Object>();

	/**
	 * A new user has a placeholder logon, a placeholder bp and an empty mutable group list; first
	 * name, last name and mail stay absent until set.
	 */
	LDAPLatamUser() {
		setNetworkLogon(DEFAULT_NETWORK_LOGON);
		setBp(DEFAULT_BP);
		parameters.put(PARAMETER_KEYS.GROUPS.name(), new ArrayList());
	}

	/**
	 * A null logon keeps the placeholder, since setNetworkLogon ignores null.
	 */
	LDAPLatamUser(String networkLogon) {
		this();
		setNetworkLogon(networkLogon);
	}

	private static final String DEFAULT_NETWORK_LOGON = "no-NetworkLogon-assigned";
	private static final String DEFAULT_BP = "no-bp-assigned";

	public String getNetworkLogon() {
		return (String) parameters.get(PARAMETER_KEYS.NETWORK_LOGON.name());
	}

	void setNetworkLogon(String networkLogon) {
		if (networkLogon != null) {
			parameters.put(PARAMETER_KEYS.NETWORK_LOGON.name(), networkLogon);
		}
	}

	public String getFirstName() {
		return (String) parameters.get(PARAMETER_KEYS.FIRST_NAME.name());
	}

	void setFirstName(String firstName) {
		if (firstName != null) {
			parameters.put(PARAMETER_KEYS.FIRST_NAME.name(), firstName);
		}
	}

	public String getLastName() {
		return (String) parameters.getOrDefault(PARAMETER_KEYS.LAST_NAME.name(), "");
	}

	void setLastName(String lastName) {
		if (lastName != null) {
			parameters.put(PARAMETER_KEYS.LAST_NAME.name(), lastName);
		}
	}

	/**
	 * With last name absent or empty the result is the first name alone, e.g. "Ana" and "" give
	 * "Ana"; "Ana" and "Ruiz" give "Ana Ruiz".
	 */
	public String getName() {
		if (getLastName() == null || getLastName().equals("")) {
			return getFirstName();
		} else {
			return getFirstName() + " " + getLastName();
		}
	}

	public String getBp() {
		return (String) parameters.getOrDefault(PARAMETER_KEYS.BP.name(), "");
	}

	void setBp(String bp) {
		// Unlike the name setters, this and setMail store null; the getter then returns null,
		// because getOrDefault only substitutes "" for an absent key.
		parameters.put(PARAMETER_KEYS.BP.name(), bp);
	}

	public String getMail() {
		return (String) parameters.getOrDefault(PARAMETER_KEYS.MAIL.name(), "");
	}

	void setMail(String mail) {
		parameters.put(PARAMETER_KEYS.MAIL.name(), mail);
	}

	public List<String> getGroups() {
		return (List<String>) parameters.get(PARAMETER_KEYS.GROUPS.name());
	}

	public void addGroup(String groupName) {
		if (groupName != null) {
			// Trimming first means " admins " and "admins" are stored once, and blank names are
			// dropped.
			groupName = groupName.trim();
			List<String> groups = getGroups();
			if (groupName.length() > 0 && !groups.contains(groupName)) {
				groups.add(groupName);
			}
		}
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public int hashCode() {
		// Only bp, as in equals.
		String bp = getBp();
		final int prime = 31;
		int result = 1;
		// For bp "" the hash is 31 * 1 + 0 = 31; users still holding the default bp all hash and
		// compare alike.
		result = prime * result + ((bp == null) ? 0 : bp.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;

		LDAPLatamUser other = (LDAPLatamUser) obj;
		String bp = getBp();
		String otherBp = other.getBp();
		if (bp == null) {
			if (otherBp != null) return false;
		} else if (!bp.equals(otherBp)) return false;

		return true;
	}

	public Object setParameter(String parameterKey, Object value) throws IllegalArgumentException {
		// Basic parameters can only be set through their own setters.
		boolean basicParameter = false;
		for (PARAMETER_KEYS key : PARAMETER_KEYS.values()) {
			if (key.name().equals(parameterKey)) {
				basicParameter = true;
				break;
			}
		}
		if (basicParameter) {
			throw new IllegalArgumentException("Can't use this method to set a \"basic\" parameter of an LDAPLatamUser.");
		}
		// Returns the value previously held under that key, or null if there was none.
		return parameters.put(parameterKey, value);
	}

	public Object getParameter(String parameterKey) throws IllegalArgumentException {
		// NETWORK_LOGON, BP and GROUPS exist from construction, but FIRST_NAME, LAST_NAME and MAIL
		// make this throw until their setters run.
		if (parameters.containsKey(parameterKey)) {
			return parameters.get(parameterKey);
		} else {
			throw new IllegalArgumentException("The " + parameterKey + " doesn't exist in the LDAPLatamUser definition.");
		}
	}
}
