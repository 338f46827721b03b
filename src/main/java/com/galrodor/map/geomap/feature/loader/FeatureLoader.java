package com.galrodor.map.geomap.feature.loader;

import com.galrodor.map.geomap.feature.BoundedFeatureFilter;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.FeatureDatabase;
import com.galrodor.map.geomap.feature.b.FeatureDefinition;
import com.galrodor.map.geomap.feature.b.FeatureDefinitionSet;
import com.galrodor.map.geomap.feature.filter.FilterChain;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.Range;
import com.galrodor.map.geomap.hashtable.ObjectHashtable;
import com.galrodor.map.geomap.sdf.SdfInitializable;
import com.galrodor.map.geomap.sdf.SdfProperties;
import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.sdf.SdfNode;
import com.galrodor.sdf.SdfNodeBase;
import com.galrodor.sdf.util.WildcardPattern;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * This class handles loading features from an external source into a FeatureDatabase
 * object.
 *
 */
public abstract class FeatureLoader implements SdfInitializable
{
	/** the feature database this loader will load into.
	  */
	protected FeatureDatabase database = null;

	/** a type model for retrieved features.
	  *
	  */
	protected FeatureDefinitionSet typeModel = null;

	/** the client-side name of this feature loader.
	  */
	protected String name = null;

	/** list of feature loader listeners.
	  */
	protected Vector listeners = new Vector ();

	/** intial bounding box.
	  */
	protected BoundingBox initialBox = null;
	
	/** theme variation of collections from this loader, -1 by default.
	  */
	protected int themeVariation = -1;

	/** optional patterns for types to include.
      *
	  * If not null only type matching one of these wildcard patterns will be loaded.
	  */
	protected WildcardPattern[] includedTypes = null;

	/** optional patterns for types to exclude.
      *
	  * If not null only type not matching any of these wildcard patterns will be loaded.
	  */
	protected WildcardPattern[] excludedTypes = null;

	/** Minimum pixels per unit at which the loaded objects will be visible.
      *
      * This property can be used to specify that objects loaded by this loader should only
      * be drawn for a certain zoom-level or higher (ie zoomed-in enough).
	  */
	protected double minVisibility = 0.0;
	
	/** Maximum pixels per unit at which the loaded objects will be visible.
      *
      * This property can be used to specify that objects loaded by this loader should only
      * be drawn for a certain zoom-level or lower (ie zoomed-out enough).
	  */
	protected double maxVisibility = 0.0;

	/** indicating whether objects from this layer can be changed by the user.
	  */
	protected boolean editable = false;
	
	/** indicates whether this feature loader is dirty (changed).
	  */
	protected boolean editDirty = false;
	
	/** optional object cache to allow tiled requests.
	  */
	protected ObjectHashtable tileCache = null;
	
	/** flag indicating whether this feature loader exports loaded features as feature collection.
      */
	protected boolean exportEnabled = false;

	/** the exported collection object.
      */
	protected FeatureCollection exportedCollection = null;
	
	/** all feature collections created by this loader.
	  */
	protected Hashtable collections = new Hashtable ();
	
	/** directory for local map cache.
	  */
	protected String mapCacheDir = null;
	
	/** indicating whether loading is enabled.
	  */
	protected boolean loadingEnabled = true;
	
	/** Default constructor. 
	  */
	public FeatureLoader ()
	{
		// Delegates so the default visibility range is the full range; the name stays null until
		// init or setName sets it.
		this (null);
	}
	
	/** Constructor. 
	  */
	public FeatureLoader (String name)
	{
		// visible at any resolution by default
		this.minVisibility = -Double.MAX_VALUE;
		this.maxVisibility = Double.MAX_VALUE;

		this.name = name;
	}
	
