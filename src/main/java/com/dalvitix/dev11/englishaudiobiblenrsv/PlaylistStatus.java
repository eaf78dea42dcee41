/*
 * Constant names are what gets stored, so renaming or removing one makes valueOf throw when an
 * older saved status is read back.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Status of a playlist manager's last job (load, expand or save); persisted with name() / valueOf().
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
