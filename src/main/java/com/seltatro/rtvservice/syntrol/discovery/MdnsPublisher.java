/*
 * Announces a "_syntrol._tcp.local." service over mDNS with JmDNS, bound to the local address,
 * with the service's UUID as the JmDNS name and the port repeated in a "cport" text entry. publish
 * may be called repeatedly: a live JmDNS instance is stopped first, so a publisher keeps at most
 * one. A Wi-Fi multicast lock is taken before registering and released in stop.
 */
package com.seltatro.rtvservice.syntrol.discovery;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.seltatro.rtvservice.syntrol.SyntrolService;
import com.seltatro.rtvservice.syntrol.device.DeviceUtils;

import java.util.HashMap;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class MdnsPublisher implements Advertiser {
    private static final String LOG_TAG = MdnsPublisher.class.getSimpleName();
    private final Context context;
    private final String serviceName;
    private final int port;

    private ServiceInfo serviceInfo;
    private JmDNS jmdns;
    private WifiManager.MulticastLock multicastLock = null;

    public MdnsPublisher(Context context, String serviceName, int port) {
        this.context = context;
        this.serviceName = serviceName;
        this.port = port;
    }

    @Override
    public void publish() {
        if (jmdns != null) {
            stop();
        }
        try {
            jmdns = JmDNS.create(DeviceUtils.getLocalAddress(context), SyntrolService.getInstance().getUUID());
            jmdns.unregisterAllServices();
            Map<String, String> values = new HashMap<String, String>();
            values.put("cport", String.valueOf(port));
            // Weight and priority are both 0, and the same port appears both as the service port
            // and in the cport entry.
            serviceInfo = ServiceInfo.create(
                    "_syntrol._tcp.local.",
                    serviceName, port,
                    0, 0,
                    values);

            // The multicast lock keeps the Wi-Fi stack from filtering out incoming multicast
            // packets, which is how mDNS queries arrive.
            acquireMulticastLock();
            jmdns.registerService(serviceInfo);
            Log.d(LOG_TAG, "publish success " + serviceName + ":" + port);
        } catch (Exception e) {
            // Failures are only logged, and jmdns may stay set; the next publish or stop closes
            // it.
            Log.e(LOG_TAG, "JmDNS failed ", e);
        }
    }

    private void acquireMulticastLock() {
        // A lock still held is released before a new one is created, so a single acquisition is
        // outstanding. Because reference counting is on, the one release in releaseMulticastLock
        // frees it.
        if (multicastLock != null && multicastLock.isHeld()) {
            multicastLock.release();
        }
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        multicastLock = wifiManager.createMulticastLock("SyntrolLock");
        multicastLock.setReferenceCounted(true);
        multicastLock.acquire();
    }

    private void releaseMulticastLock() {
        if (multicastLock != null && multicastLock.isHeld()) {
            multicastLock.release();
            multicastLock = null;
        }
    }

    @Override
    public void stop() {
        Log.d(LOG_TAG, "destory service");
        try {
            releaseMulticastLock();
            // If stop runs before any publish, jmdns is null here. The exception is caught and
            // logged after the lock is already released, and jmdns is reset either way.
            jmdns.unregisterAllServices();
            jmdns.close();
        } catch (Exception e) {
            Log.e(LOG_TAG, "destroy service fail " + e);
        }
        jmdns = null;
    }
}
