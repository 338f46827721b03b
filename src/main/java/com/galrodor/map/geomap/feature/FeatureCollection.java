/*
 * Stores a named set of features under two indexes: feature_identity_directory maps each id to its
 * feature, and feature_type_directory maps each type string to its own id table, so adds and
 * removals touch both. Mutating and reading methods synchronize on getLock(), the owning database
 * when one is set and the collection otherwise. Queries return an iterator or fill an ObjectList
 * through BoundedFeatureFilter selectors, skipping filters whose pixel_per_unit is outside the
 * visible interval. Once edit grants are set, edit methods record added, updated and removed
 * features until editCommitDone and pass each change to the loader.
 */
package com.galrodor.map.geomap.feature;

import com.galrodor.map.geomap.feature.b.FeatureDefinition;
import com.galrodor.map.geomap.feature.b.FeatureDefinitionSet;
import com.galrodor.map.geomap.feature.filter.FilterChain;
import com.galrodor.map.geomap.feature.loader.FeatureLoader;
import com.galrodor.map.geomap.feature.props.ArrayPropertySet;
import com.galrodor.map.geomap.feature.props.PropertyEntry;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.geo.shape.CompressedShape;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryShape;
import com.galrodor.map.geomap.geo.shape.DoublePointShape;
import com.galrodor.map.geomap.geo.shape.PointBufferShape;
import com.galrodor.map.geomap.geo.shape.PointListShape;
import com.galrodor.map.geomap.hashtable.LongHashtable;
import com.galrodor.map.geomap.hashtable.ObjectHashtable;
import com.galrodor.map.geomap.util.list.ObjectList;

import java.util.Enumeration;

public class FeatureCollection
{
        // Package-level tuning values.
    static int defaultFactor = 2;
    static float defaultScale = 2.0F;
    static float defaultRatio = 1.5F;
    
        /**
         * A feature loader for this feature collection or null.
         */
    protected FeatureLoader featureLoader;
    
        /**
         * The feature database that contains this feature
         * collection.
         */
    protected FeatureDatabase featureDatabase = null;
    
        public FeatureLoader getFeatureLoader()
        {
            return featureLoader;
        }
        
        public void setFeatureDatabase( FeatureDatabase fdb )
        {
            this.featureDatabase = fdb;
        }
        
        /**
         * Drops the database, loader and type model references; the stored features and change
         * tables are kept.
         */
        public void dispose()
        {
            this.featureDatabase = null;
            this.featureLoader = null;
            this.featureTypeModel = null;
        }
    
        /**
         * Collections given the same database lock on that one object, so their updates exclude
         * each other.
         */
        public Object getLock()
        {
            if (featureDatabase != null)
                return featureDatabase;
            else
                return this;
        }
        
        public void setFeatureTypeModel( FeatureDefinitionSet model )
        {
            this.featureTypeModel = model;
        }
        
            /**
             * Return the feature type model.
             */
        public FeatureDefinitionSet getFeatureTypeModel()
        {
            return this.featureTypeModel;
        }
    
        protected FeatureDefinitionSet featureTypeModel = null;
        
        /**
         * Return the name of this collection.
         */
    protected String name = null;
        public String getName()
        {
            return name;
        }
        
    
        /**
         * Global directory of all contained features by their
         * IDs.
         */
	protected LongHashtable feature_identity_directory = 
            new LongHashtable();
        
        /**
         * Global directory of features, grouped by their
         * type.
         */
        protected ObjectHashtable feature_type_directory =
            new ObjectHashtable();
            
        /**
         * Temporary bounding box used while filtering features.
         */
    protected BoundingBox bounds = new BoundingBox();
            
        /**
         * Indicates if clear() will realy remove features.
         */
    protected boolean enableClear = true;
    
//----------------------------------------------------------- constructors --
    
        public FeatureCollection( String name )
        {
            this.name = name;
        }
        
        public FeatureCollection( String name, FeatureLoader fl )
        {
            this.name = name;
            this.featureLoader = fl;
        }

        public void enableClear( boolean value )
        {
            this.enableClear = value;
        }
        
