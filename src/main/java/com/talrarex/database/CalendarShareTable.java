package com.talrarex.database;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * <p>Tabela przechowująca udostępnianie kalendarzy użytkownika</p>
 */
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Getter
@Setter
public class CalendarShareTable {

	/** Identyfikator rekordu w bazie */
	private Long id;
	/** Identyfikator użytkownika właściciela kalendarza */
	private String ownerId;
	/** Identyfikator grupy bądź użytkownika, dla którego udostępniony jest kalendarz */
	private String shareUserId;
	/** Określa czy udostępnienie nastąpiło dla całej grupy ("true") czy też dla pojedyńczego użytkownika ("false") */
	private String isGroup;
	
	/** Konstruktor */
	public CalendarShareTable( String ownerId, String shareUserId, String isGroup)
	{
		// The id is left null by this constructor; only the all-arguments constructor or setId
		// fills it.
		this.ownerId = ownerId;
		this.shareUserId = shareUserId;
		this.isGroup = isGroup;
	}

	/**
	 * Zwraca HTMLow reprezentację pola is_group
	 */
	public String getIsGroupView()
	{
		// Only the exact lowercase string "true" shows the check icon; null, "TRUE" or any other
		// value shows the cross icon.
		if(isGroup!=null && isGroup.compareTo("true")==0)
			return "<div id=\"img\" class=\"dvnt-icon-check-symbol dvnt-green-icon dvnt-icon-h6\"></div>";
		else
			return "<div id=\"img\" class=\"dvnt-icon-x-symbol dvnt-red-icon dvnt-icon-h6\"></div>";
	}
}
