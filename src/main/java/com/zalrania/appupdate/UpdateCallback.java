/*
 * No-op update-check callbacks; subclasses override only the events they need.
 */
package com.zalrania.appupdate;

public class UpdateCallback {
    public void onStart() {
    }

    public void onResult(UpdateData data) {

    }

    public void onError(UpdateException e) {
    }
}