	/** Initialize this object from an SDF specification.
	  *
	  * This should get called before the class is used in any other way.
	  * Can be called multiple times on a feature loader.
	  */
	public void init (SdfNode node, ResourceSource source)
		throws IOException
	{
		// A name from the constructor or setName wins over the node name, and repeated init calls
		// keep the first one.
		if (name == null)
			name = node.getName ();

		// A missing initBoundingBox clears any box from an earlier init, so getInitialBoundingBox
		// falls back to getBoundingBox. Example: minX 10, minY 20, width 5, height 3 gives a box
		// spanning 10..15 by 20..23.
		SdfNode initBoxNode = node.getNode ("initBoundingBox", (SdfNodeBase) null);
		if (initBoxNode != null)
		{
			initialBox = new BoundingBox ();
			initialBox.x = initBoxNode.getDouble ("minX");
			initialBox.y = initBoxNode.getDouble ("minY");
			initialBox.dx = initBoxNode.getDouble ("width");
			initialBox.dy = initBoxNode.getDouble ("height");
			
		}
		else
			initialBox = null;

		// Each init resets theme variation, type lists, type model, tile cache, cache directory
		// and loading flag to the node's value or default.
		themeVariation = node.getInt ("themeVariation", -1);

		Vector includes = node.getVector ("includes", (Vector) null);
		if (includes != null)
		{
			int size = includes.size ();
			includedTypes = new WildcardPattern[size];
			for (int i=0; i<size; i++)
				includedTypes[i] = new WildcardPattern ((String) includes.elementAt (i));
		}
		else
			includedTypes = null;

		Vector excludes = node.getVector ("excludes", (Vector) null);
		if (excludes != null)
		{
			int size = excludes.size ();
			excludedTypes = new WildcardPattern[size];
			for (int i=0; i<size; i++)
				excludedTypes[i] = new WildcardPattern ((String) excludes.elementAt (i));
		}
		else
			excludedTypes = null;

		// visibility interval, ie. the zoom levels at which the objects will be visible
        Range visibility = SdfProperties.getIntervalOrDefault (node, "visibility", (Range) null);
		// Unlike the other settings, visibility keeps its previous value when the node has no
		// visibility entry.
		if (visibility != null)
		{
			this.minVisibility = visibility.min;
			this.maxVisibility = visibility.max;
		}

		SdfNode typeModelNode = node.getNode ("typeModel", (SdfNodeBase) null);
		if (typeModelNode == null)
			this.typeModel = null;
		else
		{
			this.typeModel = new FeatureDefinitionSet ();
			this.typeModel.init (typeModelNode, source);
		}

		// Passing false discards the existing tile cache, including cells cached before this init.
		enableTiledRequests (node.getBoolean ("enableTiledRequests", false));
		
		mapCacheDir = node.getString ("mapCacheDir", (String) null);

		loadingEnabled = node.getBoolean ("enableLoading", true);
	}

	/**
	 * Null removes the include list, so types are then limited only by the exclude list.
	 */
	public void setIncludedTypes (String[] types)
	{
		if (types != null)
		{
			includedTypes = new WildcardPattern[types.length];
			for (int i=0; i<types.length; i++)
				includedTypes[i] = new WildcardPattern (types[i]);
		}
		else
			includedTypes = null;
	}

	public void setExcludedTypes (String[] types)
	{
		if (types != null)
		{
			excludedTypes = new WildcardPattern[types.length];
			for (int i=0; i<types.length; i++)
				excludedTypes[i] = new WildcardPattern (types[i]);
		}
		else
			excludedTypes = null;
	}

	/** change the current locale. */
	public void setLocale (Locale locale)
	{
	}
	
	/** enable/disable loading.
	  */
	public void enableLoading (boolean enabled)
	{
		loadingEnabled = enabled;
	}

	/** indicate whether loading is enabled.
	  */
	public boolean isLoadingEnabled ()
	{
		return loadingEnabled;
	}
	
	/** enable/disable tiled requests.
	  */
	public void enableTiledRequests (boolean enabled)
	{
		// Enabling keeps an existing cache and its entries; disabling drops it.
		if (enabled)
		{
			if (tileCache == null)
				tileCache = new ObjectHashtable ();
		}
		else // disable
			tileCache = null;
	}

	/** set the directory for map caching.
	  */
	public void setMapCacheDir (String dirname)
	{
		this.mapCacheDir = dirname;
	}
	
	/** Set the minimum and maximum values at which loaded objects will be visible.
      *
      * By default objects loaded by a loader is always visible. When setting the
      * visibility the objects from this loader will only be drawn at a certain zoomlevel.
      *
      * @param min minimum value
      * @param max maximum value (use Double.MAX_VALUE for maximum allowed value)
      */
	public void setVisibility (double min, double max)
	{
		this.minVisibility = min;
		this.maxVisibility = max;
	}
	
