/*
 * A News item that also carries two strings, document and documentName, with plain getters and
 * setters.
 */
package com.sylazo.mobile.android.qgroups.models;

import java.io.Serializable;
import java.util.Arrays;

public class Note extends News implements Serializable
{
	private String document;
	private String documentName;
	
	/**
	 * Lists the inherited fields and status but leaves out document and documentName.
	 */
	@Override
	public String toString()
	{
		return "Note [id=" + id + ", createdAt=" + createdAt + ", udpatedAt=" + updatedAt + ", author=" + author + ", name=" + name + ", description=" + description + ", photo=" + photo + ", comments=" + Arrays.toString(comments) + ", status=" + status + "]";
	}


	public String getDocument()
	{
		return document;
	}

	public String getDocumentName()
	{
		return documentName;
	}

	public void setDocument(String document)
	{
		this.document = document;
	}

	public void setDocumentName(String documentName)
	{
		this.documentName = documentName;
	}
}
