package com.sylazo.mobile.android.qgroups.models;

import java.io.Serializable;

/**
 * Element of Event.joinMembers. No code reads its members, so it declares none.
 */
public class JoinMember implements Serializable
{
}