	/** Create a new collection with the qualified name for the given base name.
	  */
	protected FeatureCollection createCollection (String collectionName)
	{
		String qualifiedName = qualifyName (collectionName);
		
		return new FeatureCollection (qualifiedName);
	}
	
	/** Map base name of a loader collection to fully qualified name.
	  */
	protected String qualifyName (String collectionName)
	{
		// Example: loader name roads and base name labels give roads.labels; a null loader name
		// yields the prefix null.
		return name + "." + collectionName;
	}
	
	/** Find an existing collection in this loader.
      *
      * @return the collection found, or null if it does not exist in this loader.
      */
	protected FeatureCollection findCollection (String collectionName)
	{
		// Once a collection is exported, every lookup returns it whatever name is asked for.
		if (exportedCollection != null)
			return exportedCollection;

		return (FeatureCollection) collections.get (collectionName);
	}

	/** Get existing or create collection for layer.
	  */
	protected FeatureCollection getCollection (String collectionName)
	{
		if (exportedCollection != null)
			return exportedCollection;

		// A new collection is configured before it is added to the database, so the database only
		// receives configured collections.
		FeatureCollection collection = findCollection (collectionName);
		if (collection == null) // no collection yet
		{
			collection = createCollection (collectionName);
			configureCollection (collection);

			if (database != null)
				database.addCollection (collection);

			// Registered even without a database, so a later setFeatureDatabase adds it.
			collections.put (collectionName, collection);
		}

		return collection;
	}
	
	/** Get the Feature Collection containing the features loaded by this loader.
	  *
	  * @return the exported collection if set, otherwise the collection named like this loader
	  *   (created if needed).
	  */
	public FeatureCollection getFeatureCollection ()
	{
		if (exportedCollection != null)
			return exportedCollection;

		return getCollection (name);
	}

	/** configure a new collection.
	  */
	protected void configureCollection (FeatureCollection collection)
	{
		// Runs only when a collection is created; later changes to theme variation, visibility or
		// type model leave existing collections as they are.
		collection.setThemeVariation (themeVariation)
		
		// set visibility
		;
		collection.setVisibleInterval (minVisibility, maxVisibility);
		
		// The loader's own type model takes precedence over the database's.
		if (typeModel != null)
		{
			collection.setFeatureTypeModel (typeModel);
		}
		else if (database != null) // use type model of database (if any)
		{
			collection.setFeatureTypeModel (database.getTypeModel ());
		}

		// add rules to handle local edits
		if (editable)
			collection.setEditGrants (FilterChain.defaultFilters);
	}
	
	/** Get the internal name of this feature loader.
	  */
	public String getName ()
	{
		return name;
	}
	
	public void setName (String name)
	{
		this.name = name;
	}

	/** get combined size of all collections, in number of objects.
	  */
	public int getSize ()
	{
		// Counts only collections registered in collections; an exported collection set via
		// exportFeatures is not among them.
		int size = 0;
		
		Enumeration enumeration = collections.elements ();
		while (enumeration.hasMoreElements ())
		{
			FeatureCollection collection = (FeatureCollection) enumeration.nextElement ();
			
			size += collection.getSize ();
		}
		
		return size;
	}
	
	/** Determine the initial bounding box of this layer.
	  *
	  * If no initial bounding box was specified in the loader SDF, the default
	  * bounding box is used instead (as returned by getBoundingBox()).
	  *
	  * @param result this object will receive the computed initial bounding box.
      */
	public void getInitialBoundingBox (BoundingBox result)
	{
		if (initialBox != null)
			result.setTo (initialBox);
		else
			getBoundingBox (result);
	}
	
	/** Determine the total area covered by this loader.
	  *
	  * @param result this object will receive the computed bounding box.
	  *
	  * @return false if the full bounding box could not be computed.
      */
	abstract public boolean getBoundingBox (BoundingBox result);
	
	/** indicates whether this loader is editable and its database is busy.
	  * @see FeatureDatabase
	  */
	protected boolean canEdit ()
	{
		return editable && database.isBusy ();
	}
	
	/** set theme variation for new collections. */
	public void setThemeVariation (int variation)
	{
		this.themeVariation = variation;
	}

	// ********************************************************************************************
	// BEGIN: loader/database relation.
	// ********************************************************************************************

