/*
 * Module entry from the metadata, matched to app modules by Guid.
 */
package com.appyet.metadata;

public class MetadataModule {
    public long Id;
    public String Guid;
    public String Name;
    public String Type;
    public String Layout;
    public String Link;
    public String JsonData;
}
