/*
 * Wraps a prepared Bundle so that MessageSender can take it as a BundleProvider, and hands back
 * the same instance it was given.
 */
package com.bd.plugin.fido;

import android.os.Bundle;

import kr.or.alvivik.fido.common.linkapp.data.BundleProvider;

public class MessageData implements BundleProvider {
    private Bundle bundle;

    public MessageData(Bundle bundle) {
        this.bundle = bundle;
    }

    @Override
    public Bundle getBundle() {
        return this.bundle;
    }
}
