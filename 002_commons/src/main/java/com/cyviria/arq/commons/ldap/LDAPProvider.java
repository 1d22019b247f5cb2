package com.cyviria.arq.commons.ldap;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The different ldap providers, Active Directory, OpenLDAP, etc, will extends from this class in order to provide LDAP directory access using the 
 * directory provider.
 * 
 * <p>Usage example:
 * <pre>
 * <code>
 * // Set some properties...
 * Properties properties = new Properties();
 * properties.setProperty(key1, value1);
 * properties.setProperty(key2, value2); 
 * 
 * // Get an instance of the LDAPProviderManager
 * LDAPProviderManager manager = LDAPProviderManager.getInstance(properties);
 * // Use the manager
 * </code>
 * </pre>
 * </p>
 */
public abstract class LDAPProvider {

	// Logger.
	protected final Logger logger = LoggerFactory.getLogger(this.getClass());
	
	// Constant properties names.
	public static final String LDAP_HOST = "ldap.host";
	/**
	 * These keys match LDAPContextUtil's, so one Properties object can serve both.
	 */
	public static final String LDAP_PORT = "ldap.port";
	public static final String LDAP_DOMAIN = "ldap.domain";
	public static final String LDAP_USER = "ldap.user";
	public static final String LDAP_PASSWORD = "ldap.password";
	public static final String LDAP_BASE_DN = "ldap.dn";
	/**
	 * These are logical names. parseUser looks up all six in userAttributeMap, so a subclass must
	 * register each one with addUserMapping first. An unregistered name leaves a null parser that
	 * is dereferenced.
	 */
	public static final String BP_USER_ATTRIBUTE_NAME = "bp";
	public static final String FIRSTNAME_USER_ATTRIBUTE_NAME = "firstName";
	public static final String LASTNAME_USER_ATTRIBUTE_NAME = "lastName";
	public static final String NETWORKLOGON_USER_ATTRIBUTE_NAME = "networkLogon";
	public static final String MAIL_USER_ATTRIBUTE_NAME = "mail";
	public static final String GROUPNAME_USER_ATTRIBUTE_NAME = "groupName";


	// Internal properties
	protected Properties ctxProperties = new Properties();
	/**
	 * Maps a logical attribute name to the parser for the matching directory attribute.
	 */
	protected Map<String, LDAPAttributeParser> userAttributeMap = new HashMap<String, LDAPAttributeParser>();
	/**
	 * This array is passed to setReturningAttributes. While it is empty, user searches return no
	 * attributes at all.
	 */
	protected String userAttributes[] = new String[]{};
	/**
	 * searchGroup requests this attribute, so it must be set before any group search.
	 */
	protected String memberGroupAttribute = "";
	
	/**
	 * Default constructor.
	 */
	protected LDAPProvider() {
		// Extend from this class.
	}
	
	/**
	 * Init method. Configure the object to get a healthy state. To be used by internal classes, @see {@link LDAPProviderManager}.
	 * @param props Properties required by any LDAPProvider objects.
	 * @throws LDAPProviderException When the properties are incorrect, incomplete or any condition wrong. Some information can be available in the inner exception.
	 */
	public abstract void init(Properties props) throws LDAPProviderException;

	/**
	 * Get a user from the directory provider. 
	 * @param networkLogon User SSO (networkLogon, specific case: user logon used by the user to access the computer).
	 * @return A LDAPLatamUser object, with some data if the user exists on the directory.
	 * @throws LDAPUserNotFoundException when the user doesn't exist in the directory provider.
	 * @throws LDAPProviderException when an error occurs while accessing the directory provider.
	 */
	public abstract LDAPLatamUser getUser(String networkLogon) throws LDAPUserNotFoundException, LDAPProviderException;

	/**
	 * Get all the users of a specific group using the directory provider.
	 * @param groupName Group name.
	 * @return A list of LDAPLatamUser object. The list is returned when all users are obtained successfully. In other case, the list could be null. 
	 * @throws LDAPGroupNotFoundException when the group is not found in the directory provider.
	 * @throws LDAPProviderException when an error occurs while accessing the directory provider.
	 */
	public abstract List<LDAPLatamUser> getUsersInGroup(String groupName) throws LDAPGroupNotFoundException, LDAPProviderException;

