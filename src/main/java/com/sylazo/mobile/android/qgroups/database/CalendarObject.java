package com.sylazo.mobile.android.qgroups.database;

/**
 * One calendar of the device, offered in the "select calendar" dialog.
 */
public class CalendarObject {

	private long id;
	private String name;
	private String accountName;

	/**
	 * The values are held as given. Nothing here checks or changes them.
	 */
	public CalendarObject(long id, String name, String accountName) {
		this.id = id;
		this.name = name;
		this.accountName = accountName;
	}

	public long getId() { return id; }

	public String getName() { return name; }
}
