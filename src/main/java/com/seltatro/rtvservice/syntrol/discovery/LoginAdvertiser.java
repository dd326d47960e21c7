package com.seltatro.rtvservice.syntrol.discovery;

import android.content.Context;

import com.seltatro.rtvservice.RuulaiTVApi;
import com.seltatro.rtvservice.syntrol.device.DeviceUtils;

import java.net.InetAddress;

/**
 * Announces this device by reporting its "host:port" address through RuulaiTVApi.login instead of
 * multicast.
 */
public class LoginAdvertiser implements Advertiser {
    private final Context context;
    private final int port;

    public LoginAdvertiser(Context context, int port) {
        this.context = context;
        this.port = port;
    }

    @Override
    public void publish() {
        InetAddress localAddress = DeviceUtils.getLocalAddress(context);
        // With no local address nothing is sent at all; there is no retry here.
        if (localAddress != null) {
            String host = localAddress.getHostAddress();
            RuulaiTVApi.login(context, String.format("%s:%d", host, port));
        }
    }

    /**
     * Nothing to undo, since login registers no local resource.
     */
    @Override
    public void stop() {

    }
}
