/*
 * Holds an LDAP attribute name with a compiled regular expression; match just creates a new
 * Matcher over the input, leaving find, matches and group calls to the caller.
 */
package com.cyviria.arq.commons.ldap;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LDAPAttributeParser {

	private String ldapAttributeName;
	private Pattern pattern;

	public LDAPAttributeParser(String ldapAttributeName, Pattern pattern) {
		this.ldapAttributeName = ldapAttributeName;
		this.pattern = pattern;
	}

	public Matcher match(CharSequence input) {
		return pattern.matcher(input);
	}

	public String getLdapAttributeName() {
		return ldapAttributeName;
	}

	public Pattern getPattern() {
		return pattern;
	}

}
