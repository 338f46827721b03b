/*
 * Keeps nine lookup tables, one per kind of pluggable component, that map short symbolic names to
 * fully qualified class names. The tables are static and shared by the whole program. The static
 * initializer fills them with built-in defaults when the class loads. load(config) restores those
 * defaults and then reads one config section into each table, so each call replaces what any
 * earlier call loaded. No class is loaded or checked here, because names and class names are
 * stored as plain strings.
 */
package com.galrodor.map.geomap.gui;

import com.galrodor.map.geomap.util.StringTable;
import com.galrodor.sdf.SdfNode;

/** Runtime plugin loaders. This allows to register classes with long names to
 * a small symbolic name
 * */
public class PluginRegistry
{
    /**
     * Names are unique only within one table: "osmServer" is both a feature loader and a tile
     * loader, and "text", "image" and "sqlite" likewise appear in two tables each, each time with
     * a different class.
     */
    public static final StringTable featureLoaders = new StringTable();
    public static final StringTable renderEngines  = new StringTable();
    public static final StringTable mapLayers      = new StringTable();
    public static final StringTable tooltipFactories = new StringTable();
    public static final StringTable labelGenerators = new StringTable();
    public static final StringTable transforms      = new StringTable();
    public static final StringTable symbolPainters  = new StringTable();
    public static final StringTable tileLoaders     = new StringTable();
    public static final StringTable elevations      = new StringTable();

    /**
     * Runs once, when the class is first used, so the defaults are in place even if load is never
     * called.
     */
    static
    {
        registerDefaults();
    }

