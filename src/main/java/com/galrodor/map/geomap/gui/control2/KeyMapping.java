package com.galrodor.map.geomap.gui.control2;

/**
 * Specify a key mapping for the mouse mode controller, with the
 * commands associated to the key press and release.
 */

class KeyMapping
{
	/**
	 * This repeats the key under which the controller stores this mapping.
	 */
	int keyCode;
	
	/** Command to send on key press. */
	String onPress = null;

	/** Command to send on key release. */
	String onRelease = null;
	
	MouseModeController controller;
	
	public KeyMapping(MouseModeController controller, int key, String press, String release)
	{
		this.controller = controller;
		keyCode = key;
		onPress = press;
		onRelease = release;
	}

	public void release()
	{
		// Drops the back reference to the controller.
		controller = null;
	}
}
