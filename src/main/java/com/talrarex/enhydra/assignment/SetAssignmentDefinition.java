/*
 * Holds key/value pairs parsed from a process element's SET_ASSIGNMENT extended attribute, written
 * as one key=value per line. parse stores keys in lowercase, and every lookup lowercases the
 * requested key, so keys match case-insensitively. isRoleAssignment reports whether none of the
 * newAssignment, superior or superior_role keys is present. The forceDefaultAssignment flag is not
 * set by parsing; callers set it.
 */
package com.talrarex.enhydra.assignment;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * Parses and contains "SET_ASSIGNMENT" attribute from {@link ExtendedAttribute}.
 * 
 */
public class SetAssignmentDefinition {
	
	public static final String NEW_ASSIGNMENT_ATTR = "newAssignment";
	public static final String SUPERIOR_ATTR = "superior";
	public static final String SUPERIOR_ROLE_ATTR = "superior_role";
	public static final String OU_ATTR = "ou";
	public static final String OU_SYMBOL_ATTR = "ou_symbol"; 
	public static final String DIRECT_OU_ATTR = "ou_direct"; 
	public static final String DIRECT_OU_SYMBOL_ATTR = "ou_direct_symbol";
	
	public static final String EXCEPTION_ATTR = "exception";
	public static final String DEFAULT_ASSIGNMENT_FLAG = "<ROLEID>";

	/**
	 * Lookups lowercase the key, so a map passed directly to the constructor must already use
	 * lowercase keys or its entries are never found.
	 */
	private Map<String, String> attributes;
	public boolean forceDefaultAssignment;
	
	public SetAssignmentDefinition(Map<String, String> attributes) {
		Assert.notNull(attributes, "Set assignment attributes must not be null");
		this.attributes = attributes;
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}
	
	/**
	 * Keys are tried in argument order and the first present wins; the entry keeps the key as
	 * passed, not lowercased, and null means none matched.
	 */
	public Map.Entry<String, String> getFirstEntry(String... keys) {
		for (String key : keys) {
			if (containsAttribute(key)) {
				return new AbstractMap.SimpleEntry<String, String>(key, getAttribute(key));
			}
		}
		return null;
	}
	
	public String getAttribute(String key) {
		Assert.notNull(key);
		return attributes.get(key.toLowerCase());
	}

	public boolean containsAttribute(String key) {
		Assert.notNull(key);
		return attributes.containsKey(key.toLowerCase());
	}
	
	public boolean hasNewAssignment() {
		return containsAttribute(NEW_ASSIGNMENT_ATTR);
	}
	
	public String getNewAssignment() {
		return getAttribute(NEW_ASSIGNMENT_ATTR);
	}
	
	public boolean hasSuperior() {
		return containsAttribute(SUPERIOR_ATTR);
	}
	
	public String getSuperior() {
		return getAttribute(SUPERIOR_ATTR);
	}
	
	public boolean hasSuperiorRole() {
		return containsAttribute(SUPERIOR_ROLE_ATTR);
	}
	
	public String getSuperiorRole() {
		return getAttribute(SUPERIOR_ROLE_ATTR);
	}
	
	public boolean hasException() {
		return containsAttribute(EXCEPTION_ATTR);
	}
	
	public String getException() {
		return getAttribute(EXCEPTION_ATTR);
	}

	/**
	 * Parses extended attributes and returns instance of {@link SetAssignmentDefinition} or null if
	 * attribute "SET_ASSIGNMENT" does not exist. Attribute names are converted
	 * to lowercase.
	 */
	public static SetAssignmentDefinition parse(ExtendedAttributes attributes) {
		Assert.notNull(attributes, "Extended attributes must not be null");
		ExtendedAttribute setAssignment = attributes
				.getFirstExtendedAttributeForName("SET_ASSIGNMENT");
		if (setAssignment == null) {
			return null;
		}
		
		Map<String, String> attrs = new HashMap<String, String>();
		String value = setAssignment.getVValue();
		// A trailing carriage return on a line is removed later by the trim.
		String[] lines = value.split("\n");
		for (String line : lines) {
			// Only lines splitting into exactly two parts are kept: "ou = Sales" gives ou and
			// Sales, while "ou=a=b" and "ou=" are dropped.
			String[] values = line.split("=");
			values = StringUtils.trimArrayElements(values);
			if (values.length == 2) {
				String key = values[0];
				String val = values[1];
				if (StringUtils.hasText(key) && StringUtils.hasText(val)) {
					// A repeated key overwrites the earlier line's value.
					attrs.put(key.toLowerCase(), val);
				}
			}
		}
		return new SetAssignmentDefinition(attrs);
	}

	/**
	 * The exception and ou keys do not affect this check.
	 */
	public boolean isRoleAssignment() {
		return !hasNewAssignment() && !hasSuperior() && !hasSuperiorRole();
	}

	public void setForceDefaultAssignment(boolean forceDefaultAssignment) {
		this.forceDefaultAssignment = forceDefaultAssignment;
	}
	public boolean isForceDefaultAssignment() {
		return forceDefaultAssignment;
	}
}
