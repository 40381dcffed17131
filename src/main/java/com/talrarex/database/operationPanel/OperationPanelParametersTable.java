/*
 * Holds one parameter row of an operation panel: a name, a type, a params string, a count flag and
 * a position, plus a reference to the panel that owns it. Lombok adds a no-argument constructor,
 * an all-fields constructor and a builder next to the hand-written six-argument constructor.
 */
package com.talrarex.database.operationPanel;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Builder
@AllArgsConstructor
@NoArgsConstructor
public class OperationPanelParametersTable {
	/**
	 * Stays null until Hibernate assigns it on save. The six-argument constructor never sets it.
	 */
	private Long id;
	private String name;
	private String type;
	private String params;
	private Boolean is_count;
	/**
	 * Sort key for the per-panel query, which orders rows by this field in ascending order.
	 */
	private Long position;
	private OperationPanelTable operation_panel;

    public OperationPanelParametersTable(
		OperationPanelTable operation_panel,
		String name,
		String type,
		String params,
		Boolean is_count,
		Long position) {
		this.name = name;
		this.type = type;
		this.params = params;
		this.is_count = is_count;
		this.operation_panel = operation_panel;
		this.position = position;
     }

	public Long getId()
	{
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getParams()
	{
		return params;
	}

	public void setParams(String params)
	{
		this.params = params;
	}

	public Boolean getIs_count()
	{
		return is_count;
	}

	public void setIs_count(Boolean is_count)
	{
		this.is_count = is_count;
	}

	public OperationPanelTable getOperation_panel()
	{
		return operation_panel;
	}

	public void setOperation_panel(OperationPanelTable operation_panel)
	{
		this.operation_panel = operation_panel;
	}

	public Long getPosition()
	{
		return position;
	}

	public void setPosition(Long position)
	{
		this.position = position;
	}
}
