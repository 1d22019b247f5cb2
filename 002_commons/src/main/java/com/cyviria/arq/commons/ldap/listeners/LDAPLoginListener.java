/*
 * Contract with one method, postLoginActions, which receives an LDAPLatamUser and may throw
 * LDAPLatamUserException.
 */
package com.cyviria.arq.commons.ldap.listeners;

import com.cyviria.arq.commons.ldap.LDAPLatamUser;
import com.cyviria.arq.commons.ldap.LDAPLatamUserException;

public interface LDAPLoginListener {

    void postLoginActions( LDAPLatamUser user ) throws LDAPLatamUserException;
    
}