        public void enableSkipAddedFeatures( boolean value )
        {
            this.skipAddedFeatures = value;
        }

        /**
         * Null turns tagging off; otherwise addFeature stores this Integer under ".variation" on
         * each feature it adds.
         */
        protected Integer themeVariation = null;

        /**
         * If >= 0, each feature is tagged by the integer: '.variation = themeVariation'
         */
        public void setThemeVariation( int variation )
        {
        	// A negative value clears an earlier variation, e.g. setThemeVariation(-1).
        	if (variation >= 0)
        		this.themeVariation = new Integer(variation);
        	else
        		this.themeVariation = null;
		}
    
        /**
         * Inclusive range of filter pixel_per_unit values; the defaults accept every filter with a
         * non-negative scale.
         */
        protected double minVisible = 0.0, maxVisible =  Double.MAX_VALUE;

        /**
         * setVisibleInterval determines the minimum and maximum pixel-per-units values
         * for filters preselecting the features of this feature collection.
         */
        public void setVisibleInterval( double min, double max )
        {
            this.minVisible = min;
            this.maxVisible = max;
        }
        
//-------------------------------------------------- informative methods --

        public String getStatistics()
        {
            // Statistics...
            Enumeration enumeration = this.feature_identity_directory.elements();
	    // feat_cnt counts all features, dbg_ign those whose shape type has no size estimate,
	    // feat_size the estimated bytes.
	    int feat_cnt = 0;
	    int dbg_ign = 0;
	    int feat_size = 0;
	    while ( enumeration.hasMoreElements() )
	    {
                Feature f = (Feature)enumeration.nextElement();				
                if (f.shape instanceof DoubleGeometryShape)
                {
                    DoubleGeometryShape dgs = (DoubleGeometryShape) f.shape;
                    // 32 bytes of overhead, 8 per coordinate plus four extra doubles, and 1 per
                    // type code: 10 x, 10 y and 10 types give 32 + 24*8 + 10 = 234.
                    feat_size += 	4 * 8 
                                        + 
                                        (
                                            ((dgs.x.length + dgs.y.length + 4) * 8)
                                            +
                                            dgs.types.length
                                        );
		}
		else if( f.shape instanceof PointBufferShape )
		{
                    PointBufferShape pbs = (PointBufferShape) f.shape;
                    // 10 points give 32 + 20*8 = 192 bytes.
                    feat_size += 4 * 8 + (pbs.x.length + pbs.y.length) * 8;
		}
                else if ( f.shape instanceof CompressedShape )
                {
                    // 8 bytes plus the data size the compressed shape reports.
                    feat_size += 8 + ((CompressedShape)f.shape).size();
                }
                else if ( f.shape instanceof DoublePointShape )
                {
                    feat_size += 8 * 2;
                }
                else
                    ++dbg_ign;
                ++feat_cnt;
            }
            String result = Integer.toString(feat_cnt) + " features";
            if (dbg_ign > 0)
                result += " (" + dbg_ign + " of onknown type)";
            // Shapes without an estimate add nothing to the sum, so the total is printed after
            // '>'.
            result += ", > " + feat_size + " bytes";
            return result;
        }

//---------------------------------------------- update features (2) --

        String last_type_key = null;
        /**
         * Caches the last type seen and its sub-table, so runs of same-typed adds skip the
         * directory lookup. The key is compared with ==, so an equal but distinct String just
         * takes the normal lookup.
         */
        LongHashtable last_type_sub_directory = null;
        
