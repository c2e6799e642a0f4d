/*
 * Shared fields, ordering and share texts for news items. compareTo orders by createdAt with the
 * newest first. getSMSBody builds a text from name, an Event's start date and the description, and
 * getMailBody adds the author's name after a blank line. The two timestamp setters take seconds
 * and store a Date in milliseconds.
 */
package com.sylazo.mobile.android.qgroups.models;

import com.sylazo.mobile.android.qgroups.utils.Consts;

import java.io.Serializable;
import java.util.Date;

/**
 * Common part of notes and events. Times are stored as Date but set from Unix timestamps in
 * seconds, as in Event.
 */
public abstract class News implements Serializable, Comparable<News>
{
	protected int id;
	protected Date createdAt;
	protected Date updatedAt;
	protected User author;
	protected String name;
	protected String description;
	protected String photo;
	private String video;
	private String videoThumbnail;
	protected Comment[] comments;
	protected int status;

	/**
	 * Newest first, by creation time.
	 */
	@Override
	public int compareTo(News another)
	{
		// The arguments are swapped so that a later createdAt sorts first; a null createdAt on
		// either side throws NullPointerException.
		return another.createdAt.compareTo(createdAt);
	}

	/**
	 * The author's display name, or "" when the author is unknown.
	 */
	public String getAuthorName()
	{
		return author == null ? "" : author.getDisplayName();
	}

	public boolean isAuthor(User user)
	{
		// Only ids are compared, so two distinct objects for the same member match; false when
		// either side is null.
		return author != null && user != null && author.getId() == user.getId();
	}

	/**
	 * Name, the start date for events, then the description.
	 */
	public String getSMSBody()
	{
		// Throws NullPointerException when name is null.
		StringBuilder body = new StringBuilder(name);
		if (this instanceof Event && ((Event) this).getDate() != null)
		{
			body.append("\n").append(Consts.SMS_DATE_FORMAT.format(((Event) this).getDate()));
		}
		// An empty description adds nothing, so the text never ends in a bare newline.
		if (description != null && description.length() > 0)
		{
			body.append("\n").append(description);
		}
		return body.toString();
	}

	/**
	 * The SMS text followed by the author's name.
	 */
	public String getMailBody()
	{
		// Example: name "Picnic", description "Bring food" and author "Ann" on a note give
		// "Picnic\nBring food\n\nAnn".
		return getSMSBody() + "\n\n" + getAuthorName();
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public Date getCreatedAt()
	{
		return createdAt;
	}

	public void setCreatedAt(long timestampInSeconds)
	{
		// The long times int multiply is done in long, so large second values do not overflow;
		// 1500000000 becomes 1500000000000 ms.
		this.createdAt = new Date(timestampInSeconds * 1000);
	}

	public Date getUpdatedAt()
	{
		return updatedAt;
	}

	public void setUpdatedAt(long timestampInSeconds)
	{
		// Same seconds-to-milliseconds conversion as setCreatedAt.
		this.updatedAt = new Date(timestampInSeconds * 1000);
	}

	public User getAuthor()
	{
		return author;
	}

	public void setAuthor(User author)
	{
		this.author = author;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getPhoto()
	{
		return photo;
	}

	public void setPhoto(String photo)
	{
		this.photo = photo;
	}

	public String getVideo()
	{
		return video;
	}

	public void setVideo(String video)
	{
		this.video = video;
	}

	public String getVideoThumbnail()
	{
		return videoThumbnail;
	}

	public void setVideoThumbnail(String videoThumbnail)
	{
		this.videoThumbnail = videoThumbnail;
	}

	public Comment[] getComments()
	{
		return comments;
	}

	public void setComments(Comment[] comments)
	{
		this.comments = comments;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}
}
