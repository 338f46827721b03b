package com.galrodor.map.geomap.feature.loader;

import com.galrodor.debug.Profiler;
import com.galrodor.map.geomap.util.task.TaskEvent;
import com.galrodor.map.geomap.util.task.TaskListener;
import com.galrodor.map.geomap.util.task.TaskRunner;
import com.galrodor.map.geomap.util.task.Task;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class implements asynchronous features loading in a background thread.
 *
 */
public abstract class WorkerThreadFeatureLoader extends FeatureLoader implements TaskListener
{
	/**
	 * Maps each block to its task so abortRequests can find it; requesting the same block again
	 * replaces the earlier entry, and entries are removed when a task ends.
	 */
	protected Hashtable pendingTasks = new Hashtable ();
	protected LoadTask currentTask = null;

	protected boolean disposed = false;

	protected Object loadLock = new Object ();
	protected Object requestLock = new Object ();
	
	protected boolean initialized = false;

	/** Default constructor. 
	  */
	public WorkerThreadFeatureLoader ()
	{
	}
	
	/** Constructor. 
	  * @param name the name of this loader.
	  */
	public WorkerThreadFeatureLoader (String name)
	{
		super (name);
	}

	public TaskRunner getWorkerThread ()
	{
		return database.getLoaderThread ();
	}

	public void fireLoadingStep ()
	{
		notifyListeners (new FeatureLoaderEvent (this, 4));

		if (currentTask != null && currentTask.listener != null)
			currentTask.listener.onLoadEvent (new BlockLoadResult (currentTask.block, 2));
	}
	
	protected void initialize ()
	{
	}
	
	public boolean isAbortRequest ()
	{
		if (currentTask == null)
			return false;

		return currentTask.cancelled;
	}
	
	public void load (FeatureLoadBlock block)
	{
		// Filtering runs outside loadLock. A block filtered away entirely still goes through
		// cacheBlock and onLoadFinished so its cells are marked.
		FeatureLoadBlock filtered = filterBlock (block);
		if (filtered == null)
		{
			cacheBlock (block);
			onLoadFinished ();
			return;
		}
		
		synchronized (loadLock)
		{
			try
			{
				// initialize runs once, under loadLock, on the first block that survives
				// filtering; listeners get event 2 whether it succeeded or threw, and a failure is
				// not retried.
				if (!initialized)
				{
					initialize ();
					initialized = true;
					
					notifyListeners (new FeatureLoaderEvent (this, 2));
				}
			}
			catch (Exception e)
			{
				// mark as initialized even if initialization failed
				initialized = true;

				notifyListeners (new FeatureLoaderEvent (this, 2));
				throw e;
			}
			
			long t1 = 0;
			int initial_size = 0;
			if (Profiler.enabled)
			{
				t1 = System.currentTimeMillis ();
				initial_size = getSize ();
			}

			// Listeners hear start (3) and done (5) of every block load, also when it throws.
			notifyListeners (new FeatureLoaderEvent (this, 3));
			try
			{
				loadBlock (filtered);
			}
			finally
			{
				notifyListeners (new FeatureLoaderEvent (this, 5));
			}
			
			// An aborted load leaves the cache unmarked, so the same cells are not treated as
			// cached.
			if (!isAbortRequest ())
				cacheBlock (block);
			
			if (Profiler.enabled)
			{
				long time_ms = System.currentTimeMillis () - t1;

				int delta_size = getSize () - initial_size;

				// end timing
				Profiler.output ("loading", time_ms, name + ", " + delta_size + " new features, " +
					"heap size " + (Runtime.getRuntime ().totalMemory () / 1024) + "kB");
			}
		}
	}

	protected void onLoadFinished ()
	{
	}
	
	public void load (LoadTask task)
	{
		synchronized (loadLock)
		{
			// Java monitors are reentrant, so the nested load(block) takes loadLock again without
			// blocking; currentTask is cleared on success and on exception.
			currentTask = task;
			try
			{
				// A task cancelled while it waited for loadLock loads nothing.
				if (!task.cancelled)
					load (task.block);
			}
			catch (Exception e)
			{
				currentTask = null;
				throw e;
			}

			currentTask = null;
		}
	}
	
	abstract protected void loadBlock (FeatureLoadBlock block);
	
	/**
	 * Synchronized on this, not on loadLock, so new requests can be queued while a block is
	 * loading; after dispose requests are ignored.
	 */
	public synchronized void requestLoading (FeatureLoadBlock block, LoadEventListener listener)
	{
		if (disposed)
			return;

		LoadTask task = new LoadTask (this);
		task.block = block;
		task.listener = listener;
		pendingTasks.put (block, task);
		
		this.database.getLoaderThread ().submit (task, this);
	}
	
	public synchronized void abortRequests (FeatureLoadBlock block)
	{
		Task task = (Task) pendingTasks.get (block);
		
		if (task != null)
			database.getLoaderThread ().cancel (task);
	}
	
	public synchronized void abortAllRequests ()
	{
		Enumeration enumeration = pendingTasks.elements ();
		while (enumeration.hasMoreElements ())
		{
			LoadTask task = (LoadTask) enumeration.nextElement ();
			
			// A loader already taken out of its database only flags the task; the worker skips it.
			if (database == null)
				task.cancelled = true;
			else
				database.getLoaderThread ().cancel (task);
		}
	}
	
	public void dispose ()
	{
		disposed = true;
		
		abortAllRequests ();
		
		// A block being loaded is finished before the loader is taken apart.
		synchronized (loadLock)
		{
			super.dispose ();
		}
	}
	
	
	// ********************************************************************************************
	// BEGIN: implement interface TaskListener.
	// ********************************************************************************************

	public void handleTaskEvent (TaskEvent e)
	{
		// Task event START becomes result 1, FINISHED becomes 3, CANCELLED becomes 4, and EXCEPTION
		// carries the exception; the pending entry goes even when no listener is set.
		LoadTask task = (LoadTask) e.task;

		// FINISHED, CANCELLED and EXCEPTION end the task
		if (e.type == TaskEvent.FINISHED || e.type == TaskEvent.CANCELLED || e.type == TaskEvent.EXCEPTION)
		{
			synchronized (pendingTasks)
			{
				if (pendingTasks.get (task.block) == task)
					pendingTasks.remove (task.block);
			}
		}

		if (task.listener == null)
			return;
		
		if (e.type == TaskEvent.START)
		{
			task.listener.onLoadEvent (new BlockLoadResult (task.block, 1));
		}
		else if (e.type == TaskEvent.FINISHED)
		{
			task.listener.onLoadEvent (new BlockLoadResult (task.block, 3));
		}
		else if (e.type == TaskEvent.CANCELLED)
		{
			task.listener.onLoadEvent (new BlockLoadResult (task.block, 4));
		}
		else if (e.type == TaskEvent.EXCEPTION)
		{
			task.listener.onLoadEvent (new BlockLoadResult (task.block, e.exception));
		}
	}
	
	protected double getProgress ()
	{
		return 0.0;
	}
	
	protected String getStatusText ()
	{
		return "Loading";
	}
	
	public void getLoadStatus (LoadStatus status)
	{
		status.progress = getProgress ();
		status.message = getStatusText ();
		// Reports state 1 only while load(LoadTask) is running a task.
		if (currentTask == null)
			status.state = 0;
		else
			status.state = 1;
	}
}