	public void addFeature( Feature feat )
	{
            // With skipAddedFeatures set the feature is dropped before any filter, tagging or
            // indexing.
            if (skipAddedFeatures)
                return;
            // Same monitor as getLock().
            synchronized(( this.featureDatabase != null ) ? 
                    this.featureDatabase : this)
            {
                if (this.editGrants != null)
                {
                    // While editing is enabled the grant filters run on every feature added here,
                    // not only on edit calls.
                    this.editGrants.applyFilters(feat);
                }
               
                if (themeVariation != null)
                {
                    feat.properties.setProperty(".variation", themeVariation);
                }

                // Set Parent Feature Collection
                feat.source = this.name;

                // Both indexes are keyed by id; updateFeature removes the id from every type table
                // first so a changed type leaves no stale entry.
                this.feature_identity_directory.put(feat.id, feat);
                LongHashtable sub_hash = null;
                if(feat.type == last_type_key) sub_hash = last_type_sub_directory;
                else
                {
                    // The first feature of a type creates that type's sub-table.
                    sub_hash = (LongHashtable)this.feature_type_directory.get(feat.type);
                    if(sub_hash == null)
                    {
                        sub_hash = new LongHashtable();
                        this.feature_type_directory.put(feat.type,sub_hash);
                    }
                    last_type_key = feat.type;
                    last_type_sub_directory = sub_hash;
                }
                sub_hash.put(feat.id,feat);
            }
    }

    public void updateFeature( Feature feat )
    {
        synchronized(getLock())
        {
            // Every type table is searched because the feature's previous type is not known;
            // addFeature then files it under its current type.
            for(Enumeration e = this.feature_type_directory.elements() ; 
                e.hasMoreElements() ;)
            {
                LongHashtable sub_hash = (LongHashtable)e.nextElement();
                sub_hash.remove(feat.id);
            }
            addFeature(feat);
        }
    }

    public void removeFeature( Feature feat )
    {
        removeFeature(feat.id);
    }
            
    public int getSize()
    {
        synchronized(getLock())
        {
        // Counts entries across the type tables, not the identity table.
        Enumeration e = this.feature_type_directory.elements();
        int size = 0;
        while(e.hasMoreElements())
        {
            LongHashtable sub_hash = (LongHashtable)e.nextElement();
            size += sub_hash.size();
        }
        return size;
        }
    }
	
    
	public void getBoundingBox( BoundingBox box )
	{
		synchronized(getLock())
		{
		// The box is reset first, so an empty collection leaves it cleared; feat_bb is reused for
		// each feature's box.
		box.clear();
		BoundingBox feat_bb = new BoundingBox();
		FeatureIterator2 it = getFeatures();
		Feature fe;
		// The walk ends when next() returns null.
		while ( (fe = it.next()) != null )
		{
			fe.shape.getBoundingBox(feat_bb);
			box.addBoundingBox(feat_bb);
		}
		}
	}
	
	public Feature getFeature( long id )
	{
            synchronized(getLock())
            {
                return (Feature)this.feature_identity_directory.get(id);
            }
	}
        
        public void removeFeature( long id )
        {
            synchronized(getLock())
            {
                // The id is removed from every type table and from the identity table; the feature
                // object itself is left unchanged.
                for(Enumeration e = this.feature_type_directory.elements() ;
                    e.hasMoreElements() ;)
                {
                    LongHashtable sub_hash = (LongHashtable)e.nextElement();
                    sub_hash.remove(id);
                }
                this.feature_identity_directory.remove(id);
            }
        }
        
        public void clear()
        {
            // With clearing disabled this returns without touching anything; clearUpTo does the
            // same.
            if (!this.enableClear)
                return;
            synchronized(getLock())
            {
                this.feature_identity_directory.clear();
                this.feature_type_directory.clear();
                // Resetting the cached key makes the next add of a feature with a non-null type
                // look its sub-table up again instead of reusing the dropped one.
                this.last_type_key = null;
            }
        }
        
        public void clearUpTo( BoundedFeatureFilter filter )
        {
            if (!this.enableClear)
                return;
            BoundedFeatureFilter[] filter_array = new BoundedFeatureFilter[1];
            filter_array[0] = filter;
            clearUpTo(filter_array);
        }

