package com.cyviria.arq.commons.ldap;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Used to get the real ldap value of an ldap attribute. Regex involved
 *
 */
public class LDAPAttributeParser {
	/**
	 * Callers read group 1 of each match, so the pattern must define at least one capturing group.
	 */
	private String ldapAttributeName;
	private Pattern pattern;
	
	/**
	 * Constructor.
	 * @param ldapAttributeName LDAP Attribute name. Ex: sAMAccountName
	 * @param pattern A pattern whose first group holds the value to extract from the attribute value.
	 */
	public LDAPAttributeParser(String ldapAttributeName, Pattern pattern) {
		this.ldapAttributeName = ldapAttributeName;
		this.pattern = pattern;
	}
	
	/**
	 * Return the LDAP Attribute Name
	 * @return LDAP Attriubute name
	 */
	public String getLdapAttributeName() {
		return ldapAttributeName;
	}
	
	/**
	 * Return the pattern used to extract the LDAP information
	 * @return Pattern used to extract info.
	 */
	public Pattern getPattern() {
		return pattern;
	}
	
	
	/**
	 * Return a matcher from the attribute sequence value
	 * @param input Attribute value extracted from the LDAP Context
	 * @return A MAthcer object.
	 */
	public Matcher match(CharSequence input) {
		// A new Matcher is returned on every call, so concurrent callers never share matcher
		// state. The Pattern itself is immutable.
		return pattern.matcher(input);
	}
	

}
