/*
 * Wraps the controller's refresh so it can be handed to the view's postTask.
 */
package com.galrodor.map.geomap.gui.tooltip;

class RefreshTask implements Runnable {
	TooltipController controller = null;

	public RefreshTask(TooltipController controller) {
		this.controller = controller;
	}

	public void run() {
		controller.refresh();
	}
}
