package com.galrodor.map.geomap.gui.control2;

import com.galrodor.debug.Log2;
import com.galrodor.map.geomap.sdf.SdfProperties;
import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.map.geomap.gui.Interaction;
import com.galrodor.map.geomap.gui.MapComponent;
import com.galrodor.map.geomap.gui.MapMouseEvent;
import com.galrodor.map.geomap.gui.MapNavigator;
import com.galrodor.map.geomap.gui.MouseEventHandler;
import com.galrodor.map.geomap.gui.Overlay;
import com.galrodor.sdf.SdfNode;
import com.galrodor.sdf.SdfNodeBase;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A generic class to handled mouse interaction modes. Each mode
 * represent a mode of functioning of the map application. Depending
 * on the current interaction mode, when the mouse is clicked, drag
 * or moved, some specific action will be taken by the mode. In addition,
 * each mode can provide some additional features by adding an overlay
 * (like a drag rectangle or some label).
 * 
 * The system is quite generic so it is possible to add other interaction
 * modes. All there is to do is to define our new mouse mode and register
 * it with the controller.
 * 
 * See the {@link #addMouseMode(String, MouseMode)} and {@link #setActiveMode(MouseMode)} methods.
 *  
 * <table border="1">
 *	<caption>Configuration options</caption>
 *	<tr>
 *		<td><span class="tparam">class</span></td>
 *		<td><code>com.galrodor.map.geomap.gui.control2.MouseModeController</code></td>
 *	</tr>
 * </table>
 * 
 * <table border="1">
 * <caption>Parameters for nodes of class <span class="tparam">com.galrodor.map.geomap.gui.control2.MouseModeController</span></caption>
 *	<tr>
 *		<td><span class="metro">keyMappings: Vector</span></td>
 *		<td><span class="ro">getVector("keyMappings", null)</span></td>
 *		<td> The key mappings, each node with a <b>keyCode</b> and optional <b>onPress</b> and <b>onRelease</b> commands. </td>
 *	</tr>
 *	<tr>
 *		<td><span class="metro">mouseModes: node</span></td>
 *		<td><span class="ro">createInstance(node, rc, MouseMode.class) for each sub node</span></td>
 *		<td> Sub nodes are used to define the various interaction modes. The mode called <i>default</i> is the default mouse mode of interaction with the map. See {@link MouseMode} for more precision on the interaction modes. </td>
 *	</tr>
 * </table>
 */

public class MouseModeController extends Interaction implements Overlay, MouseEventHandler
{
	/** The horizontal position of the mouse cursor. */
	protected double mouseX;
	
	/** The vertical position of the mouse cursor. */
	protected double mouseY;
	
	/**
	 * The mouse modes by name.
	 */
	Hashtable modes;

	/** The default mouse mode. */
	MouseMode defaultMode;

	/** The currently active mouse mode. */
	MouseMode activeMode;
	
	/**
	 * Hashtable (keyCode => KeyMapping) of interaction keys mappings specific to
	 * this set of mouse modes.
	 */
	Hashtable keyMappings;
	
	/**
	 * Default constructor.
	 */
	public MouseModeController()
	{
		mouseX = mouseY = 0;
		modes = new Hashtable();
		defaultMode = null;
		activeMode = null;
		keyMappings = new Hashtable();
	}

	/**
	 * Initialize this mouse mode controller from the given SDF tree node.
	 * 
	 * @param node the SDF node to initialize this controller with.
	 * @param rc the resource manager which may help decode string resource values. 
	 */
	public void init(SdfNode node, ResourceSource rc)
	{
		// Earlier mappings and modes are cleared, so calling init again replaces the configuration
		// instead of merging.
		boolean wasActive = activeMode != null && activeMode.isActive();
		setActiveMode(null);
		keyMappings.clear();
		modes.clear();
		defaultMode = null;
		
		// Load any interaction keyboard mapping.
		Vector keyMapsNode = node.getVector("keyMappings", (Vector)null);
		if(keyMapsNode != null)
		{
			for(Enumeration e = keyMapsNode.elements() ; e.hasMoreElements() ; )
			{
				SdfNode keyMapNode = (SdfNode) e.nextElement();

				// keyCode is read without a default. onPress and onRelease may be null.
				int keyCode = keyMapNode.getInt("keyCode");
				String press = keyMapNode.getString("onPress", (String)null);
				String release = keyMapNode.getString("onRelease", (String)null);
				addKeyMapping(keyCode, press, release);
			}
		}
		
		// Instanciate mouse modes and add them to us.
		SdfNode modeNode = node.getNode("mouseModes", (SdfNodeBase) null);
		
		if(modeNode != null)
		{
			for(Enumeration e = modeNode.getKeys() ; e.hasMoreElements() ; )
			{
				String name = (String) e.nextElement();
				SdfNode mode = modeNode.getNode(name);
				
				// A mode that fails to be created is logged and skipped while the others still
				// load. Only a successfully created mode named "default" becomes defaultMode.
				try
				{
					MouseMode mm = (MouseMode) SdfProperties.createInstance(mode, rc, MouseMode.class);
				
					addMouseMode(name, mm);
					
					if(name.equals("default"))
						defaultMode = mm;
				}
				catch(Exception ex)
				{
					Log2.warning("cannot initialize mouse mode '" + name + "'");
					ex.printStackTrace();
				}
			}
		}
		
		if(wasActive)
			setActiveMode(defaultMode);
	}

	public void attach(MapComponent alm)
	{
		super.attach(alm);
		// Requires a mode named "default", or a mode set before attach, because activeMode must be
		// non-null here.
		if(activeMode == null)
			activeMode = defaultMode;
		activeMode.setActive(true);
	}
	
	public void setMoveWhenDragged(boolean value)
	{
		// This applies to every registered NavigationMode, active or not, and each one drops its
		// own gesture in progress.
		for(Enumeration e = modes.elements() ; e.hasMoreElements() ; )
		{
			Object obj = e.nextElement();
			if(obj instanceof NavigationMode)
			{
				NavigationMode nm = (NavigationMode) obj;
				nm.setMoveWhenDragged(value);
			}
		}
	}

	public void detach()
	{
		// activeMode is kept, so a later attach reactivates the same mode.
		if(activeMode != null)
			activeMode.setActive(false);
	}
	
	public MapComponent getComponent()
	{
		return target;
	}
	
	public MapNavigator getNavigator()
	{
		return target.getNavigator();
	}

	/**
	 * Add a mouse mode to this map component. The new mode will
	 * be attached to us. However, it will not be activated
	 * automatically. You need to call setActiveMode() to do that.
	 * 
	 * Calling this method on a mode that is already defined
	 * will replace it. The mouse mode must be correctly initialized
	 * prior to this call.
	 * 
	 * @param name the short-name of the mode.
	 * @param mode the mode to insert.
	 */
	public void addMouseMode(String name, MouseMode mode)
	{
		// A mode already registered under the same name is dropped without release().
		mode.setController(this);
		modes.put(name, mode);
	}
	
	/**
	 * Add a new keyboard mapping for a specific key. If the given
	 * key is already mapped to something for this interaction,
	 * then the previous value is replaced.
	 * 
	 * @param keyCode the code of the key to map.
	 * 
	 * @param press the command to issue when the key is pressed.
	 * 			If <i>null</i>, no command is associated with the
	 * 			key when it is pressed.
	 * 
	 * @param release the command to issue when the key is released.
	 * 			If <i>null</i>, no command is associated with the
	 * 			key when it is released.
	 */
	public void addKeyMapping(int keyCode, String press, String release)
	{
		// A replaced mapping is dropped without release().
		keyMappings.put(new Integer(keyCode), new KeyMapping(this, keyCode, press, release));
	}
	
	/**
	 * Set a new mouse mode active.
	 * 
	 * The currently active mode is deactivated, and the new mode
	 * is activated. 
	 * 
	 * @param mode the new mouse mode to activate, or null to deactivate the current one.
	 */
	public void setActiveMode(MouseMode mode)
	{
		// The old mode is deactivated first, so it removes its overlay before the new mode adds
		// its own.
		if(activeMode != null)
			activeMode.setActive(false);
		activeMode = mode;
		if(activeMode != null)
			activeMode.setActive(true);
	}
	
	public boolean handleEvent(MapMouseEvent event)
	{
		// Only move events update the cached position that getMouseX and getMouseY return.
		if(event.type == 0)
		{
			mouseX = event.x;
			mouseY = event.y;
		}
	
		// Propagate to all active mouse modes, this
		// way each of them can set the pop-up or
		// overlay information.
		for(Enumeration e = modes.elements() ; e.hasMoreElements() ; )
		{
			MouseMode p = (MouseMode) e.nextElement();
			if(p.isActive())
				p.handleEvent(event);
		}
				
		return false;
	}
	
	public void reset()
	{
		// Deactivating first lets the active mode remove its overlay while the modes still have a
		// controller.
		setActiveMode(null);
		
		// Release all mouse modes.
		for(Enumeration e = modes.elements() ; e.hasMoreElements() ; )
			((MouseMode) e.nextElement()).release();
		
		defaultMode = null;

		if(keyMappings != null)
		{
			for(Enumeration e = keyMappings.elements() ; e.hasMoreElements() ; )
				((KeyMapping) e.nextElement()).release();
			
			// The table is null after reset.
			keyMappings = null;
		}
		super.reset();
	}
}
