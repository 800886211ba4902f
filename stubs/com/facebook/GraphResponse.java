// Stand-in for the Facebook SDK's com.facebook.GraphResponse (the Graph service is not served here): the type of
// a Graph answer, of which none ever arrives.
package com.facebook;

public class GraphResponse {

    private GraphResponse() {
    }
}
