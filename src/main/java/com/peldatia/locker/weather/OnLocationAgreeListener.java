package com.peldatia.locker.weather;

/**
 * The user's answer in LocationAgreeDialog.
 */
public interface OnLocationAgreeListener {
	/**
	 * Called after allow_location is stored as 1.
	 */
	public void onAgree();

	/**
	 * Called after allow_location is stored as 0.
	 */
	public void onDisagree();
}
