/*
 * Stand-in for the call SDK's data listener (outside code that can't be had): told by DataService
 * of a list or a single item of the data types it registered for.
 */
package com.lenovo.vcs.weaver.enginesdk.b.data;

import com.lenovo.vcs.weaver.enginesdk.b.data.model.AbstractDataItem;

import java.util.List;

public interface DataListener {

    void onDataChange(int dataType, int eventType, List<? extends AbstractDataItem> datas);

    void onDataChange(int dataType, int eventType, AbstractDataItem data);
}
