// Stand-in for the Facebook SDK's com.facebook.GraphRequest (the Graph service is not served here). A request
// is never sent and never answered.
package com.facebook;

import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private GraphRequest() {
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest();
    }

    public void executeAsync() {
    }
}
