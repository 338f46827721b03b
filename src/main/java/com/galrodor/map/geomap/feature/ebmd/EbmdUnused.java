/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.galrodor.map.geomap.feature.ebmd;

class EbmdUnused {
}