        /**
         * Keeps only the features the filters select and drops the rest: selected features get
         * FLAG_MARKED, every table retains the entries MarkedFilter accepts, then the survivors'
         * marks are cleared. Leaving a mark set would make a later call keep that feature whether
         * selected or not.
         */
        public void clearUpTo( BoundedFeatureFilter[] filters )
        {
            if (!this.enableClear)
                return;
            synchronized(getLock())
            {
                FeatureIterator2 selected = getFeatures(filters);
                Feature feat;
                while ( (feat = selected.next()) != null )
                {
                    feat.flags |=  Feature.FLAG_MARKED;
                }
                for(Enumeration e = this.feature_type_directory.elements() ;
                    e.hasMoreElements() ;)
                {
                    LongHashtable sub_hash = (LongHashtable)e.nextElement();
                    sub_hash.retain(MarkedFilter.INSTANCE);
                }
                this.feature_identity_directory.retain(MarkedFilter.INSTANCE);
                // A new iterator over what is left clears the marks.
                selected = getFeatures();
                while ( (feat = selected.next()) != null )
                {
                    feat.flags &= ~ Feature.FLAG_MARKED;
                }
            }
        }

       
//------------------------------------------------- iterate over features --

	public FeatureIterator2 getFeatures()
	{
            return new FeatureIterator(this);
	}
        
        public FeatureIterator2 getFeatures( BoundedFeatureFilter selector )
        {
            BoundedFeatureFilter[] filters = new BoundedFeatureFilter[1];
            filters[0] = selector;
            return getFeatures(filters);
        }

        /**
         * Returns a new array with out-of-range filters removed, in order: with minVisible 1 and
         * maxVisible 5, filters at 0.5, 3 and 10 give vf = [null, f, null], vfc 1 and a
         * one-element result. The caller's array is not modified.
         */
        protected BoundedFeatureFilter[] filterVisible( BoundedFeatureFilter[] filters )
        {
            BoundedFeatureFilter[] vf = new BoundedFeatureFilter[filters.length];
            int vfc = 0;
            for (int i = 0 ; i < filters.length ; ++i)
            {
                vf[i] = visibleOrNull(filters[i]);
                if (vf[i] != null)
                    ++vfc;
            }
            if (vfc != vf.length)
            {
                BoundedFeatureFilter[] vfr = new BoundedFeatureFilter[vfc];
                int vi = 0;
                for (int i = 0 ; i < filters.length ; ++i)
                {
                    if (vf[i] != null)
                    {
                        vfr[vi++] = vf[i];
                    }
                }
                vf = vfr;
            }
            return vf;
        }
        
        protected BoundedFeatureFilter visibleOrNull( BoundedFeatureFilter f )
        {
            if ((f.pixel_per_unit >= this.minVisible) && (f.pixel_per_unit <= this.maxVisible))
                return f;
            return null;
        }

        public FeatureIterator2 getFeatures( BoundedFeatureFilter[] bff )
        {
            bff = filterVisible(bff);
            return new FilteredFeatureIterator(this,bff);
        }

        public void getFeatures( BoundedFeatureFilter selector, ObjectList buffer_features )
        {
            // Clears the buffer, then appends matches; the single-filter addFeaturesToBuffer
            // applies no visible-interval check.
            buffer_features.clear();
            addFeaturesToBuffer(selector, buffer_features);
        }

        public void getFeatures( BoundedFeatureFilter[] selectors, ObjectList buffer_features )
        {
            buffer_features.clear();
            addFeaturesToBuffer(selectors, buffer_features);
        }


        public void addFeaturesToBuffer( BoundedFeatureFilter[] bff, ObjectList buffer_features )
        {
            // Each filter is checked against the visible interval separately, and a feature
            // matched by two filters is appended twice.
            for (int i = 0 ; i < bff.length ; ++i)
            {
                if (visibleOrNull(bff[i]) != null)
                    addFeaturesToBuffer(bff[i],buffer_features);
            }
        }

