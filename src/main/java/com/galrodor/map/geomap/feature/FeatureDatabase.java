/*
 * Holds named feature collections and feature loaders, configures the loaders from an SDF node,
 * and turns loader events into database events for its registered listeners. init builds loaders
 * from "featureSources", reusing any earlier loader whose node text is unchanged and disposing the
 * rest. activeLoaders keeps them in "sourceOrder" order. requestLoading2 fans a block out to every
 * active loader and tracks it in a PendingRequest, and onLoadEvent tells the caller once the last
 * loader has finished. Queries such as getFeatures, getFeatureCount and getBoundingBox2 walk the
 * collections.
 */
package com.galrodor.map.geomap.feature;

import com.galrodor.debug.Log2;
import com.galrodor.map.geomap.util.ArrayElementSource;
import com.galrodor.map.geomap.util.ElementSource;
import com.galrodor.map.geomap.util.task.SynchronizedCounter;
import com.galrodor.map.geomap.util.task.TaskRunner;
import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.map.geomap.util.list.ObjectList;
import com.galrodor.map.geomap.sdf.SdfInitializable;
import com.galrodor.map.geomap.sdf.SdfProperties;
import com.galrodor.map.geomap.feature.a.RouteMarker;
import com.galrodor.map.geomap.feature.b.FeatureDefinitionSet;
import com.galrodor.map.geomap.feature.loader.BlockLoadResult;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.FeatureLoader;
import com.galrodor.map.geomap.feature.loader.FeatureLoaderEvent;
import com.galrodor.map.geomap.feature.loader.FeatureLoaderListener;
import com.galrodor.map.geomap.feature.loader.LoadEventListener;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.gui.PluginRegistry;
import com.galrodor.sdf.SdfNode;
import com.galrodor.sdf.SdfNodeBase;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class FeatureDatabase implements SdfInitializable, FeatureLoaderListener, LoadEventListener
{
	Hashtable loaders = new Hashtable();
	/**
	 * Keyed by the text of each source's SDF node, so a later init with an identical source entry
	 * gets back the same loader object.
	 */
	Hashtable pendingLoaders = new Hashtable();
	/**
	 * Loader names whose order insertLoaderOrdered imposes on activeLoaders.
	 */
	Vector sourceOrder = null;

	Vector activeLoaders = new Vector();
	RouteMarker currentLoader = null;

	Hashtable collections = new Hashtable();

	Vector listeners = new Vector();
	/**
	 * Counts loaders currently loading. The step from 0 to 1 fires event 2, and the return to 0
	 * fires event 3.
	 */
	SynchronizedCounter loadingCounter = new SynchronizedCounter();
	/**
	 * Maps each requested block to its PendingRequest until every active loader has reported an
	 * end result.
	 */
	Hashtable pendingRequests = new Hashtable();
	TaskRunner loaderThread = null;

	boolean busy = false;

	FeatureCollection currentCollection = null;

	FeatureDefinitionSet typeModel = null;

	boolean skipAddedFeatures = false;

	public void init(SdfNode node, ResourceSource resource_source)
	{
		SdfNode typeMNode = node.getNode("typeModel", (SdfNodeBase)null);
		if(typeMNode == null)
			typeModel = null;
		else
		{
			typeModel = new FeatureDefinitionSet();
			typeModel.init(typeMNode, resource_source);
		}
		
		sourceOrder = node.getVector("sourceOrder", null);

		SdfNode fSNode = node.getNode("featureSources", (SdfNodeBase)null);
		// Without a featureSources node the existing loaders stay, though typeModel and
		// sourceOrder were already replaced above.
		if(fSNode == null) return;

		loaders.clear();
		collections.clear();
		activeLoaders.removeAllElements();

		// The previous map becomes a pool of reusable loaders. Whatever is still in it after the
		// loop was claimed by no source and is disposed.
		Hashtable oldLoaders = pendingLoaders;
		pendingLoaders = new Hashtable();

		Enumeration en = fSNode.getKeys();		
		while(en.hasMoreElements())
		{
			String key = (String)en.nextElement();
			SdfNode sNode = fSNode.getNode(key);
			// The node's text form serves as the identity of a source configuration.
			String pKey = sNode.toString();
			try
			{
				FeatureLoader collection = (FeatureLoader)oldLoaders.get(pKey);
				if(collection == null)
				{
					collection = (FeatureLoader)SdfProperties.createInstanceWithResolver(sNode, resource_source, FeatureLoader.class, PluginRegistry.featureLoaders);							
					// A new loader is named after its source key, which addLoader then uses as its
					// unique name.
					collection.setName(key);
				}
				else
					oldLoaders.remove(pKey);
				addLoader(collection);
				pendingLoaders.put(pKey, collection);
			}
			catch(Exception e)
			{
				// A source that fails is logged and skipped, and the remaining sources still load.
				Log2.warning("could not create feature collection " + key + " (" + e + ")");
				e.printStackTrace();
			}
		}

		en = oldLoaders.elements();
		while(en.hasMoreElements())
			((FeatureLoader)en.nextElement()).dispose();
	}
	public TaskRunner getLoaderThread()
	{
		// Created on first use, then shared by later callers.
		if(loaderThread == null)
			loaderThread = new TaskRunner("FeatureLoaderThread");
		return loaderThread;
	}
	public void onFeatureLoaderEvent(FeatureLoaderEvent event)
	{
		// Loader event 2 becomes database event 4 with the loader, and loader events 4 and 6
		// become event 1. Event 3 increments loadingCounter, and event 5 decrements it. For
		// example, two loaders sending 3 then 3 fire event 2 once. Their two 5 events fire event 1
		// twice and then event 3 when the count reaches 0.
		if(event.type == 2)
			fireEvent(new FeatureDatabaseEvent(this, 4, event.loader));
		else if(event.type == 4)
		{
			fireEvent(new FeatureDatabaseEvent(this, 1));
		}
		else if(event.type == 3)
		{
			if(loadingCounter.increment() == 1)	fireEvent(new FeatureDatabaseEvent(this, 2));
		}
		else if(event.type == 5)
		{
			// A done event arriving while the count is 0 is only logged, so the counter never goes
			// below zero.
			if(loadingCounter.getCount() == 0)
				Log2.warning("Ignoring unexpected loading done event of loader " + event.loader);
			else
			{
				fireEvent(new FeatureDatabaseEvent(this, 1));
				if(loadingCounter.decrement() == 0)
					fireEvent(new FeatureDatabaseEvent(this, 3));
			}
		}
		else if(event.type == 6)
		{
			fireEvent(new FeatureDatabaseEvent(this, 1));
		}
	}
	public void onLoadEvent(BlockLoadResult result)
	{
		// Code 2 from a loader is passed on to the request's listener each time. Codes 3, 4 and 5
		// each count one loader as finished, and 5 also prints its error. With three active
		// loaders, the listener receives a single code 3 after the third end result, and the
		// request is then dropped. Other codes are ignored.
		PendingRequest pr = (PendingRequest)pendingRequests.get(result.block);
		if(pr == null)
		{
			Log2.warning("WARNING : received request event for unknown request");
			return;
		}
		
		if(result.errorCode == 2 && pr.listener != null)
			pr.listener.onLoadEvent(new BlockLoadResult(result.block, 2));
		else if(result.errorCode == 3 || result.errorCode == 4 || result.errorCode == 5)
		{
			if(result.errorCode == 5)
			{
				Log2.info("Error when handling request:");
				result.error.printStackTrace();
			}
			if(pr.counter.decrement() == 0)
			{
				pendingRequests.remove(result.block);
				if(pr.listener != null) pr.listener.onLoadEvent(new BlockLoadResult(result.block, 3));
			}
		}
	}
	public boolean isBusy()
	{
		return this.busy;
	}
	public FeatureDefinitionSet getTypeModel()
	{
		return typeModel;
	}
	public void addListener(FeatureDatabaseListener l)
	{
		// Adding a listener twice has no effect.
		if(listeners.indexOf(l) < 0) listeners.addElement(l);
	}
	public void removeListener(FeatureDatabaseListener l)
	{
		listeners.removeElement(l);
	}
	protected void fireEvent(FeatureDatabaseEvent event)
	{
		event.database = this;
		for(int i = 0; i < listeners.size(); i++)
			((FeatureDatabaseListener)listeners.elementAt(i)).onEvent(event);
	}
	public ElementSource collectionNames()
	{
		return ArrayElementSource.fromHashtable(collections);
	}
	public ElementSource loaderNames()
	{
		return ArrayElementSource.fromHashtable(loaders);
	}
	public synchronized void addCollection(FeatureCollection collection)
	{
		String key = collection.getName();
		// rethrow lets a checked Exception leave this method undeclared.
		if(collections.get(key) != null) throw rethrow(new Exception("feature collection '" + key + "' already exists"));
		// The collection takes on the database's current skipAddedFeatures setting before it is
		// registered.
		collection.enableSkipAddedFeatures(skipAddedFeatures);
		collection.setFeatureDatabase(this);
		collections.put(key, collection);
		fireEvent(new FeatureDatabaseEvent(this, 5, collection));
	}
	public synchronized FeatureCollection removeCollection(String key)
	{
		FeatureCollection collection = (FeatureCollection)collections.get(key);
		if(collection == null) return null;
		collections.remove(key);
		collection.setFeatureDatabase(null);

		if(collection == currentCollection) currentCollection = null;

		fireEvent(new FeatureDatabaseEvent(this, 6, collection));
		return collection;
	}
	public FeatureLoader getLoader(String key)
	{
		return (FeatureLoader)loaders.get(key);
	}
	/**
	 * Assumes activeLoaders already follows sourceOrder.
	 */
	protected void insertLoaderOrdered(FeatureLoader loader)
	{
		// Loaders are kept in the order given by the sourceOrder node, if any; otherwise they are appended.
		if(sourceOrder != null)
		{
			// j counts the active loaders passed so far in sourceOrder, which makes it the insert
			// position. For example, with order [a,b,c] and active [a,c], inserting b: key a moves
			// j to 1, then b matches and is inserted at 1, giving [a,b,c]. An empty list, or a
			// name not listed, falls through to append.
			int j = 0;
			for(int i = 0; i < sourceOrder.size() && j < activeLoaders.size(); i++)
			{
				String key = (String)sourceOrder.elementAt(i);
				if(((FeatureLoader)activeLoaders.elementAt(j)).getName().equals(key)) j++;
				if(loader.getName().equals(key))
				{
					activeLoaders.insertElementAt(loader, j);
					return;
				}
			}
		}
		
		activeLoaders.addElement(loader);
	}
	public synchronized void addLoader(FeatureLoader loader)
	{
		String key = loader.getName();
		// A duplicate name throws before any state changes.
		if(loaders.get(key) != null) throw rethrow(new Exception("feature loader '" + key + "' already exists"));
		loader.setFeatureDatabase(this);
		loader.addFeatureLoaderListener(this);
		loaders.put(key, loader);
		insertLoaderOrdered(loader);
		fireEvent(new FeatureDatabaseEvent(this, 7, loader));
	}
	public void replaceLoader(FeatureLoader loader)
	{
		// An existing loader with the same name is disposed first, outside this database's lock
		// as in removeAllLoaders; errors from addLoader are printed, not passed to the caller.
		FeatureLoader l = removeLoader(loader.getName());
		if(l != null) l.dispose();
		try
		{
			addLoader(loader);
		}
		catch(Exception e) { e.printStackTrace(); }
	}
	public synchronized FeatureLoader removeLoader(String key)
	{
		FeatureLoader loader = (FeatureLoader)loaders.get(key);
		if(loader == null) return null;
		// currentLoader is cleared so it cannot keep pointing at a loader that has been removed.
		if(loader == currentLoader) currentLoader = null;
		loaders.remove(key);
		activeLoaders.removeElement(loader);
		loader.removeFeatureLoaderListener(this);
		try
		{
			loader.setFeatureDatabase(null);
		} catch(Exception e) { e.printStackTrace(); }
		fireEvent(new FeatureDatabaseEvent(this, 8, loader));

		// Dropping the loader from pendingLoaders means a later init neither reuses it nor
		// disposes it.
		Enumeration en = pendingLoaders.keys();
		while(en.hasMoreElements())
		{
			String pKey = (String)en.nextElement();
			if(loader == pendingLoaders.get(pKey)) { pendingLoaders.remove(pKey); break; }
		}
		return loader;
	}
	/**
	 * Each loader is removed with its event and then disposed. The disposal runs outside this
	 * database's lock, so a loader can wait there for the block it is loading.
	 */
	public void removeAllLoaders()
	{
		ElementSource es = loaderNames();
		Object obj = null;
		while((obj = es.next()) != null)
		{
			String key = (String)obj;
			FeatureLoader loader = removeLoader(key);
			loader.dispose();
		}
	}
	/**
	 * Unlike removeAllLoaders, each collection is disposed while the database lock is held.
	 */
	public synchronized void removeAllCollections()
	{
		ElementSource es = collectionNames();
		Object obj = null;
		while((obj = es.next()) != null)
		{
			String key = (String)obj;
			FeatureCollection c = removeCollection(key);
			c.dispose();
		}
	}
	public synchronized int getFeatureCount()
	{
		int ret = 0;
		Enumeration en = collections.elements();
		while(en.hasMoreElements())
		{
			FeatureCollection collection = (FeatureCollection)en.nextElement();
			ret += collection.getSize();
		}
		return ret;
	}		
	/**
	 * Starts from a cleared box and adds every collection's box, plus the box of each loader whose
	 * loading is enabled.
	 */
	public synchronized void getBoundingBox2(BoundingBox bb)
	{
		bb.clear();

		BoundingBox scratch = new BoundingBox();

		Enumeration en = collections.elements();
		while(en.hasMoreElements())
		{
			FeatureCollection collection = (FeatureCollection)en.nextElement();
			collection.getBoundingBox(scratch);
			bb.addBoundingBox(scratch);
		}
		
		en = loaders.elements();
		while(en.hasMoreElements())
		{
			FeatureLoader feature_loader = (FeatureLoader)en.nextElement();
			if(feature_loader.isLoadingEnabled())
			{
				feature_loader.getBoundingBox(scratch);
				bb.addBoundingBox(scratch);
			}
		}
	}
	/**
	 * The listener gets code 1 at once. With no active loaders, nothing is stored and code 3
	 * follows immediately. Otherwise the PendingRequest is registered before any loader is called,
	 * so a loader that answers inside requestLoading already finds it.
	 */
	public synchronized void requestLoading2(FeatureLoadBlock block, LoadEventListener listener)
	{
		int len = activeLoaders.size();
		if(len > 0) pendingRequests.put(block, new PendingRequest(listener, len));
		if(listener != null) listener.onLoadEvent(new BlockLoadResult(block, 1));
		if(len == 0 && listener != null) listener.onLoadEvent(new BlockLoadResult(block, 3));
		for(int i = 0; i < len; i++)
			((FeatureLoader)activeLoaders.elementAt(i)).requestLoading(block, this);
	}
	public synchronized void loadBlock(FeatureLoadBlock block)
	{
		// The counter is raised around the synchronous loads, but no database event is fired here.
		loadingCounter.increment();
		int len = activeLoaders.size();
		for(int i = 0; i < len; i++)
			((FeatureLoader)activeLoaders.elementAt(i)).load(block);
		loadingCounter.decrement();
	}
	public synchronized void abortRequests2(FeatureLoadBlock block)
	{
		int len = activeLoaders.size();
		for(int i = 0; i < len; i++)
			((FeatureLoader)activeLoaders.elementAt(i)).abortRequests(block);
	}
	/**
	 * The iterator reads the collections lazily, when next is called, rather than now.
	 */
	public FeatureIterator2 getFeatures(BoundedFeatureFilter[] filters)
	{
		return new CollectionFeatureIterator(this, filters);
	}
	public synchronized void addFeaturesToBuffer2(BoundedFeatureFilter[] filters, ObjectList buffer)
	{
		// The buffer is cleared first, so afterwards it holds only this call's matches.
		buffer.clear();
		Enumeration en = collections.elements();
		while(en.hasMoreElements())
		{
			FeatureCollection collection = (FeatureCollection)en.nextElement();
			collection.addFeaturesToBuffer(filters, buffer);
		}
	}
	public synchronized void clearUpTo2(BoundedFeatureFilter[] filters)
	{
		Enumeration en;
		en = loaders.elements();
		while(en.hasMoreElements())
			((FeatureLoader)en.nextElement()).clearUpTo(filters);
	}
	public synchronized void clearAll()
	{
		Enumeration en;
		en = loaders.elements();
		while(en.hasMoreElements())
			((FeatureLoader)en.nextElement()).clear();
	}
	public void dispose2()
	{
		// Loaders and then collections are removed before the listeners are cleared, so their
		// removal events still reach the listeners.
		if(loaderThread != null) loaderThread.dispose();

		removeAllLoaders();
		removeAllCollections();
		listeners.clear();
	}
	// throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// Callers write throw rethrow(...), so the compiler sees a throw; this method itself never
		// returns normally.
		throw (T)thrown;
	}
}