	/** Set the database to load into.
	  * @param database the database to set as target for this loader.
	  */
	public void setFeatureDatabase (FeatureDatabase database)
	{
		// Every collection is removed by name from the old database before the new one is set and
		// all are added there, so a database switch moves them all.
		if (this.database != null)
		{
			Enumeration enumeration = collections.elements ();
			while (enumeration.hasMoreElements ())
			{
				FeatureCollection collection = (FeatureCollection) enumeration.nextElement ();
				this.database.removeCollection (collection.getName ());
			}
		}

		this.database = database;
		
		if (this.database != null)
		{
			Enumeration enumeration = collections.elements ();
			while (enumeration.hasMoreElements ())
			{
				FeatureCollection collection = (FeatureCollection) enumeration.nextElement ();
				this.database.addCollection (collection);
			}
		}
	}
	
	public boolean exportFeatures (FeatureCollection collection)
	{
		// Returns false and changes nothing unless exportEnabled is set; the collection is not
		// added to the database or to collections.
		if (exportEnabled)
		{
			this.exportedCollection = collection;
			return true;
		}

		return false;
	}
	
	// ********************************************************************************************
	// END: loader/database relation.
	// ********************************************************************************************




	// ********************************************************************************************
	// BEGIN: listener handling.
	// ********************************************************************************************

	/** add a listener to status events of this object.
	  * @param listener the listener to add.
	  */
	public void addFeatureLoaderListener (FeatureLoaderListener listener)
	{
		// A listener added twice is kept once, so it is notified once per event.
		if (listeners.indexOf (listener) < 0)
			listeners.addElement (listener);
	}

	/** remove a previously added listener.
	  * @param listener the listener to remove.
	  */
	public void removeFeatureLoaderListener (FeatureLoaderListener listener)
	{
		listeners.removeElement (listener);
	}
	
	protected void notifyListeners (FeatureLoaderEvent event)
	{
		// Overwrites the event's loader with this loader; listeners are called in the order they
		// were added, on the caller's thread.
		event.loader = this;
		for (int i=0; i<listeners.size (); i++)
		{
			FeatureLoaderListener listener = (FeatureLoaderListener) listeners.elementAt (i);
			listener.onFeatureLoaderEvent (event);
		}
	}
	
	// ********************************************************************************************
	// END: listener handling.
	// ********************************************************************************************




	// ********************************************************************************************
	// BEGIN: implement default filtering.
	// ********************************************************************************************

	/** Remove requests that are not handled by this loader from a loading block.
      *
      * If this function returns null, the loading block does not need to be handled. This happens
      * if loading is disabled, the whole block is out of bounds or out of the visibility range,
      * or no request is left after filtering. Otherwise the input block is returned if object ids
      * are requested or no request was changed, or a new block with the filtered requests.
      *
      * @param input the original block, unchanged.
      * @return the original block or a block with only valid requests.
	  */
	protected FeatureLoadBlock filterBlock (FeatureLoadBlock input)
	{
		// Disabled loading drops every block, even those with object ids.
		if (!loadingEnabled)
			return null;
		
		// if we have to return all requests
		if (input.object_ids != null)
			return input;
		
		BoundingBox loaderBox = new BoundingBox ();
		// If the loader cannot compute its full bounds the spatial check is skipped rather than
		// rejecting the block.
		if (getBoundingBox (loaderBox))
		{
			if (!input.region.intersects (loaderBox))
				return null;
		}
		
		// if we are not interested in the resolution range of the request
		if (input.max_ppu < minVisibility)
			return null;
			
		// A block is dropped only if its whole ppu range lies outside visibility. Example:
		// visibility 1..10 drops a block spanning 12..20, but 5..20 goes on to per-request checks.
		if (input.min_ppu > maxVisibility)
			return null;
		
		FeatureLoadRequest[] first_requests = input.requests;

		FeatureLoadRequest[] requests = new FeatureLoadRequest[first_requests.length];
		
 		boolean requestsChanged = false;
		int numRequests = 0;
		for (int i=0; i<first_requests.length; i++)
		{
			FeatureLoadRequest request = first_requests[i];
			
			// filterRequest returns null to drop a request, or a different object when the tile
			// cache reduced it; the identity comparison below detects that.
			request = filterRequest (request);
			
			if (request != null)
			{
				numRequests++;
				if (request != first_requests[i])
					requestsChanged = true;
			}

			requests[i] = request;
		}
		
		if (numRequests == 0)
			return null;
		
		
		
		// Example: three requests with the second dropped give a new block of two, in the original
		// order.
		if (numRequests != first_requests.length)
		{
			// new, smaller request array
			FeatureLoadRequest[] filtered_requests = new FeatureLoadRequest[numRequests];
			
			int r = 0;
			for (int i=0; i<first_requests.length; i++)
				if (requests[i] != null)
				{
					filtered_requests[r] = requests[i];
					r++;
				}

			// return a new block
			return new FeatureLoadBlock (filtered_requests);
		}
		else if (requestsChanged)
		{
			// Same count but at least one request replaced: a new block leaves the input unchanged
			// and recomputes bounds for the reduced requests.
			return new FeatureLoadBlock (requests);
		}
		else
			return input;
	}