        public void addFeaturesToBuffer( BoundedFeatureFilter selector, ObjectList buffer_features )
        {
            // A type_pattern picks that type's table, an unknown type adds nothing, and no type
            // scans all features. No lock is taken here, and the scratch box bounds is overwritten
            // for each feature.
            LongHashtable sub_hash = null;
            if (selector.type_pattern == null)
            {
                sub_hash = this.feature_identity_directory;
            }
            else
            {
                sub_hash = (LongHashtable)this.feature_type_directory.get(selector.type_pattern);
                if (sub_hash == null)
                    return;
            }
            Enumeration enumeration = sub_hash.elements();
            Feature feat = null;
            BoundingRegion br = selector.bounding_boxes;
	    if(br == null)
	    {
		// The enumeration yields null at the end, which stops the loop.
		while( (feat = (Feature)enumeration.nextElement()) != null )
		{
                    // Every bit of flag_pattern must be set: pattern 5 accepts flags 7 but not 4,
                    // and pattern 0 accepts all.
                    if ((feat.flags & selector.flag_pattern) != selector.flag_pattern)
                        continue;
                    feat.shape.getBoundingBox(this.bounds);
                    // Skipped only when both sides are below the minimum: with minimum 5 x 5, a 2
                    // x 10 box is kept.
                    if (this.bounds.dx < selector.min_bb_width && this.bounds.dy < selector.min_bb_height)
                        continue;
                    if (selector.property_patterns_size > 0)
                    {
                        boolean ok = true; 
                        for (int i = 0 ; i < selector.property_patterns_size ; ++i)
                        {
                            PropertyEntry pp = selector.property_patterns[i];
                            Object property = feat.properties.getProperty(pp.key);
                            // Each pattern needs a String property equal to its value; a missing
                            // or non-String property rejects the feature.
                            if ((property == null) || (!(property instanceof String)) || (!pp.value.equals(property)))
                            {
                                ok = false;
                                break;
                            }
                        }
                        if (!ok)
                            continue;
                    }
                    buffer_features.add(feat);
		}
            }
            else
            {
		while( (feat = (Feature)enumeration.nextElement()) != null )
		{
                    if ((feat.flags & selector.flag_pattern) != selector.flag_pattern)
                        continue;
                    feat.shape.getBoundingBox(this.bounds);
                    // Same tests as above plus the region test; intersects is evaluated only when
                    // the size test passes.
                    if ((this.bounds.dx < selector.min_bb_width && this.bounds.dy < selector.min_bb_height) || (!br.intersects(this.bounds)))
                    {
                        continue;
                    }
                    if (selector.property_patterns_size > 0)
                    {
                        boolean ok = true;
                        for (int i = 0 ; i < selector.property_patterns_size ; ++i)
                        {
                            PropertyEntry pp = selector.property_patterns[i];
                            Object property = feat.properties.getProperty(pp.key);
                            if ((property == null) || (!(property instanceof String)) || (!pp.value.equals(property)))
                            {
                                ok = false;
                                break;
                            }
                        }
                        if (!ok)
                            continue;
                    }
                    buffer_features.add(feat);
		}
            }
        }


        protected void checkEditable()
        {
            // Throws a checked Exception the signature does not declare, so it reaches callers
            // without a throws clause.
            if (!isEditable()) throw sneakyThrow(new Exception("feature collection '"+getName()+"' is not editable"));
        }

            /**
             * Throws a checked exception without declaring it.
             */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
        {
            // The cast is unchecked and erased, so the exception is thrown as it is; the method
            // never returns, and the throw at call sites only satisfies the compiler.
            throw (T) thrown;
        }
        
//--------------------------------------------------- editing (class-level) --

        protected FilterChain editGrants = null;

        public void setEditGrants( FilterChain grants )
        {
            // New grants start tracking with fresh empty tables, discarding earlier ones; null
            // ends editing and drops them.
            this.editGrants = grants;
            if (grants != null)
            {
                this.added = new LongHashtable();
                this.updated = new LongHashtable();
                this.removed = new LongHashtable();
            }
            else
            {
                this.added = null;
                this.updated = null;
                this.removed = null;
            }
        }

        public FilterChain getEditGrants()
        {
            return this.editGrants;
        }

        public boolean isEditable()
        {
            return this.editGrants != null;
        }

            /**
             * If true, addFeature() ignores all features.
             */
        protected boolean skipAddedFeatures = false;

        /**
         * Contains all features, that have been created during current edit-session.
         * Maps the ids of all added features to the features.
         */
        protected LongHashtable added = null;

