/*
 * Carries one change notification through DataService's queue: an event code from DataEventType, a
 * DataType flag, and either a list of items or a single item. Each constructor fills exactly one
 * payload field and sets the other to null, so the dispatcher calls at most one callback per
 * listener for each event.
 */
package com.lenovo.vcs.weaver.enginesdk.b.data;

import com.lenovo.vcs.weaver.enginesdk.b.data.model.AbstractDataItem;

import java.util.List;

public class DataEvent {

    /**
     * Codes for the kind of change; DataService's put methods only ever send ADD.
     */
    public static final class DataEventType {

        public static final int ADD = 0x00;

        public static final int UPDATE = 0x01;

        public static final int REMOVE = 0x02;
        
        public static final int CLEAR = 99;

    }

    /**
     * Flag that handleDataEvent matches against each listener's registered mask.
     */
    private final int dataType;

    private final int eventType;

    private final List<? extends AbstractDataItem> datas;
    
    private final AbstractDataItem data;

    public DataEvent(int dataEventType, int dataType, List<? extends AbstractDataItem> datas) {
        this.dataType = dataType;
        this.eventType = dataEventType;
        this.datas = datas;
        this.data = null;
    }
    
    public DataEvent(int dataEventType, int dataType, AbstractDataItem data) {
        this.dataType = dataType;
        this.eventType = dataEventType;
        this.datas = null;
        this.data = data;
    }

    public int getDataType() {
        return dataType;
    }

    public int getEventType() {
        return eventType;
    }

    public List<? extends AbstractDataItem> getDatas() {
        return datas;
    }
    
    public AbstractDataItem getData() {
        return data;
    }
}
