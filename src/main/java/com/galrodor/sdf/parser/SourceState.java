package com.galrodor.sdf.parser;

import java.io.InputStream;

class SourceState
{
    // stream to read from
    InputStream  stream;

    // name of the resource (used in errors)
    String       name;

    // current line
    int          line;

    // pushed back character
    int          pushedBack;

    // parser owning this source
    final Parser owner;

    public SourceState (Parser parser, InputStream _stream, String _name)
    {
        owner = parser;
        stream = _stream;
        name = _name;
        line = 1;
        // Lines count from 1. A pushedBack of -1 means nothing is pushed back, because stream
        // character codes are never negative.
        pushedBack = -1;
    }
}