        /**
         * Contains all updated features, mapped by their ids.
         */
        protected LongHashtable updated = null;

        /**
         * Contains all removed features.
         */
        protected LongHashtable removed = null;

        public boolean isAdded( long id )
        {
            if (this.added == null)
                return false;
            return (this.added.get(id) != null);
        }

        public boolean isUpdated( long id )
        {
            if (this.updated == null)
                return false;
            return (this.updated.get(id) != null);
        }

        public boolean isRemoved( long id )
        {
            if (this.removed == null)
                return false;
            return (this.removed.get(id) != null);
        }

        public FeatureIterator2 getAddedFeatures()
        {
            // Only valid while editable, since the change tables are null otherwise; the same
            // holds for the two methods below.
            return new EnumerationFeatureIterator(this.added.elements());
        }

        public FeatureIterator2 getUpdatedFeatures()
        {
            return new EnumerationFeatureIterator(this.updated.elements());
        }

        public FeatureIterator2 getRemovedFeatures()
        {
            return new EnumerationFeatureIterator(this.removed.elements());
        }

        /**
         * Temporary ids count down from -1: the first new feature gets -1, the next -2.
         */
        protected int nextTempId = -1;

        public void editAddFeature( Feature feat )
        {
            checkEditable();
            this.editGrants.applyFilters(feat);
            long id = feat.id;
            // An id already stored, updated or removed in this session is refused, so a removed id
            // can be reused only after editCommitDone.
            if (     (this.feature_identity_directory.get(id) != null) ||
                     (this.updated.get(id) != null) ||
                     (this.removed.get(id) != null) )
            {
                throw sneakyThrow(new Exception("feature '" + feat.id + "' already exists"));
            }
            // addFeature applies the grant filters again and indexes the feature before it is
            // recorded as added.
            addFeature(feat);
            this.added.put(id, feat);
            if (this.featureLoader != null)
                this.featureLoader.editAddFeature(feat);
        }

        public void editUpdateFeature( Feature feat )
        {
            checkEditable();
            long id = feat.id;
            if (this.feature_identity_directory.get(id) == null)
            {
                throw sneakyThrow(new Exception("feature '" + id + "' does not exist"));
            }
            updateFeature(feat);
            // A feature added in this session stays recorded only as added, so it is reported as
            // new rather than as an update.
            if (this.added.get(id) == null)
            {
                this.updated.put(id,feat);
            }
            if (this.featureLoader != null)
                this.featureLoader.editUpdateFeature(feat);
        }

        public void editRemoveFeature( Feature feat )
        {
            checkEditable();
            removeFeature(feat);
            long id = feat.id;
            // Removing a feature added in the same session cancels it: it leaves added and is not
            // recorded as removed. Either way no pending update remains.
            if (this.added.get(id) == null)
            {
                this.removed.put(id,feat);
            }
            else
            {
                // just remove it, do nothing
                this.added.remove(id);
            }
            this.updated.remove(id);
            if (this.featureLoader != null)
                this.featureLoader.editRemoveFeature(feat);
        }

        public void editCommitDone()
        {
            checkEditable();
            // Only the change tables are cleared; the features stay in the collection.
            this.added.clear();
            this.removed.clear();
            this.updated.clear();
        }


//---------------------------------------------------- create empty feature --

            /**
             * Create an empty feature for current type.
             * All essential values are set:
             * - an empty shape
             * - type 
             * - an empty property set
             */

        public Feature editNewFeature( FeatureDefinition def )
        {
            checkEditable();
            Feature feat = null;
            // The loader may supply the feature; without one, a blank feature with a
            // PointListShape, an ArrayPropertySet, the definition's type and a temporary id is
            // built.
            if (this.featureLoader != null)
                feat = this.featureLoader.editNewFeature(def);
            if (feat == null)
            {
                feat = new Feature();
                feat.shape = new PointListShape();
                feat.type = def.getType();
                feat.properties = new ArrayPropertySet();
                feat.id = nextTempId--;
            }
            feat.source = this.name;
            return feat;
        }

}