    /**
     * Every table is cleared before its defaults are put in, so calling this again drops any
     * entries that config loading added and leaves exactly the built-in set.
     */
    public static void registerDefaults()
    {
        renderEngines.clear();
        renderEngines.put("debug",
            "com.galrodor.map.geomap.render.debug.RenderEngineDebug");
        renderEngines.put("empty",
            "com.galrodor.map.geomap.render.debug.RenderEngineEmpty");
        renderEngines.put("render2D",
            "com.galrodor.map.geomap.render.awt.RenderEngineGraphics2D");
        renderEngines.put("render2DFast",
            "com.galrodor.map.geomap.render.awt.RenderEngineGraphics");
        renderEngines.put("render3D",
            "com.galrodor.map.geomap.render.jogl.RenderEngineJOGL");

        featureLoaders.clear();
        // ebmdFile and microMapFile are two names for the same loader class.
        featureLoaders.put("ebmdFile",
            "com.galrodor.map.geomap.feature.ebmd.GuidanceMicroMapLoader");
        featureLoaders.put("microMapFile",
            "com.galrodor.map.geomap.feature.ebmd.GuidanceMicroMapLoader");
        featureLoaders.put("umdb",
            "com.galrodor.map.geomap.feature.umdb.UMDBFeatureLoader");
        featureLoaders.put("gdfFile",
            "com.galrodor.map.geomap.feature.gdf.GDFFeatureLoader");
        featureLoaders.put("osmFile",
            "com.galrodor.map.geomap.feature.osm.OSMFeatureLoaderFile");
        featureLoaders.put("gpxFile",
            "com.galrodor.map.geomap.feature.osm.GPXFeatureLoader");
        featureLoaders.put("osmServer",
            "com.galrodor.map.geomap.feature.osm.OSMFeatureLoaderServer");
        featureLoaders.put("http",
            "com.galrodor.map.geomap.feature.http.MosaicServerLoaderHTTP");
        featureLoaders.put("droydServer",
            "com.galrodor.map.geomap.feature.http.DroydServerLoaderHTTP");
        featureLoaders.put("smdFile",
            "com.galrodor.map.geomap.feature.smd.SMDFileLoader");
        featureLoaders.put("sdf",
            "com.galrodor.map.geomap.feature.sdf.SDFFeatureLoader");
        featureLoaders.put("shpFile",
            "com.galrodor.map.geomap.feature.shp.ESRIShapeFeatureLoader");
        featureLoaders.put("mifFile",
            "com.galrodor.map.geomap.feature.mapinfo.MifFeatureLoader");

        // mapLayers holds two groups in one table: the street map layers (line, area, symbol,
        // tiles, terrain) and, from background on, the layers in the top package.
        mapLayers.clear();
        mapLayers.put("line",
            "com.galrodor.map.geomap.layout.street.StreetMapLayerLine");
        mapLayers.put("area",
            "com.galrodor.map.geomap.layout.street.StreetMapLayerArea");
        mapLayers.put("symbol",
            "com.galrodor.map.geomap.layout.street.StreetMapLayerSymbol");
        mapLayers.put("tiles",
            "com.galrodor.map.geomap.layout.street.tiles.StreetMapLayerTiles");
        mapLayers.put("terrain",
            "com.galrodor.map.geomap.layout.street.terrain.StreetMapLayerTerrainAWT");

        mapLayers.put("background",
            "com.galrodor.map.geomap.layout.street.top.MapBackground");
        mapLayers.put("dayNight",
            "com.galrodor.map.geomap.layout.street.top.skylayer.DayNightLayer");
        mapLayers.put("grid",
            "com.galrodor.map.geomap.layout.street.top.GridLayer");
        mapLayers.put("icon",
            "com.galrodor.map.geomap.layout.street.top.IconLayer");
        mapLayers.put("loadStatus",
            "com.galrodor.map.geomap.layout.street.top.LoadStatusLayer");
        mapLayers.put("scaleBar",
            "com.galrodor.map.geomap.layout.street.top.ScaleBarLayer");
        mapLayers.put("compass",
            "com.galrodor.map.geomap.layout.street.top.CompassLayer");
        mapLayers.put("position",
            "com.galrodor.map.geomap.layout.street.top.PositionLayer");
        mapLayers.put("sky",
            "com.galrodor.map.geomap.layout.street.top.skylayer.SkyLayer");
        mapLayers.put("statistics",
            "com.galrodor.map.geomap.layout.street.top.StatisticsLayer");
        mapLayers.put("coordinate",
            "com.galrodor.map.geomap.layout.street.top.CoordinateLayer");
        mapLayers.put("text",
            "com.galrodor.map.geomap.layout.street.top.TextLayer");

        // These keys reuse names found in other tables ("text" is also a map layer and "image" is
        // also a symbol painter), which is allowed because each table is looked up on its own.
        tooltipFactories.clear();
        tooltipFactories.put("text",
            "com.galrodor.map.geomap.gui.tooltip.FeatureTooltipFactoryText");
        tooltipFactories.put("table",
            "com.galrodor.map.geomap.gui.tooltip.FeatureTooltipFactoryTable");
        tooltipFactories.put("image",
            "com.galrodor.map.geomap.gui.tooltip.FeatureTooltipFactoryImageURL");
        tooltipFactories.put("wikipedia-image",
            "com.galrodor.map.geomap.gui.tooltip.FeatureTooltipFactoryImageWikipedia");

        labelGenerators.clear();
        labelGenerators.put("sign",
            "com.galrodor.map.geomap.layout.labeling.sign.LabelGeneratorSign");
        labelGenerators.put("float",
            "com.galrodor.map.geomap.layout.labeling.floatline.LineLabelGeneratorFloat");
        labelGenerators.put("block",
            "com.galrodor.map.geomap.layout.labeling.floatline.LineLabelGeneratorBlock");

        transforms.clear();
        transforms.put("linear",
            "com.galrodor.map.geomap.layout.street.transform.LinearPointTransformation");
        transforms.put("robinson",
            "com.galrodor.map.geomap.layout.street.transform.RobinsonPointTransformation");
        transforms.put("sphere",
            "com.galrodor.map.geomap.layout.street.transform.SpherePointTransformation");
        transforms.put("mercator",
            "com.galrodor.map.geomap.layout.street.transform.MercatorTransformation");

        // image, circle and rect all resolve to the same classic painter class, and only svg uses
        // a different one.
        symbolPainters.clear();
        symbolPainters.put("image",
            "com.galrodor.map.geomap.layout.street.symbol.SymbolPainterClassic");
        symbolPainters.put("circle",
            "com.galrodor.map.geomap.layout.street.symbol.SymbolPainterClassic");
        symbolPainters.put("rect",
            "com.galrodor.map.geomap.layout.street.symbol.SymbolPainterClassic");
        symbolPainters.put("svg",
            "com.galrodor.map.geomap.layout.street.symbol.SymbolPainterSVG");

        tileLoaders.clear();
        tileLoaders.put("mosaicServer",
            "com.galrodor.map.geomap.layout.street.tiles.MosaicLoader");
        tileLoaders.put("osmServer",
            "com.galrodor.map.geomap.layout.street.tiles.OSMLoader");
        tileLoaders.put("generic",
            "com.galrodor.map.geomap.layout.street.tiles.GenericLoader");
        tileLoaders.put("sqlite",
            "com.galrodor.map.geomap.layout.street.tiles.SQLiteLoader");

        // The elevation sources include a composite class, registered beside the single sources.
        elevations.clear();
        elevations.put("gtopo30",
            "com.galrodor.map.geomap.terrain.GTOPO30Elevation");
        elevations.put("srtm",
            "com.galrodor.map.geomap.terrain.SRTMElevation");
        elevations.put("mosaic",
            "com.galrodor.map.geomap.terrain.MosaicElevationHttpAWT");
        elevations.put("sqlite",
            "com.galrodor.map.geomap.terrain.MosaicElevationSQLite");
        elevations.put("composite",
            "com.galrodor.map.geomap.terrain.MosaicElevationComposite");
    }

    /**
     * Call this to apply a configuration, for example when one is loaded or reloaded. Because of
     * the reset at the start, entries from an earlier configuration do not carry over.
     */
    public static void load(SdfNode config)
    {
        // Restores the defaults first, so config entries go on top of a known base instead of on
        // top of the previous configuration.
        registerDefaults();

        // Each table reads its own section, and the section names do not always match the field
        // names: featureLoaders reads featureCollectionTypes, tooltipFactories reads
        // featureTooltipFactoryTypes, and mapLayers reads mapLayerTypes.
        renderEngines.load(config.getNode("renderEngineTypes", null));
        featureLoaders.load(config.getNode("featureCollectionTypes", null));
        tooltipFactories.load(config.getNode("featureTooltipFactoryTypes", null));
        labelGenerators.load(config.getNode("labelGeneratorTypes", null));
        mapLayers.load(config.getNode("mapLayerTypes", null));
        transforms.load(config.getNode("transformTypes", null));
        symbolPainters.load(config.getNode("symbolPainterTypes", null));
        tileLoaders.load(config.getNode("tileLoaderTypes", null));
        elevations.load(config.getNode("elevationTypes", null));
    }
}
