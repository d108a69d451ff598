/*
 * Common base type for the items carried in DataEvent payloads.
 */
package com.lenovo.vcs.weaver.enginesdk.b.data.model;

public abstract class AbstractDataItem {

    public AbstractDataItem() {

    }
}
