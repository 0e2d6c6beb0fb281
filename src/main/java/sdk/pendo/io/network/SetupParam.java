/*
 * Stores a setup parameter's string value and the class named by pcn, loaded by reflection; an
 * unknown class name falls back to String and is logged. The name argument is not stored.
 */
package sdk.pendo.io.network;

import sdk.pendo.io.logging.InsertLogger;

public class SetupParam {

    public String value;
    public Class<?> paramClass;

    public SetupParam(String name, String pcn, String value) {
        this.value = value;
        try {
            this.paramClass = Class.forName(pcn);
        } catch (java.lang.ClassNotFoundException e) {
            this.paramClass = String.class;
            InsertLogger.d("Class " + pcn + " not found in SetupParamModel.");
        }
    }

    public Class<?> getParamClass() {
        return this.paramClass;
    }

    public String getValue() {

        return this.value;
    }
}
