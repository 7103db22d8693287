// Stand-in for Firebase Instance ID's result: real ids come from Google's servers.
package com.google.firebase.iid;

public class InstanceIdResult {

    private final String mToken;

    InstanceIdResult(String token) {
        mToken = token;
    }

    /**
     * The real InstanceIdResult is an interface that also has getId.
     */
    public String getToken() {
        return mToken;
    }
}
