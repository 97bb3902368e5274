/*
 * Base class for named resources. Subclasses resolve resName to resId and fill value, which
 * callers read back through getValue.
 */
package com.talvarix.ui.resource;

public abstract class ResourceReference {

    protected int resId;
    protected Object value;
    protected String resName;

    public ResourceReference(String resName) {
        this.resName = resName;
    }

    public Object getValue() {
        return value;
    }

    public String getResName() {
        return resName;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
