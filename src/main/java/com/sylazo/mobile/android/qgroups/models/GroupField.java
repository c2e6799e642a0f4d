package com.sylazo.mobile.android.qgroups.models;

import com.fasterxml.jackson.annotation.JsonIgnore;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One custom field of a group: its definition and, per member, that member's value. The server
 * names the field (name); type is a Consts.GROUP_FIELD_TYPE string.
 */
public class GroupField implements Serializable, Cloneable
{
	private int id;
	private String name;
	private String type;
	private String label;
	private boolean isRequired;
	private int orderId;
	private String value;
	private String[] options;

	/**
	 * No-argument constructor, used when the field is read from JSON.
	 */
	public GroupField()
	{
	}

	public GroupField(String type, String label)
	{
		this.type = type;
		this.label = label;
		this.isRequired = true; // a question made in the app is asked of every member
	}

	public GroupField(String type, String label, String[] options)
	{
		this(type, label);
		this.options = options;
	}

	/**
	 * The copy gets its own options array.
	 */
	@Override
	public GroupField clone()
	{
		try
		{
			// super.clone copies the fields shallowly. Strings are immutable, so only the options
			// array needs its own copy.
			GroupField field = (GroupField) super.clone();
			if (options != null)
			{
				field.options = options.clone();
			}
			return field;
		}
		catch (CloneNotSupportedException e)
		{
			// This cannot happen, since the class implements Cloneable.
			throw new AssertionError(e);
		}
	}

	/**
	 * Body of groups/%d/addField: type, label, isRequired, orderId and, for checkboxes, options.
	 */
	@JsonIgnore
	public List<NameValuePair> getAddParamList()
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Add sends the type but no name, because the server names the field.
		params.add(new BasicNameValuePair("type", type));
		addDefinitionParams(params);
		return params;
	}

	/**
	 * Body of groups/%d/updateField: the field's name plus its definition.
	 */
	@JsonIgnore
	public List<NameValuePair> getUpdateParamList()
	{
		// Starts from the delete list, so "name" comes first. The type is not sent, so an update
		// cannot change it.
		List<NameValuePair> params = getDeleteParamList();
		addDefinitionParams(params);
		return params;
	}

	/**
	 * Body of groups/%d/deleteField: the field's name.
	 */
	@JsonIgnore
	public List<NameValuePair> getDeleteParamList()
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("name", name));
		return params;
	}

	/**
	 * Options go as one value joined with ";", as checkbox values are.
	 */
	private void addDefinitionParams(List<NameValuePair> params)
	{
		params.add(new BasicNameValuePair("label", label));
		// The boolean goes as "true" or "false", and orderId as decimal text.
		params.add(new BasicNameValuePair("isRequired", String.valueOf(isRequired)));
		params.add(new BasicNameValuePair("orderId", String.valueOf(orderId)));
		if (options != null)
		{
			// For example, {"Red", "Blue"} gives "Red;Blue". An empty array still sends options,
			// as an empty string.
			StringBuilder joined = new StringBuilder();
			for (String option : options)
			{
				if (joined.length() > 0)
				{
					joined.append(";");
				}
				joined.append(option);
			}
			params.add(new BasicNameValuePair("options", joined.toString()));
		}
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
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

	public String getLabel()
	{
		return label;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public boolean getIsRequired()
	{
		return isRequired;
	}

	public void setIsRequired(boolean isRequired)
	{
		this.isRequired = isRequired;
	}

	public int getOrderId()
	{
		return orderId;
	}

	public void setOrderId(int orderId)
	{
		this.orderId = orderId;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public String[] getOptions()
	{
		return options;
	}

	public void setOptions(String[] options)
	{
		this.options = options;
	}
}
