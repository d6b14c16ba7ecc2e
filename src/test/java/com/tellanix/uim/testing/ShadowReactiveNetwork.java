package com.tellanix.uim.testing;

import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork;
import com.github.pwittchen.reactivenetwork.library.rx2.internet.observing.InternetObservingSettings;
import com.github.pwittchen.reactivenetwork.library.rx2.internet.observing.strategy.SocketInternetObservingStrategy;

import io.reactivex.Observable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * BaseActivity watches the internet through ReactiveNetwork's no-argument observer, whose default
 * probe is an outside host. Under test the same observer probes the company server stand-in on
 * loopback instead, through the library's own settings.
 */
@Implements(ReactiveNetwork.class)
public class ShadowReactiveNetwork {
    static volatile int port;

    @Implementation
    public static Observable<Boolean> observeInternetConnectivity() {
        return ReactiveNetwork.observeInternetConnectivity(InternetObservingSettings.builder()
                .strategy(new SocketInternetObservingStrategy())
                .host("127.0.0.1")
                .port(port)
                .build());
    }
}
