/*
 * Empty class with no fields or methods.
 */
package com.sylazo.mobile.android.qgroups.models;

public class ChangePassword
{
}
