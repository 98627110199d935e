/*
 * Keeps a small key/value map for one activity instance, loaded from and written back to its
 * "activityInstanceContext" attribute as one delimited string. The constructor parses
 * "key=value|key=value" text into the map, so every loaded value is a String. The typed getters
 * convert that text to lists or timestamps when it is read, while set stores raw objects and marks
 * the context as changed. store turns the map back into text in the form the constructor parses,
 * and writes it only if set was called.
 */
package com.cyderex.units.bpm.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.core.BeanHelper;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ActivityInstanceContext {

    /**
     * Nothing escapes these three characters, so a key or value that holds one of them is split
     * differently when the stored string is parsed again.
     */
    private static final char ENTRY_SEP = '|';
    private static final char KEY_VALUE_SEP = '=';
    private static final char LIST_VALUES_SEP = ',';
    private final Object activityInstance;
    private final BPHelper bpHelper;
    /**
     * After loading, values are Strings. set may put Timestamps, Lists or other objects here, and
     * only store turns them back into text.
     */
    private final Map contextMap = new HashMap();
    /**
     * Becomes true on any set call, even one that removes an absent key. store uses it to skip the
     * write when nothing was touched.
     */
    private boolean changed = false;

    public ActivityInstanceContext(
        Object activityInstance,
        BPManager bpManager)
        throws RTXException {
        super();
        this.activityInstance = activityInstance;
        this.bpHelper = new BPHelper(bpManager);
        String contextValue =
            BeanHelper.asString(
                bpHelper.getAttributeValue(
                    activityInstance,
                    "activityInstanceContext"));
        if (!StringUtils.isBlank(contextValue)) {
            // StringUtils.split drops empty tokens, so "a=1||b=2" still gives exactly two entries.
            String[] entries = StringUtils.split(contextValue, ENTRY_SEP);
            for (int i = 0; i < entries.length; i++) {
                // Only the first two tokens are used: "k=a=b" splits into k, a, b, and k is stored
                // with "a".
                String[] entry = StringUtils.split(entries[i], KEY_VALUE_SEP);
                // an empty value is stored as "key=" and splits into a single token
                contextMap.put(entry[0], entry.length > 1 ? entry[1] : "");
            }
        }
    }

    public String getStringValue(String key) {
        return BeanHelper.asString(contextMap.get(key));
    }

    /**
     * A List put in by set is returned as a copy, so the caller cannot change the stored list.
     * Stored text "x,y" gives [x, y]. A missing or blank value gives an empty list, never null.
     */
    public List getListValue(String key) {
        Object raw = contextMap.get(key);
        if (raw instanceof List) {
            return new ArrayList((List) raw);
        }
        String value = getStringValue(key);
        List result = new ArrayList();
        if (!StringUtils.isBlank(value)) {
            result.addAll(
                Arrays.asList(StringUtils.split(value, LIST_VALUES_SEP)));
        }
        return result;
    }

    /**
     * A Timestamp put in by set is returned as it is. Stored text is read as epoch milliseconds,
     * so "1000" is one second after the epoch. Blank, missing or non-numeric text gives null
     * instead of an exception.
     */
    public Timestamp getTimestampValue(String key) {
        Object raw = contextMap.get(key);
        if (raw instanceof Timestamp) {
            return (Timestamp) raw;
        }
        String value = BeanHelper.asString(raw);
        if (StringUtils.isBlank(value)) {
            return null;
        }
        try {
            long time = Long.parseLong(value);
            return new Timestamp(time);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A null value removes the key. The call returns this so that calls can be chained, and it
     * marks the context for store.
     */
    public ActivityInstanceContext set(String key, Object value) {
        changed = true;
        if (value == null) {
            contextMap.remove(key);
        } else {
            contextMap.put(key, value);
        }
        return this;
    }

    /**
     * Does nothing unless set was called. changed is never reset, so later calls write again. An
     * empty map writes a null attribute, which clears the stored context.
     */
    public void store() throws RTXException {
        if (!changed) {
            return;
        }
        String value = null;
        if (!contextMap.isEmpty()) {
            StringBuffer sb = new StringBuffer();
            for (Iterator iterator = contextMap.entrySet().iterator();
                iterator.hasNext();
                ) {
                Map.Entry entry = (Map.Entry) iterator.next();
                sb.append(entry.getKey());
                sb.append(KEY_VALUE_SEP);
                // Timestamps are written as epoch milliseconds and Lists as comma-joined text, the
                // forms getTimestampValue and getListValue parse back. Entry order follows HashMap
                // iteration.
                if (entry.getValue() instanceof Timestamp) {
                    sb.append(((Timestamp) entry.getValue()).getTime());
                } else if (entry.getValue() instanceof List) {
                    sb.append(StringUtils.join((List)entry.getValue(), LIST_VALUES_SEP));
                } else {
                    sb.append(entry.getValue());
                }
                // The separator goes only between entries, so no trailing '|' is written.
                if (iterator.hasNext()) {
                    sb.append(ENTRY_SEP);
                }
            }
            value = sb.toString();
        }
        bpHelper.setAttributeValue(
            activityInstance,
            "activityInstanceContext",
            value);
    }

}
