package com.sylazo.mobile.android.qgroups.utils;

/**
 * One push message for one group. The type comes from the message's prefix and stays null when
 * no prefix matches.
 */
public class QGroupNotificationObject {

	public enum Type {
		New_Member, New_Note, Note, New_Event, Event
	}

	/**
	 * groupId is 0 until set. rawMessage holds the message as received.
	 */
	private int groupId;
	private String rawMessage;
	private Type type;

	public int getGroupId() { return groupId; }

	public void setGroupId(int groupId) { this.groupId = groupId; }

	public String getRawMessage() { return rawMessage; }

	public void setRawMessage(String rawMessage) { this.rawMessage = rawMessage; }

	public void setType(Type type) { this.type = type; }
}
