package com.galrodor.map.geomap.gui.control2;

import com.galrodor.map.geomap.sdf.SdfInitializable;
import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.map.geomap.gui.MapComponent;
import com.galrodor.map.geomap.gui.MapNavigator;
import com.galrodor.map.geomap.gui.MouseEventHandler;
import com.galrodor.sdf.SdfNode;

/**
 * Generic class for all mouse modes. See {@link MouseModeController}
 * for a general overview.
 */

public abstract class MouseMode implements SdfInitializable, MouseEventHandler
{
	/**
	 * The mouse controller to which we are associated.
	 */
	private MouseModeController controller = null;
	
	/**
	 * Set to true when this mouse mode is active.
	 */
	private boolean active = false;

	/**
	 * Default constructor.
	 */
	public MouseMode()
	{
	}
	
	public void setController(MouseModeController mmc)
	{
		controller = mmc;
	}
	
	public void init(SdfNode node, ResourceSource rc)
	{
	}
	
	public MapNavigator getNavigator()
	{
		// getNavigator and getComponent require a controller, which is null before setController
		// and after release.
		return controller.getNavigator();
	}
	
	public MapComponent getComponent()
	{
		return controller.getComponent();
	}
	
	public double getMouseX()
	{
		return controller.mouseX;
	}
	
	public double getMouseY()
	{
		return controller.mouseY;
	}

	public boolean isAttached()
	{
		// A mode counts as attached only if it has a controller and that controller has a
		// component.
		return (controller != null) && (controller.getComponent() != null);
	}
	
	/**
	 * Test and return true if this mode is active.
	 */
	public boolean isActive()
	{
		return active;
	}
	
	/**
	 * Set or clear the active flag for this mode.
	 */
	public void setActive(boolean value)
	{
		// Subclasses call this first and then add or remove their overlay.
		active = value;
	}
	
	/**
	 * Release this mouse mode. This remove any reference pointer
	 * to other classes.
	 */
	public void release()
	{
		// The mode is deactivated before the controller is dropped, so subclass setActive can
		// still reach the component.
		setActive(false);
		setController(null);
	}
}
