/*
 * Flattens a Position into a view object holding only strings. Ids become strings. The higher
 * position and the organizational unit become "symbol - translated name" labels, or the localized
 * "brak" message when absent. The roles become a ';'-separated id list and a ', '-separated name
 * list. Names are looked up through the structure service at conversion time, and
 * convertFromPositions applies the same conversion to each element of a list.
 */
package com.talrarex.util;

import com.talrarex.i18n.I18Nxpdl;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.ArrayList;
import java.util.List;

public class PositionInfo {
	private String m_sPositionId;
	private String m_sPositionName;
	private String m_sPositionSymbol;
	private String m_sPositionHigherPositionId;
	private String m_sPositionHigherPositionName;
	private String m_sPositionOrganizationalUnitId;
	private String m_sPositionOrganizationalUnitName;
	private String m_sPositionRoleIds;
	private String m_sPositionRoleNames;
	private String userName ;
	
	/**
	 * translateName affects only the position's own name: true asks the structure service for the
	 * NAME translation, false takes position.getName(). The higher position and unit labels are
	 * translated in both cases.
	 */
	public static PositionInfo convertFromPosition(Position position, boolean translateName) {
		StructureService structureService = ServiceFactory.getStructureService();
		PositionInfo positionInfo = new PositionInfo();

		positionInfo.setM_sPositionId(position.getId().toString());
		String name = translateName ? structureService.getPositionTranslation(position.getId(), TranslatedFieldType.NAME) : position.getName();
		positionInfo.setM_sPositionName(name);
		positionInfo.setM_sPositionSymbol(position.getSymbol());
		// Without a higher position the id stays null and only the name is set to the "brak"
		// message; the unit branch below works the same way.
		if(position.getHigherPosition() != null){
			positionInfo.setM_sPositionHigherPositionId(position.getHigherPosition().getId().toString());
			positionInfo.setM_sPositionHigherPositionName( position.getHigherPosition().getSymbol() + " - " + 
			structureService.getPositionTranslation(position.getHigherPosition().getId(), TranslatedFieldType.NAME));
		}else{
			positionInfo.setM_sPositionHigherPositionName(MessageHelper.getMessage("brak"));
		}
		if(position.getOrganizationalUnit() != null)
		{
			positionInfo.setM_sPositionOrganizationalUnitId(position.getOrganizationalUnit().getId().toString());
			positionInfo.setM_sPositionOrganizationalUnitName(position.getOrganizationalUnit().getSymbol()
			+ " - " + structureService.getOrganizationalUnitTranslation(position.getOrganizationalUnit().getId(), TranslatedFieldType.NAME));
		}else{
			positionInfo.setM_sPositionOrganizationalUnitName(MessageHelper.getMessage("brak"));
		}
		
		// Each role appends its separator, and the trailing one is cut afterwards. For roles with
		// ids 1 and 2 and names A and B, "1;2;" becomes "1;2" and "A, B, " becomes "A, B". With no
		// roles, both stay empty strings.
		String roleIds = "";
		String roleNames = "";
		for (Role role : position.getRoles()) {
			roleIds += role.getRoleId() + ";";
			roleNames += role.getRoleName() + ", ";
		}
		// A non-empty id list means at least one role was seen, so roleNames ends with ", " and
		// cutting two characters is within range.
		if (!roleIds.isEmpty()) {
			roleIds = roleIds.substring(0, roleIds.length()-1);
			roleNames = roleNames.substring(0, roleNames.length()-2);
		}
		positionInfo.setM_sPositionRoleIds(roleIds);
		positionInfo.setM_sPositionRoleNames(roleNames);
		
		// userName stays null for a position without a user.
		if (position.getUser() != null) {
		    positionInfo.setUserName(position.getUser().getUserName());
		}

		return positionInfo;
	}
	
	public static List<PositionInfo> convertFromPositions(List<Position> allPositions, boolean translateName){
		ServiceFactory.getStructureService();

		List<PositionInfo> positionInfoList = new ArrayList<PositionInfo>();
		// One entry per position, in list order; a null list throws NullPointerException from the
		// for-each.
		for (Position position : allPositions) {
			positionInfoList.add(convertFromPosition(position, translateName));
		}
		return positionInfoList;
	}
	
	public String getM_sPositionId() {
		return m_sPositionId;
	}
	public void setM_sPositionId(String positionId) {
		m_sPositionId = positionId;
	}
	public String getM_sPositionName() {
		return m_sPositionName;
	}
	public void setM_sPositionName(String positionName) {
		m_sPositionName = positionName;
	}
	public String getM_sPositionSymbol() {
		return m_sPositionSymbol;
	}
	public void setM_sPositionSymbol(String positionSymbol) {
		m_sPositionSymbol = positionSymbol;
	}
	public String getM_sPositionHigherPositionId() {
		return m_sPositionHigherPositionId;
	}
	public void setM_sPositionHigherPositionId(String positionHigherPositionId) {
		m_sPositionHigherPositionId = positionHigherPositionId;
	}
	public String getM_sPositionHigherPositionName() {
		return m_sPositionHigherPositionName;
	}
	public void setM_sPositionHigherPositionName(
			String positionHigherPositionName) {
		m_sPositionHigherPositionName = positionHigherPositionName;
	}
	public String getM_sPositionOrganizationalUnitId() {
		return m_sPositionOrganizationalUnitId;
	}
	public void setM_sPositionOrganizationalUnitId(
			String positionOrganizationalUnitId) {
		m_sPositionOrganizationalUnitId = positionOrganizationalUnitId;
	}
	public String getM_sPositionOrganizationalUnitName() {
		return m_sPositionOrganizationalUnitName;
	}
	public void setM_sPositionOrganizationalUnitName(
			String positionOrganizationalUnitName) {
		m_sPositionOrganizationalUnitName = positionOrganizationalUnitName;
	}
	public String getM_sPositionRoleIds() {
		return m_sPositionRoleIds;
	}
	public void setM_sPositionRoleIds(String positionRoleIds) {
		m_sPositionRoleIds = positionRoleIds;
	}
	/**
	 * Returns the role names joined with ", ", the value stored by setM_sPositionRoleNames.
	 */
	public String getM_sPositionRoleViewNames() {
		return m_sPositionRoleNames;
	}
	public void setM_sPositionRoleNames(String viewNames) {
		m_sPositionRoleNames = viewNames;
	}
    /**
     * @return the userName
     */
    public String getUserName() {
        return userName;
    }
    /**
     * @param userName the userName to set
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }
    
    /**
     * Each instance creates its own I18Nxpdl when constructed.
     */
    private I18Nxpdl xpdl = new I18Nxpdl();

	/**
	 * @return the xpdl
	 */
	public I18Nxpdl getXpdl() {
		return xpdl;
	}

	/**
	 * @param xpdl the xpdl to set
	 */
	public void setXpdl(I18Nxpdl xpdl) {
		this.xpdl = xpdl;
	}
	
}