	/** Get or create cache entry for given request.
	  */
	protected GridCellIndex getCacheEntry (String type_pattern)
	{
		// Creates the cache if absent, so calling this turns tiled caching on.
		if (tileCache == null)
			tileCache = new ObjectHashtable ();
		
		GridCellIndex cache = (GridCellIndex) tileCache.get (type_pattern);
		if (cache == null)
		{
			cache = new GridCellIndex ();
			tileCache.put (type_pattern, cache);
		}

		return cache;
	}

	/** Filter a single request.
	  *
	  * Returns null if the request is outside the visibility range or its type is not accepted.
	  * Otherwise it returns the request, or the request reduced by the tile cache if enabled.
	  *
	  * @param request the original request.
	  * @return the original or a filtered request.
	  */
	protected FeatureLoadRequest filterRequest (FeatureLoadRequest request)
	{
		// Inclusive at both ends. cacheRequest uses the same conditions, so cells are only marked
		// for requests this method would pass.
		if (request.pixel_per_unit >= minVisibility && request.pixel_per_unit <= maxVisibility
			&& matchesType (request.type_pattern))
		{
			FeatureLoadRequest result = request;
			
			if (tileCache != null)
			{
				GridCellIndex cache = getCacheEntry (request.type_pattern != null ? request.type_pattern : "");

				// uses tiled cache: check the cache
				result = cache.loadFeatures (request);
			}

			return result;
		}

		return null;
	}
	
	/** Update cache for a loaded block.
	  */
	protected void cacheBlock (FeatureLoadBlock block)
	{
		// No-op when tiled caching is off or the block is null.
		if (tileCache == null)
			return;

		if (block == null)
			return;
			
		FeatureLoadRequest[] first_requests = block.requests;
		for (int i=0; i<first_requests.length; i++)
			cacheRequest (first_requests[i]);
	}

	/** Update cache for a loaded request.
	  */
	protected void cacheRequest (FeatureLoadRequest request)
	{
		if (request.pixel_per_unit >= minVisibility && request.pixel_per_unit <= maxVisibility
			&& matchesType (request.type_pattern))
		{
			GridCellIndex cache = getCacheEntry (request.type_pattern != null ? request.type_pattern : "");

			cache.markCells (request);
		}
	}

	/** check if a type matches this layers inclusion/exclusion lists.
	  * @param type the type to check.
	  * @return true if the type is accepted.
	  */

	protected boolean matchesType (String type)
	{
		// A null type always passes. When an include list exists the exclude list is never
		// consulted, so only an include match admits a type.
		if (type != null)
		{
			if (includedTypes != null)
			{
				for (int i=0; i<includedTypes.length; i++)
				{
					if (includedTypes[i].matches (type))
						return true;
				}
				
				// block all types that are not expressly included!
				return false;
			}
			else if (excludedTypes != null)
			{
				for (int i=0; i<excludedTypes.length; i++)
				{
					if (excludedTypes[i].matches (type))
						return false;
				}
			}
		}

		return true;
	}
	
	
	/** Load the features.
      *
      * This will load the feature from an external source into the
      * feature collection of this loader.
	  */
	public abstract void load (FeatureLoadBlock block);
	
	/** Request the loading of a feature load block.
      *
      * @param block the load request to execute in the background.
      * @param listener the object to notify when the load request has been handled.
      */
	public abstract void requestLoading (FeatureLoadBlock block, LoadEventListener listener);

