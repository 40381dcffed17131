/*
 * Holds the connection settings for a directory domain, plus the attribute names used to map
 * directory entries onto user fields. The password field is meant to hold DesEncrypter output,
 * since getDecryptedPassword decrypts it. The eight-argument constructor encrypts the plain
 * password it receives. The id-taking constructor and setDomainUserPassword store the value
 * exactly as given. Each mapping getter falls back to a fixed attribute name when its field is
 * null or empty. The mapping and TLS fields are set only through setters, never by a constructor.
 */
package com.talrarex.database;

import com.talrarex.security.DesEncrypter;

import org.apache.commons.lang3.StringUtils;

public class DomainTable 
{
	private Long id;
	private String domainName;
	private String domainServerAdres;
	private Long domainServerPort;
	private String domainUser;
	private String domainUserPassword;
	private String domainBaseSearch;
	private String usernameTemplate;
	private String domainSpnego;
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
	 * Leaves every field null, including the password, until the setters fill them.
	 */
	public DomainTable() {
		super();
	}
	
	public DomainTable( String domainName, String domainServerAdres,
			 Long domainServerPort, String domainUser,
			 String domainUserPassword, String domainBaseSearch )
	{
		// Passes null for the template and SPNEGO value, so the password is encrypted the same way
		// as in the full constructor.
		this( domainName, domainServerAdres, domainServerPort, domainUser, domainUserPassword, domainBaseSearch, null, null );
	}

	public DomainTable( String domainName, String domainServerAdres,
			 Long domainServerPort, String domainUser,
			 String domainUserPassword, String domainBaseSearch, String usernameTemplate, String domainSpnego )
	{
		DesEncrypter d = new DesEncrypter();
		
		this.domainName = domainName;
		this.domainServerAdres = domainServerAdres;
		this.domainServerPort = domainServerPort;
		this.domainUser = domainUser;
		// Only this constructor encrypts, so the field holds ciphertext rather than the text
		// passed in.
		this.domainUserPassword = d.encrypt(domainUserPassword);
		this.domainBaseSearch = domainBaseSearch;
		this.usernameTemplate = usernameTemplate;
		this.domainSpnego = domainSpnego;
	}
	
	public DomainTable( String id, String domainName, String domainServerAdres,
			 Long domainServerPort, String domainUser,
			 String domainUserPassword, String domainBaseSearch, String usernameTemplate, String domainSpnego )
	{		
		// Long.parseLong turns "12" into 12L and throws NumberFormatException for null or
		// non-numeric text.
		this.id = Long.parseLong(id);
		this.domainName = domainName;
		this.domainServerAdres = domainServerAdres;
		this.domainServerPort = domainServerPort;
		this.domainUser = domainUser;
		// Not encrypted here, so the argument must already be in encrypted form for
		// getDecryptedPassword to work.
		this.domainUserPassword = domainUserPassword;
		this.domainBaseSearch = domainBaseSearch;
		this.usernameTemplate = usernameTemplate;
		this.domainSpnego = domainSpnego;
	}
	
	/**
	 * Uses a fresh DesEncrypter to reverse the encryption done in the constructor; the result is
	 * meaningful only if the field holds encrypt output.
	 */
	public String getDecryptedPassword()
	{
		DesEncrypter d = new DesEncrypter();
		
		return d.decrypt(domainUserPassword);
	}
	
	public Long getId() {
		return id;
	}
	public String getDomainName() {
		return domainName;
	}
	public String getDomainServerAdres() {
		return domainServerAdres;
	}
	public Long getDomainServerPort() {
		return domainServerPort;
	}
	public String getDomainUser() {
		return domainUser;
	}
	/**
	 * Returns the stored encrypted form; use getDecryptedPassword to get the plain text.
	 */
	public String getDomainUserPassword() {
		return domainUserPassword;
	}
	public String getDomainBaseSearch() {
		return domainBaseSearch;
	}
	public String getUsernameTemplate() {
		return usernameTemplate;
	}
	public String getDomainSpnego() {
		return domainSpnego;
	}
	
