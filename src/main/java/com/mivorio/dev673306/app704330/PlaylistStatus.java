package com.mivorio.dev673306.app704330;

/**
 * Status of a playlist manager's last load, expand or save.
 */
enum PlaylistStatus {
	/**
	 * LOADING, EXPANDING and SAVING mean work in progress; the other values are results.
	 */
	UNKNOWN,
	LOADING,
	EXPANDING,
	SAVING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVED,
	ERROR_SAVING
}
