/*
 * Gson maps the response's "data" field into guideModel, which stays null if the field is absent.
 */
package sdk.pendo.io.response;

import com.google.gson.annotations.SerializedName;

import sdk.pendo.io.models.GuideModel;

public class GuideResponse {

    @SerializedName(value="data")
    public GuideModel guideModel;

    public GuideResponse() {}
}
