package com.sylazo.mobile.android.qgroups.models;

/**
 * Answer of addComment and editComment. No code reads it, so it declares no fields.
 */
public class CommentModel
{
}
