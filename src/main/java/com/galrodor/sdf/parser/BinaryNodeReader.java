/*
 * Decodes a compact binary form of sdf data into a node tree. readDocument first reads a string
 * table: a varint count, then each string as a varint length followed by that many bytes. It keeps
 * the table in strings, expects the byte 2, and reads the root node's properties. Property names
 * and string values are varint indexes into that table, looked up by stringAt, so readNode and
 * readValue depend on readDocument having filled it first. readValue recurses through nested nodes
 * (type 2) and lists (type 3), and nested nodes come from the Source given to the constructor.
 */
package com.galrodor.sdf.parser;

import com.galrodor.sdf.SdfNodeBase;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Vector;

public class BinaryNodeReader {
    
    /**
     * Scratch space for the bytes of one table string; readDocument grows it as needed and reuses
     * it for later strings without shrinking it.
     */
    byte[] byteBuffer = new byte[16];
    char[] charBuffer = new char[16];
    
    /**
     * String table of the current document; it stays null until readDocument has run, and stringAt
     * indexes into it.
     */
    String[] strings = null;
    
    Source nodeFactory = null;
    
    public BinaryNodeReader(Source nodeFactory){
        this.nodeFactory = nodeFactory;
    }

    /**
     * Reads a base-128 integer, most significant group first: each byte adds its low 7 bits, and a
     * set high bit means another byte follows. For example, bytes 0x81 0x05 give (1 << 7) | 5 =
     * 133. The check before the shift rejects any value that a further 7-bit shift would push past
     * Integer.MAX_VALUE, and EOF in the middle of a number fails.
     */
    public static final int readVarInt(InputStream in){
        try{
            int result = 0;
            int read = 0;
            do{
                read = in.read();
                if(read < 0){
                    throw new Exception("Unexpected EOF");
                }
                if(result > (Integer.MAX_VALUE >> 7)){
                    throw new Exception("number too large");
                }
                result <<= 7;
                result |= (read & 127);
            }while((read & 128) == 128);
            return result;
        }catch(Throwable th){
            throw rethrow(th);
        }
    }
    
    public void readDocument(InputStream in, SdfNodeBase root){
        try{
            int string_count = readVarInt(in);
            Vector read_strings = new Vector();
            for(int i = 0; i<string_count; i++){
                int length = readVarInt(in);
                for(int j=0; j<length;){
                    if(j == byteBuffer.length){
                        // Doubles the buffer but never beyond the string length; for length 40 it
                        // grows from 16 to 32, then to 40.
                        int grown = (int)Math.min((long)length, 2L * byteBuffer.length);
                        byteBuffer = Arrays.copyOf(byteBuffer, grown);
                    }
                    // A single read may return fewer bytes than asked, so the loop continues from
                    // j until all length bytes are in.
                    int read = in.read(byteBuffer, j, Math.min(length, byteBuffer.length) - j);
                    if(read < 0){
                        throw new Exception("Unexpected EOF");
                    }
                    j += read;
                }
                if(charBuffer.length < length){
                    charBuffer = new char[length];
                }
                for(int j=0; j<length; j++){
                    // Each byte becomes the char with the same unsigned value (0 to 255); no
                    // multi-byte decoding takes place.
                    charBuffer[j] = (char)(byteBuffer[j] & 0xFF);
                }
                read_strings.addElement(new String(charBuffer, 0, length));
            }
            strings = new String[read_strings.size()];
            read_strings.copyInto(strings);
            
            // The byte 2 marks a node entry, the same id that readValue uses for nested nodes.
            if(in.read() != 2){
                throw new Exception("expected sdf node entry");
            }
            readNode(in, root, true);
        }catch(Throwable th){
            throw rethrow(th);
        }
    }

    /**
     * Reads a varint property count, then a name index and a value for each property. For the
     * root, properties are collected in a fresh SdfNodeBase and then merged into the given node in
     * one step; nested nodes are filled in place.
     */
    public void readNode(InputStream in, SdfNodeBase node, boolean root){
        SdfNodeBase target;
        if(root){
            target = new SdfNodeBase();
        } else {
            target = node;
        }
        int count = readVarInt(in);
        for(int i=0; i<count; i++){
            int name = readVarInt(in);
            target.putProperty(stringAt(name), readValue(in));
        }
        if(root){
            node.merge(target);
        }
    }
    
    public Object readValue(InputStream in){
        try{
            // At EOF the type byte is -1, which ends in the unknown-type error.
            int type_id = in.read();
            if(type_id == 1){
                int string = readVarInt(in);
                return stringAt(string);
            } else if(type_id == 2){
                SdfNodeBase target = nodeFactory.getSource();
                readNode(in, target, false);
                return target;
            } else if(type_id == 3){
                Vector list = new Vector();
                int vector_count = readVarInt(in);
                for(int i=0; i<vector_count; i++){
                    list.addElement(readValue(in));
                }
                return list;
            } else {
                throw new Exception("unknown node type");
            }
        }catch(Throwable th){
            throw rethrow(th);
        }
    }

    private String stringAt(int index){
        if(index < 0 || index >= strings.length){
            throw rethrow(new Exception("string index out of range: " + index));
        }
        return strings[index];
    }

    // throws the given exception unchanged, also a checked one that is not declared
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
    
}