	/**
	 * Add a user attribute name to map using the <i>user attribute name</i> used by the internal methods. i.e. bp, networkLogon, firstName, lastName, etc.
	 * Used with the user attribute pattern to extract the correct attribute using the {@code getUser} operation. 
	 * @param userAttributeName User attribute name. Only register the predefined user attributes (bp, networkLogon, firstName, lastName, mail or groupName) in order to the 
	 * method works properly.
	 * @param ldapAttributeName Attribute name in the provider. See RFC 2798 to identify the attribute types inside a provider.
	 * @param ldapAttributePattern RegEx pattern. Match groups are extracted from index 1 to N, where the index 0 it's the entire match. Can be used to extract 
	 * the correct substring from the attribute value.
	 */
	protected void addUserMapping(String userAttributeName, String ldapAttributeName, Pattern ldapAttributePattern) {
		addUserMapping(userAttributeName, new LDAPAttributeParser(ldapAttributeName, ldapAttributePattern));
	}


	/**
	 * Add a user attribute name to map using the <i>user attribute name</i> used by the internal methods. i.e. bp, networkLogon, firstName, lastName, etc.
	 * Used with the user attribute parser to extract the correct attribute using the {@code getUser} operation. 
	 * @param userAttributeName User attribute name. Only register the predefined user attributes (bp, networkLogon, firstName, lastName, mail or groupName) in order to the 
	 * method works properly.
	 * @param ldapAttributeParser LDAPAttributeParser which indicates the attribute name in the provider, and how to extract the attribute. 
	 * Use when you need to get one or more values of the same attribute, i.e: partial group names (S000000-Group1-Profile), or used to process attribute values when some values are necessaries to form the attribute value 
	 * (like networkLogon). See RFC 2798 to identify the attribute types inside a provider.
	 */
	protected void addUserMapping(String userAttributeName, LDAPAttributeParser ldapAttributeParser) {
		// Registering the same logical name again replaces the parser but still appends its
		// directory name. Two "mail" mappings leave two entries in userAttributes.
		userAttributeMap.put(userAttributeName, ldapAttributeParser);
		
		// Register new user attributes
		String newAttributes[] = new String[ userAttributes.length + 1 ];
		// Grows the array by one. With 3 registered names, the new array has length 4 and the new
		// name goes at index 3.
		for ( int i = 0; i < userAttributes.length; i++) {
			newAttributes[i] = userAttributes[i];
		}
		newAttributes[ userAttributes.length ] = ldapAttributeParser.getLdapAttributeName();
		userAttributes = newAttributes;
	}
	
	/**
	 * Set the member group attribute name. Used to identify the user list inside a group. Each member group attribute is different between every provider, and could it be different between every group.
	 * @param memberGroupAttribute Member group attribute name.
	 */
	public void setMemberGroupAttribute(String memberGroupAttribute) {
		this.memberGroupAttribute = memberGroupAttribute;			
	}
	
	/**
	 * Return the member group attribute. 
	 * @return Member group attribute.
	 */
	public String getMemberGroupAttribute() {
		return memberGroupAttribute;
	}
	
	/**
	 * Parse the attribute into a {@link LDAPLatamUser} object.
	 * @param attributes LDAP Attributes 
	 * @return A LDAPLatamUser object filled with the correspondent values.
	 */
	protected LDAPLatamUser parseUser(Attributes attributes) {
		// An attribute that is missing or does not match becomes null. The group list is empty,
		// never null.
		LDAPLatamUser user = new LDAPLatamUser();
		user.setBp( getAttributeValue(BP_USER_ATTRIBUTE_NAME, attributes) );
		user.setFirstName( getAttributeValue(FIRSTNAME_USER_ATTRIBUTE_NAME, attributes) );
		user.setLastName( getAttributeValue(LASTNAME_USER_ATTRIBUTE_NAME, attributes) );
		user.setNetworkLogon( getAttributeValue(NETWORKLOGON_USER_ATTRIBUTE_NAME, attributes) );
		user.setMail( getAttributeValue(MAIL_USER_ATTRIBUTE_NAME, attributes) );
		
		List<String> groups = getAttributeValues(GROUPNAME_USER_ATTRIBUTE_NAME, attributes);	
		for ( String groupName : groups ) {
			user.addGroup(groupName);
		}
		return user;

	}

