/*
 * A Serializable comment that holds its text, its author and its creation and update times. The
 * time setters take seconds and store a Date, so the getters return Date objects rather than the
 * raw timestamps.
 */
package com.sylazo.mobile.android.qgroups.models;

import java.io.Serializable;
import java.util.Date;

/**
 * A comment on a note or event; times are set from Unix timestamps in seconds.
 */
public class Comment implements Serializable
{
	private int id;
	private String text;
	private User author;
	private Date createdAt;
	private Date updatedAt;

	/**
	 * Returns an empty string when there is no author, so callers never get null from here.
	 */
	public String getAuthorName()
	{
		return author == null ? "" : author.getDisplayName();
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public User getAuthor()
	{
		return author;
	}

	public void setAuthor(User author)
	{
		this.author = author;
	}

	public Date getCreatedAt()
	{
		return createdAt;
	}

	public void setCreatedAt(long timestampInSeconds)
	{
		// The multiplication is done in long, so large timestamps do not overflow; for example, 90
		// seconds gives 90000 ms.
		this.createdAt = new Date(timestampInSeconds * 1000);
	}

	public Date getUpdatedAt()
	{
		return updatedAt;
	}

	public void setUpdatedAt(long timestampInSeconds)
	{
		this.updatedAt = new Date(timestampInSeconds * 1000);
	}
}
