/*
 * Wraps an entity bean as a read-only Groovy object, so condition scripts can read its fields by
 * business-object attribute name. Writes throw, and equality and hash code follow the wrapped
 * bean.
 */
package com.cyderex.units.bpm.core.handlers;

import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.units.bpm.model.BusinessObject;

import groovy.lang.GroovyObject;
import groovy.lang.MetaClass;

import java.security.InvalidParameterException;

import org.apache.commons.lang.StringUtils;

public class BOBean implements GroovyObject {

    private final Object entityBean;
    private final BusinessObject bo;
    private final RTXService service;

    protected BOBean(Object entityBean, BusinessObject bo, RTXService service) {
        this.entityBean = entityBean;
        this.bo = bo;
        this.service = service;
    }

    public MetaClass getMetaClass() {
        return null;
    }

    public void setMetaClass(MetaClass metaClass) {
    }

    public Object invokeMethod(String name, Object args) {
        return null;
    }

    public void setProperty(String propertyName, Object newValue) {
        throw new UnsupportedOperationException("The entity bean '"
                + entityBean + "' is read only");
    }

    /**
     * Maps an attribute name to its field name through the BusinessObject, keeping the given name
     * when the mapping is null or empty, then reads that property from the bean. Any failure,
     * including a null name, becomes an InvalidParameterException.
     */
    public Object getProperty(String propertyName) {
        try {
            String propName = propertyName.toString();
            propName = StringUtils.defaultIfEmpty(
                    bo.getAttributeFieldName(propName), propName);
            return BeanHelper.getBeanProperty(entityBean, propName, service);
        } catch (Exception e) {
            throw new InvalidParameterException("Invalid '" + propertyName
                    + "' property name for entity bean '" + entityBean + "'");
        }
    }

    public String toString() {
        return entityBean.toString();
    }

    /**
     * A wrapper equals another wrapper of an equal bean, and also an equal unwrapped bean.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof BOBean) {
            return entityBean.equals(((BOBean) o).entityBean);
        }
        return entityBean.equals(o);
    }

    /**
     * Uses the bean's hash code, so wrappers of equal beans hash alike.
     */
    public int hashCode() {
        return entityBean.hashCode();
    }
}