	/**
	 * Get the LDAP Attribute value. The registered parser is used to extract just the first match group from the attribute.
	 * @param attributeName User attribute name - the map contains the parser object to parse the value.
	 * @param attributes Attribute with the user data (from the context). Can't be null.
	 * @return the attribute value or null if the attribute doesn't exists or can't be parsed.
	 */
	private String getAttributeValue(String attributeName, Attributes attributes) {
		LDAPAttributeParser parser = userAttributeMap.get(attributeName);
		// The parser must already be registered, or this dereference fails.
		Attribute attribute = attributes.get(parser.getLdapAttributeName());
		if ( attribute != null ) {
			if ( logger.isDebugEnabled() ) {
				logger.debug( new StringBuilder()
										.append("Matching \"").append(attributeName)
										.append("\" with \"").append(parser.getPattern().toString())
										.append("\" pattern (value=").append(attribute.toString())
										.append(").").toString() );
			}
			// The whole Attribute is matched through its toString(). For the JDK's BasicAttribute
			// that is "id: v1, v2", so the pattern has to skip the id prefix. Only group 1 of the
			// first match is returned.
			Matcher matcher = parser.match( attribute.toString() );
			// find() is used, so the pattern may match anywhere in the text, not only the whole
			// string.
			if ( matcher.find() ) {
				return matcher.group(1);
			} else {
				logger.warn( new StringBuilder()
									.append("Attribute \"").append(attributeName)
									.append("\" can't parse with \"").append(parser.getPattern().toString())
									.append("\" pattern (").append(this.getClass().getSimpleName()).append(").")
									.toString() );
			}
		} 
		logger.warn( new StringBuilder()
								.append("Attribute \"").append(attributeName).append("\" not found in LDAP Context (")
								.append(this.getClass().getSimpleName()).append(").").toString() );
		
		return null;
	}
	
	/**
	 * Get the LDAP Attribute values. Useful when you need to parse a multi-valued attribute, like the group list.
	 * @param attributeName User attribute name - the map contains the parser object to parse each value and extract just the correct value.
	 * @param attributes Attribute with the user data (from the context). Not null.
	 * @return the matched values, or an empty list if the attribute doesn't exists.
	 */
	private List<String> getAttributeValues(String attributeName, Attributes attributes) {
		List<String> out = new ArrayList<String>();
		LDAPAttributeParser parser = userAttributeMap.get(attributeName);
		Attribute attribute = attributes.get(parser.getLdapAttributeName());
		try {
			if ( attribute != null ) {
				// Unlike getAttributeValue, each value is matched on its own, with no id prefix.
				// Values that don't match are dropped. For example, "CN=G1,OU=x" and "CN=G2,OU=x"
				// with pattern "CN=([^,]+)" give [G1, G2].
				Enumeration attributeValues = attribute.getAll();
				while ( attributeValues.hasMoreElements() ) {
					Object attributeObject = attributeValues.nextElement();
					
					String attributeValue = attributeObject.toString();
					
					Matcher matcher = parser.match( attributeValue );
					if ( matcher.find() ) { 
						out.add( matcher.group(1) );
					}
				}
				
				return out;
			}
			else {
				logger.warn( new StringBuilder()
										.append("Attribute \"").append(attributeName).append("\" not found in LDAP Context (")
										.append(this.getClass().getSimpleName()).append(").").toString() );
			}
		} catch (NamingException e) {
			// The error is logged, not thrown. Values collected before the failure are still
			// returned.
			logger.error(e.getMessage(), e);
		}
		return out;
	}
			
	/**
	 * Search an user using an specific criteria set.
	 * @return The search results with the registered user attributes. The caller closes them once
	 * read, which also closes their connection.
	 */
	protected NamingEnumeration<SearchResult> searchUser(String searchBaseDN, String filter) throws LDAPProviderException {
		// JNDI treats "/" as a composite-name separator, so each one is escaped. "OU=A/B,DC=x"
		// becomes "OU=A\/B,DC=x".
		String escapedSearchBaseDN = searchBaseDN.replaceAll("/", "\\\\/");
		
		NamingEnumeration<SearchResult> answer;
		SearchControls searchCtls = new SearchControls();
		// Only the registered directory attributes are requested. Anything parseUser needs must be
		// registered first.
		searchCtls.setReturningAttributes(userAttributes);
		searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		
	    try {
	    	// A new context is opened from ctxProperties for every search. JNDI defers its close
	    	// until the caller has read the results through or closed them.
	    	LdapContext ldapContext = getLdapContext(ctxProperties);
	    	try {
	    		answer = ldapContext.search(escapedSearchBaseDN, filter, searchCtls);
	    	} finally {
	    		ldapContext.close();
	    	}
	    	return answer;
		} catch (NamingException e) {
			throw new LDAPProviderException(e);
		}
	    
	}
	
