package com.sylazo.mobile.android.qgroups.utils;

import android.accounts.AuthenticatorDescription;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.sylazo.mobile.android.qgroups.models.User;

import java.util.ArrayList;

/**
 * Saves members into the phone's contacts, in one of the device's accounts.
 */
public class ContactUtils {

	/**
	 * A device account: its name, shown to pick one, and the type of its authenticator.
	 */
	public static class AccountData {
		private String mName;
		private String mType;

		/**
		 * Without a description, mType stays null, and the raw contact is inserted with a null
		 * account type.
		 */
		public AccountData(String name, AuthenticatorDescription description, Context context) {
			mName = name;
			if (description != null) {
				mType = description.type;
			}
		}

		public String getName() {
			return mName;
		}
	}

	/**
	 * The authenticator registered for the account type, or null when there is none.
	 */
	public static AuthenticatorDescription getAuthenticatorDescription(String type, AuthenticatorDescription[] dictionary) {
		// dictionary must not be null. A null type matches no entry, so the result is null.
		for (AuthenticatorDescription description : dictionary) {
			if (description.type.equals(type)) {
				return description;
			}
		}
		return null;
	}

	/**
	 * Inserts one raw contact with the member's name, mobile phone and email in a single batch.
	 * Runs the provider call on the calling thread; callers run it off the UI thread.
	 */
	public static void createContactEntry(User user, AccountData account, Context context)
			throws RemoteException, OperationApplicationException {
		// Operation order matters. The raw contact must stay at index 0, because every data row's
		// back reference points at that index for the new id.
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, account.mType)
				.withValue(RawContacts.ACCOUNT_NAME, account.mName)
				.build());
		// The data rows point back at the raw contact made by operation 0.
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
				.withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.GIVEN_NAME, user.getFirstName())
				.withValue(StructuredName.FAMILY_NAME, user.getLastName())
				.build());
		// Empty or null phone and email get no row, so no blank data rows are stored. The name row
		// is always added, even with null names.
		if (!TextUtils.isEmpty(user.getPhone())) {
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
					.withValue(Phone.NUMBER, user.getPhone())
					.withValue(Phone.TYPE, Phone.TYPE_MOBILE)
					.build());
		}
		if (!TextUtils.isEmpty(user.getEmail())) {
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
					.withValue(Email.ADDRESS, user.getEmail())
					.withValue(Email.TYPE, Email.TYPE_OTHER)
					.build());
		}
		// Runs the whole list in one provider call. Failures surface as the declared
		// RemoteException or OperationApplicationException, and the caller handles them.
		context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
	}
}
