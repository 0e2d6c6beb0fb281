/*
 * Gson-mapped condition parameter that holds the JSON "type" and "value" fields, both as plain
 * strings.
 */
package sdk.pendo.io.events;

import com.google.gson.annotations.SerializedName;

public class ConditionParam {

    @SerializedName("type")
    public String type;

    @SerializedName("value")
    public String value;

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