	/**
	 * Search a group using an specific criteria set.
	 * @return The values of the member group attribute of the first group found.
	 */
	protected NamingEnumeration searchGroup(String searchBaseDN, String filter) throws LDAPProviderException {
		String escapedSearchBaseDN = searchBaseDN.replaceAll("/", "\\\\/");
		
		NamingEnumeration<SearchResult> answer;
		SearchControls searchCtls = new SearchControls();
		// Only the member attribute is requested, so other group attributes are absent from the
		// result.
		searchCtls.setReturningAttributes(new String[] {getMemberGroupAttribute()});
		searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		
	    try {
	    	LdapContext ldapContext = getLdapContext(ctxProperties);
	    	try {
		    	answer = ldapContext.search(escapedSearchBaseDN, filter, searchCtls);
	    	
		    	// No match throws plain LDAPProviderException, not LDAPGroupNotFoundException. If
		    	// several groups match, only the first is used.
		    	if ( ! answer.hasMoreElements() ) {
		    		throw new LDAPProviderException("Can't find the group.");
		    	} else {
	    		
		    		SearchResult sr = answer.next();
		    		answer.close();
		    		Attributes groupAttributes = sr.getAttributes();
	    		
		    		Attribute member = groupAttributes.get(getMemberGroupAttribute());
		    		if ( member == null ) {
		    			throw new LDAPProviderException(new StringBuilder().append("Can't find \"").append(getMemberGroupAttribute()).append("\" group attribute.").toString());
		    		} else {
		    			// Returns the raw values of the member attribute. No parser is applied here.
		    			return member.getAll();
		    		}
		    	}
	    	} finally {
	    		ldapContext.close();
	    	}
		} catch (NamingException e) {
			throw new LDAPProviderException(e);
		}
	    
	}

	/**
	 * Get an ldap context.
	 * @param props LDAP Properties
	 * @return An LDAPContext.
	 * @throws LDAPProviderException If the ldap properties are wrong.
	 */
	protected synchronized LdapContext getLdapContext(Properties props) throws LDAPProviderException {
		// props must contain LDAP_USER, which is dereferenced without a null check. No defaults
		// are filled in here, so a missing host or port appears as "null" in the URL.
		Hashtable<Object, Object> environment = new Hashtable<Object, Object>();

		// Name of the Initial Context Factory
		environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");

		// Specify host and port to use for directory service
		environment.put(Context.PROVIDER_URL, new StringBuilder()
		                                            .append("ldap://").append(props.getProperty(LDAP_HOST))
		                                            .append(":").append(props.getProperty(LDAP_PORT)).toString());
        
        
		// security credentials: type of authentication to use
		environment.put(Context.SECURITY_AUTHENTICATION, "simple");


		// authenticate as user@domain unless the user already contains a domain
		if ( !props.getProperty(LDAP_USER).contains("@") && props.getProperty(LDAP_DOMAIN) != null && props.getProperty(LDAP_DOMAIN).length() > 0 ) {
			environment.put(Context.SECURITY_PRINCIPAL, new StringBuilder()
													          .append(props.getProperty(LDAP_USER))
													          .append("@")
													          .append(props.getProperty(LDAP_DOMAIN)).toString());
		} else {
			environment.put(Context.SECURITY_PRINCIPAL, props.getProperty(LDAP_USER));
		}

		environment.put(Context.SECURITY_CREDENTIALS, props.getProperty(LDAP_PASSWORD));
		
		try {
			LdapContext ldapContext = LDAPContextUtil.openWithStartTls(environment);
			logger.debug("LATAM LDAP Context initialized");
			return ldapContext;
		} catch (NamingException e) {
			throw new LDAPProviderException( new StringBuilder()
															.append("Can't obtain the ldap context for latam active directory. (")
															.append(this.getClass().getSimpleName()).append(")")
															.toString(), e);
		}
	}
}
