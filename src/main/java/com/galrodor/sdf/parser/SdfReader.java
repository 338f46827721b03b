/*
 * Loads sdf data into SdfNode trees and acts as the Source itself, so the parser builds every node
 * it creates from a factory as an SdfNode. Each load makes this reader the parser's factory,
 * parses, and then resets the factory to the parser's default.
 */
package com.galrodor.sdf.parser;

import com.galrodor.sdf.SdfNode;
import com.galrodor.sdf.SdfNodeBase;
import com.galrodor.sdf.resource.ResourceOpener;

import java.io.IOException;
import java.io.InputStream;

public class SdfReader implements Source {

    SdfParser parser = null;

    public SdfReader() {
        parser = new SdfParser(null);
    }

    public SdfNodeBase getSource(){
        return new SdfNode();
    }

    public SdfNode loadStream(InputStream is, String inputName) throws ParseException,IOException {
        parser.setNodeFactory(this);
        SdfNode node = (SdfNode)parser.parseStream(is, inputName);
        parser.setNodeFactory(null);
        return node;
    }

    public SdfNode loadFromLocator(String name, ResourceOpener locator){
        parser.setNodeFactory(this);
        SdfNode node = (SdfNode)parser.parseResource(name, locator);
        parser.setNodeFactory(null);
        return node;
    }

}
