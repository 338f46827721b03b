/*
 * A task that carries a block and a listener; when it runs, it hands itself to the loader's load
 * method.
 */
package com.galrodor.map.geomap.feature.loader;

import com.galrodor.map.geomap.util.task.Task;

class LoadTask extends Task {
	
	public WorkerThreadFeatureLoader loader = null;
	public FeatureLoadBlock block = null;
	public LoadEventListener listener = null;
	
	public LoadTask(WorkerThreadFeatureLoader loader) {
		this.loader = loader;
	}
	
	@Override
	public void execute() {
		this.loader.load(this);
	}
}
