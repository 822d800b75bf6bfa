package com.melnerex.openwifiseeker.perms;

/**
 * Told the outcome of PermsUtil.request; both do nothing unless overridden.
 */
public class PermsCallbackAdapter {
    /**
     * In PermsUtil.request, only onGranted is called, and only when nothing is missing.
     */
    public void onGranted() {
    }

    public void onDenied() {
    }
}
