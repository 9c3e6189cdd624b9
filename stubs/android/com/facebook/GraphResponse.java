// A plain stand-in of the Facebook SDK's GraphResponse for this host: a response without error.
package com.facebook;

public final class GraphResponse {
    GraphResponse() {
    }

    public FacebookException getError() {
        return null;
    }
}
