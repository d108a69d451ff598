/*
 * Bit-flag codes for data kinds, which can be combined into DataService listener masks.
 */
package com.lenovo.vcs.weaver.enginesdk.b.data;

public class DataConstants {

    public static final class DataType {

        public static final int CONTACT = 0x01;
        
        public static final int MESSAGE = 0x10;
    }
}