	public String getUsernameMapping() {
		// StringUtils.isEmpty is true for both null and "", so either gives "sAMAccountName"; a
		// blank " " is not empty and is returned as it is.
		return StringUtils.isEmpty(usernameMapping) ? "sAMAccountName" : usernameMapping;
	}

	public String getFirstnameMapping() {
		return StringUtils.isEmpty(firstnameMapping) ? "givenname": firstnameMapping;
	}

	public String getLastnameMapping() {
		return StringUtils.isEmpty(lastnameMapping) ? "sn" : lastnameMapping;
	}

	public String getEmailMapping() {
		return StringUtils.isEmpty(emailMapping) ? "mail" : emailMapping;
	}

	/**
	 * The same fallback rule applies to every mapping getter, each with its own default name.
	 */
	public String getMemberMapping() {
		return StringUtils.isEmpty(memberMapping) ? "member" : memberMapping;
	}

	public String getMemberOfMapping() {
		return StringUtils.isEmpty(memberOfMapping) ? "memberOf" : memberOfMapping;
	}

	public String getUserAttributeMapping() {
		return StringUtils.isEmpty(userAttributeMapping) ? "user" : userAttributeMapping;
	}

	public String getGroupAttributeMapping() {
		return StringUtils.isEmpty(groupAttributeMapping) ? "group" : groupAttributeMapping;
	}

	/**
	 * An unset office-number mapping falls back to "physicalDeliveryOfficeName".
	 */
	public String getNumberMapping() {
		return StringUtils.isEmpty(numberMapping) ? "physicalDeliveryOfficeName" : numberMapping;
	}

	/**
	 * May return null when the value was never set, and unboxing that null at the caller throws
	 * NullPointerException.
	 */
	public Boolean isLdapOverSsl() {
		return ldapOverSsl;
	}

	public Boolean isStartTLS() {
		return startTLS;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public void setDomainServerAdres(String domainServerAdres) {
		this.domainServerAdres = domainServerAdres;
	}

	public void setDomainServerPort(Long domainServerPort) {
		this.domainServerPort = domainServerPort;
	}

	public void setDomainUser(String domainUser) {
		this.domainUser = domainUser;
	}

	/**
	 * Stored without encryption, unlike the constructor path, so pass an already encrypted value.
	 */
	public void setDomainUserPassword(String domainUserPassword) {
		this.domainUserPassword = domainUserPassword;
	}

	public void setDomainBaseSearch(String domainBaseSearch) {
		this.domainBaseSearch = domainBaseSearch;
	}

	public void setUsernameTemplate(String usernameTemplate) {
		this.usernameTemplate = usernameTemplate;
	}

	public void setDomainSpnego(String domainSpnego) {
		this.domainSpnego = domainSpnego;
	}

	/**
	 * Setting null or "" brings back the default that getUsernameMapping returns.
	 */
	public void setUsernameMapping(String usernameMapping) {
		this.usernameMapping = usernameMapping;
	}

	public void setFirstnameMapping(String firstnameMapping) {
		this.firstnameMapping = firstnameMapping;
	}

	public void setLastnameMapping(String lastnameMapping) {
		this.lastnameMapping = lastnameMapping;
	}

	public void setEmailMapping(String emailMapping) {
		this.emailMapping = emailMapping;
	}

	public void setMemberMapping(String memberMapping) {
		this.memberMapping = memberMapping;
	}

	public void setMemberOfMapping(String memberOfMapping) {
		this.memberOfMapping = memberOfMapping;
	}

	public void setUserAttributeMapping(String userAttributeMapping) {
		this.userAttributeMapping = userAttributeMapping;
	}

	public void setGroupAttributeMapping(String groupAttributeMapping) {
		this.groupAttributeMapping = groupAttributeMapping;
	}

	public void setNumberMapping(String numberMapping) {
		this.numberMapping = numberMapping;
	}

	public void setLdapOverSsl(Boolean ldapOverSsl) {
		this.ldapOverSsl = ldapOverSsl;
	}

	public void setStartTLS(Boolean startTLS) {
		this.startTLS = startTLS;
	}
}