	/** Cancel or abort any pending request for a given block.
      * Has no effect if no request for the block was found.
      * @param block the block to abort.
      */
	public abstract void abortRequests (FeatureLoadBlock block);

	/** Cancel or abort all requests.
      * Has no effect if no requests were pending.
      */
	public abstract void abortAllRequests ();
		
	/** get detailed loading status.
	  */
	public abstract void getLoadStatus (LoadStatus status);

	/** Dispose this loader and releases all resources.
      *
      * Removes all collections of this loader from the feature database and
      * releases collections, listeners and the tile cache.
      */
	public void dispose ()
	{
		// Collections leave the database before references are dropped; afterwards collections,
		// listeners and database are null, so the loader must not be used again.
		if (database != null && collections != null)
		{
			Enumeration enumeration = collections.elements ();
			while (enumeration.hasMoreElements ())
			{
				FeatureCollection collection = (FeatureCollection) enumeration.nextElement ();
				database.removeCollection (collection.getName ());
			}
		}
		database = null;
		
		if (collections != null)
		{
			collections.clear ();
			collections = null;
		}
		
		if (listeners != null)
		{
			listeners.clear ();
			listeners = null;
		}
		
		if (tileCache != null)
		{
			tileCache.clear ();
			tileCache = null;
		}

		if (exportedCollection != null)
		{
			exportedCollection.clear ();
			
			exportedCollection = null;
		}
	}
	
	/** Mark this loader as changed by an added feature.
	  * @param feature the added feature.
	  * @see FeatureDatabase
	  */
	public void editAddFeature (Feature feature)
	{
		// Only sets the dirty flag; the feature argument is not used here.
		editDirty = true;
	}
	
	/** Mark this loader as changed by an updated feature.
      * @param feature the updated object.
	  * @see FeatureDatabase
	  */
	public void editUpdateFeature (Feature feature)
	{
		editDirty = true;
	}
	
	/** Mark this loader as changed by a removed feature.
      * @param feature the removed feature.
	  * @see FeatureDatabase
	  */
	public void editRemoveFeature (Feature feature)
	{
		editDirty = true;
	}
	
	/** Create a new, editable, not yet committed feature of the given type.
	  * @param def the type of feature to create.
	  * @return always null in this default implementation.
	  * @see FeatureDatabase
	  */
	public Feature editNewFeature (FeatureDefinition def)
	{
		return null;
	}
	
	/** Commit the changes made in this editing transaction.
      *
      * @exception IOException error occured when applying the changes.
	  */
	public void editSave ()
		throws IOException
	{
	}
	
	/** Remove all features in the layer.
	  */
	public void clear ()
	{
		// Replaces the cache with an empty one instead of nulling it, so tiled requests stay
		// enabled while all cached entries are dropped.
		if (tileCache != null)
			tileCache = new ObjectHashtable ();

		Enumeration enumeration = collections.elements ();
		while (enumeration.hasMoreElements ())
		{
			FeatureCollection collection = (FeatureCollection) enumeration.nextElement ();
			
			collection.clear ();
		}
	}

	/** Remove loaded features and tile cache entries outside the given filters.
	  */
	public void clearUpTo (BoundedFeatureFilter[] requests)
	{
		// Cache entries whose type pattern no filter names are dropped; for the others the filter
		// passed to the collections is the one the cache entry returns, and filter order is kept.
		BoundedFeatureFilter[] filters = requests;
		
		if (tileCache != null)
		{
			ObjectHashtable newCache = new ObjectHashtable ();

			BoundedFeatureFilter[] newRequests = new BoundedFeatureFilter[filters.length];
			for (int i=0; i<filters.length; i++)
			{
				BoundedFeatureFilter request = filters[i];

				GridCellIndex cache = (GridCellIndex) tileCache.get (request.type_pattern);

				if (cache != null)
				{
					newRequests[i] = cache.filterFeatures (request);
					newCache.put (request.type_pattern, cache);
				}
				else
					newRequests[i] = request;
			}
			
			filters = newRequests;
			tileCache = newCache;
		}
		
		Enumeration enumeration = collections.elements ();
		while (enumeration.hasMoreElements ())
		{
			FeatureCollection collection = (FeatureCollection) enumeration.nextElement ();
			
			collection.clearUpTo (filters);
		}
	}

}
