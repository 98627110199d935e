/*
 * Value object for a signal raised by an activity. It holds the signal model's name and UUID,
 * whether it is the blank signal, the activity instance that raised it, and parameter values keyed
 * by signal parameter name. createNew with an Activity reads each signal parameter from the
 * process parameters coupled to it on the emitting activity and converts the value to the signal
 * parameter's Java type. getProcessParameters works the other way on a receiving activity: it
 * converts each stored value to the type of every parameter coupled there.
 */
package com.cyderex.units.bpm.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.units.bpm.core.handlers.ParametersHandler;
import com.cyderex.units.bpm.model.Activity;
import com.cyderex.units.bpm.model.Parameter;
import com.cyderex.units.bpm.model.Signal;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.ConvertUtils;

public final class ProcessSignal {
    private final String name;
    private final String uuid;
    /**
     * Worked out once in the constructor by comparing the UUID with Signal.BLANK's.
     */
    private final boolean blankSignal;
    private final Map parameters;
    /**
     * Set only by the activity-based factory. It stays null for signals created from a model
     * alone.
     */
    private Object activityInstanceOid;

    public static ProcessSignal createNew(Signal signalModel)
        throws RTXException {
        return new ProcessSignal(signalModel);
    }

    private ProcessSignal(Signal signalModel) {
        this.name = signalModel.getName();
        this.uuid = signalModel.getUUID();
        this.blankSignal = Signal.BLANK.getUUID().equals(this.uuid);
        this.parameters = new HashMap();
    }

    public static ProcessSignal createNew(Activity activity,
            Object activityInstance, ParametersHandler parametersHandler)
            throws RTXException {
        // An activity with no signal cannot raise one, so the factory fails with RTXException.
        Signal signalModel = activity.getSignal();
        if (signalModel == null) {
            throw new RTXException((new StringBuffer("Unablt o find associated signal for '")).append(activity).append("'").toString());
        } else {
            ProcessSignal signal = createNew(signalModel);
            signal.activityInstanceOid = parametersHandler.getActivityInstanceOid(activityInstance);
            // The process instance is fetched only when the signal declares parameters.
            if (!signalModel.getParameters().isEmpty()) {
                Object processInstance = parametersHandler.getProcessInstance(activityInstance);
                for (Iterator i = signalModel.getParameters().iterator(); i.hasNext();) {
                    com.cyderex.units.bpm.model.Signal.SignalParameter sp = (com.cyderex.units.bpm.model.Signal.SignalParameter) i.next();
                    List processParameters = activity.getSignalParameterCoupling(sp.name);
                    if (processParameters != null) {
                        // When several process parameters are coupled to one signal parameter,
                        // each one calls setParameter under the same name. The last non-null value
                        // wins, and a null value removes an earlier one.
                        for (Iterator iterator = processParameters.iterator(); iterator.hasNext();) {
                            Parameter parameter = (Parameter) iterator.next();
                            signal.setParameter(sp, parametersHandler.getParameterValue(processInstance, activityInstance, parameter));
                        }

                    }
                }
            }
            return signal;
        }
    }

    /**
     * Arrays are converted through a String array and other values through their string form.
     * ConvertUtils then converts to the Java type of the parameter. A null value removes the
     * entry, so the map never holds null.
     */
    public void setParameter(Signal.SignalParameter parameter, Object value) {
        if (value != null) {
            Class clazz = BPHelper.getJavaType(parameter.type);
            if (value.getClass().isArray())
                value = ConvertUtils.convert(BeanHelper.asStringArray(value),
                        clazz);
            else
                value = ConvertUtils.convert(BeanHelper.asString(value), clazz);
            parameters.put(parameter.name, value);
        } else {
            parameters.remove(parameter.name);
        }
    }

    /**
     * Returns null, not an empty object, when the signal has no parameters. Signal parameters that
     * have no coupling on this activity are dropped. Stored values are never null because
     * setParameter removes them instead, so value.getClass() is reached only with a value.
     */
    public ProcessParameters getProcessParameters(Activity activity) throws RTXException {
        if (this.parameters.isEmpty()) {
            return null;
        } else {
            ProcessParameters processParameters = ProcessParameters.createNew();
            for (Iterator iterator = this.parameters.entrySet().iterator(); iterator.hasNext();) {
                java.util.Map.Entry entry = (java.util.Map.Entry) iterator.next();
                String signalParameterName = (String) entry.getKey();
                Object value = entry.getValue();
                List parameters = activity.getSignalParameterCoupling(signalParameterName);
                if (parameters != null) {
                    for (Iterator i = parameters.iterator(); i.hasNext();) {
                        Parameter parameter = (Parameter) i.next();
                        Class clazz = BPHelper.getJavaType(parameter.getType());
                        Object typedValue = null;
                        if (value.getClass().isArray())
                            typedValue = ConvertUtils.convert(BeanHelper.asStringArray(value), clazz);
                        else
                            typedValue = ConvertUtils.convert(BeanHelper.asString(value), clazz);
                        processParameters.set(parameter.getName(), typedValue);
                    }

                }
            }

            return processParameters;
        }
    }

    public String getUUID() {
        return uuid;
    }

    public boolean isBlankSignal() {
        return blankSignal;
    }

    public Object getActivityInstanceOid() {
        return activityInstanceOid;
    }

    /**
     * A signal named "approve" from instance 7 with two parameters prints
     * "approve[activityInstanceOid:7][2 parameters coupled]". A null name prints as "null".
     */
    public String toString() {
        String text = "";
        if (activityInstanceOid != null)
            text = (new StringBuffer("[activityInstanceOid:")).append(activityInstanceOid).append("]").toString();
        if (!parameters.isEmpty())
            text = (new StringBuffer(text)).append("[").append(parameters.size()).append(" parameters coupled]").toString();
        return (new StringBuffer(String.valueOf(name))).append(text).toString();
    }
}
