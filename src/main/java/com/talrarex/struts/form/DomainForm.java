package com.talrarex.struts.form;

import com.talrarex.ldap.LDAPManager;
import com.talrarex.util.Tools;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Struts form for LDAP domain settings. The only field checks are in validateSelectedFields,
 * because the framework hook validate reports nothing.
 */
public class DomainForm extends ActionForm {

	private String domainUserPassword;
	private String domainConfUserPassword;
	private String domainBaseSearch;
	private String domainName;
	private String domainUser;
	private String domainServerPort;
	private String domainServer;
	private String domainId;
	private String usernameTemplate;
	private String domainSpnego;

	/**
	 * Attributes Mapping
	 */
	private String usernameMapping;
	private String firstnameMapping;
	private String lastnameMapping;
	private String emailMapping;
	private String memberMapping;
	private String memberOfMapping;
	private String userAttributeMapping;
	private String groupAttributeMapping;
	private String numberMapping;

	private Boolean ldapOverSsl;
	private Boolean startTLS;

	/**
	 * This returns null, so Struts records no errors and the action must call
	 * validateSelectedFields itself.
	 */
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
		return null;
	}

	/**
	 * This returns false at the first failed check: password and confirmation differ, the port is
	 * blank or not a whole number, or the username template is rejected. It gives no reason for
	 * the failure.
	 */
	public boolean validateSelectedFields() {

		// This throws NullPointerException if the password was never bound. A null confirmation
		// with a set password only returns false.
		if (!this.getDomainUserPassword().equals(this.getDomainConfUserPassword())) {
			return false;
		}

		// The blank check comes first, so an empty or whitespace port is rejected before parsing.
		// Any value that parses as a Long passes, for example "389" or "-1", and no port range is
		// enforced.
		if (StringUtils.isBlank(this.getDomainServerPort())
				|| !Tools.isParseableToType(this.getDomainServerPort(), Long.class)) {
			return false;
		}

		// The template rules belong to LDAPManager, and this form adds none of its own.
		if (!LDAPManager.validateTemplate(this.getUsernameTemplate())) {
			return false;
		}

		return true;
	}

	/**
	 * Struts calls this before populating the form. It is empty, so values from an earlier request
	 * stay unless the new request sends them again.
	 */
	public void reset(ActionMapping mapping, HttpServletRequest request) {
	}

	/**
	 * @param domainUserPassword the domainUserPassword to set
	 */
	public void setDomainUserPassword(String domainUserPassword) {
		this.domainUserPassword = domainUserPassword;
	}

	/**
	 * @param domainConfUserPassword the domainConfUserPassword to set
	 */
	public void setDomainConfUserPassword(String domainConfUserPassword) {
		this.domainConfUserPassword = domainConfUserPassword;
	}

	/**
	 * @param domainBaseSearch the domainBaseSearch to set
	 */
	public void setDomainBaseSearch(String domainBaseSearch) {
		this.domainBaseSearch = domainBaseSearch;
	}

	/**
	 * @param domainName the domainName to set
	 */
	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	/**
	 * @param domainUser the domainUser to set
	 */
	public void setDomainUser(String domainUser) {
		this.domainUser = domainUser;
	}

	/**
	 * @param domainServerPort the domainServerPort to set
	 */
	public void setDomainServerPort(String domainServerPort) {
		this.domainServerPort = domainServerPort;
	}

	/**
	 * @param domainServer the domainServer to set
	 */
	public void setDomainServer(String domainServer) {
		this.domainServer = domainServer;
	}

	/**
	 * @param domainId the domainId to set
	 */
	public void setDomainId(String domainId) {
		this.domainId = domainId;
	}

	public void setUsernameTemplate(String usernameTemplate) {
		this.usernameTemplate = usernameTemplate;
	}

	public void setDomainSpnego(String domainSpnego) {
		this.domainSpnego = domainSpnego;
	}

	/**
	 * @param usernameMapping the usernameMapping to set
	 */
	public void setUsernameMapping(String usernameMapping) {
		this.usernameMapping = usernameMapping;
	}

	/**
	 * @param firstnameMapping the firstnameMapping to set
	 */
	public void setFirstnameMapping(String firstnameMapping) {
		this.firstnameMapping = firstnameMapping;
	}

	/**
	 * @param lastnameMapping the lastnameMapping to set
	 */
	public void setLastnameMapping(String lastnameMapping) {
		this.lastnameMapping = lastnameMapping;
	}

	/**
	 * @param emailMapping the emailMapping to set
	 */
	public void setEmailMapping(String emailMapping) {
		this.emailMapping = emailMapping;
	}

	/**
	 * @return the memberMapping
	 */
	public String getMemberMapping() {
		return memberMapping;
	}

	/**
	 * @param memberMapping the memberMapping to set
	 */
	public void setMemberMapping(String memberMapping) {
		this.memberMapping = memberMapping;
	}

	/**
	 * @return the memberOfMapping
	 */
	public String getMemberOfMapping() {
		return memberOfMapping;
	}

	/**
	 * @param memberOfMapping the memberOfMapping to set
	 */
	public void setMemberOfMapping(String memberOfMapping) {
		this.memberOfMapping = memberOfMapping;
	}

	/**
	 * @return the userAttributeMapping
	 */
	public String getUserAttributeMapping() {
		return userAttributeMapping;
	}

	/**
	 * @param userAttributeMapping the userAttributeMapping to set
	 */
	public void setUserAttributeMapping(String userAttributeMapping) {
		this.userAttributeMapping = userAttributeMapping;
	}

	/**
	 * @return the groupAttributeMapping
	 */
	public String getGroupAttributeMapping() {
		return groupAttributeMapping;
	}

	/**
	 * @param groupAttributeMapping the groupAttributeMapping to set
	 */
	public void setGroupAttributeMapping(String groupAttributeMapping) {
		this.groupAttributeMapping = groupAttributeMapping;
	}

	/**
	 * @return the numberMapping
	 */
	public String getNumberMapping() {
		return numberMapping;
	}

	/**
	 * @param numberMapping the numberMapping to set
	 */
	public void setNumberMapping(String numberMapping) {
		this.numberMapping = numberMapping;
	}

	/**
	 * @param ldapOverSsl the ldapOverSsl to set
	 */
	public void setLdapOverSsl(Boolean ldapOverSsl) {
		this.ldapOverSsl = ldapOverSsl;
	}

	/**
	 * @param startTLS the startTLS to set
	 */
	public void setStartTLS(Boolean startTLS) {
		this.startTLS = startTLS;
	}

	/**
	 * @return the domainUserPassword
	 */
	public String getDomainUserPassword() {
		return domainUserPassword;
	}

	/**
	 * @return the domainConfUserPassword
	 */
	public String getDomainConfUserPassword() {
		return domainConfUserPassword;
	}

	/**
	 * @return the domainBaseSearch
	 */
	public String getDomainBaseSearch() {
		return domainBaseSearch;
	}

	/**
	 * @return the domainName
	 */
	public String getDomainName() {
		return domainName;
	}

	/**
	 * @return the domainUser
	 */
	public String getDomainUser() {
		return domainUser;
	}

	/**
	 * @return the domainServerPort
	 */
	public String getDomainServerPort() {
		return domainServerPort;
	}

	/**
	 * @return the domainServer
	 */
	public String getDomainServer() {
		return domainServer;
	}

	/**
	 * @return the domainId
	 */
	public String getDomainId() {
		return domainId;
	}

	public String getUsernameTemplate() {
		return usernameTemplate;
	}

	public String getDomainSpnego() {
		return domainSpnego;
	}

	/**
	 * @return the usernameMapping
	 */
	public String getUsernameMapping() {
		return usernameMapping;
	}

	/**
	 * @return the firstnameMapping
	 */
	public String getFirstnameMapping() {
		return firstnameMapping;
	}

	/**
	 * @return the lastnameMapping
	 */
	public String getLastnameMapping() {
		return lastnameMapping;
	}

	/**
	 * @return the emailMapping
	 */
	public String getEmailMapping() {
		return emailMapping;
	}

	/**
	 * @return the ldapOverSsl
	 */
	public Boolean getLdapOverSsl() {
		return ldapOverSsl;
	}

	/**
	 * @return the startTLS
	 */
	public Boolean getStartTLS() {
		return startTLS;
	}
}
