/*
 * Provides a Source that never supplies a node: getSource always returns null.
 */
package com.galrodor.sdf.parser;

import com.galrodor.sdf.SdfNodeBase;

class NullSourceProvider implements Source
{
    public SdfNodeBase getSource ()
    {
        return null;
    }
}
