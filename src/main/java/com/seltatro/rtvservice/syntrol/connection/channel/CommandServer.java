/*
 * A SocketServer that announces its port once it is listening. onStart builds an mDNS publisher
 * named after the device and a login advertiser, then publishes both. onStop stops them and drops
 * them.
 */
package com.seltatro.rtvservice.syntrol.connection.channel;

import android.content.Context;

import com.seltatro.rtvservice.syntrol.SyntrolService;
import com.seltatro.rtvservice.syntrol.connection.api.ConnectionListener;
import com.seltatro.rtvservice.syntrol.device.DeviceUtils;
import com.seltatro.rtvservice.syntrol.discovery.Advertiser;
import com.seltatro.rtvservice.syntrol.discovery.LoginAdvertiser;
import com.seltatro.rtvservice.syntrol.discovery.MdnsPublisher;

import java.util.ArrayList;
import java.util.List;

public class CommandServer extends SocketServer {

    private final List<Advertiser> advertisers = new ArrayList<>();

    protected CommandServer(Context context, ProtocolType protocol, ConnectionListener listener) {
        super(context, protocol, listener);
    }

    @Override
    void onStart() {
        Advertiser component = new MdnsPublisher(getContext(), DeviceUtils.getDeviceName(SyntrolService.getInstance()), getPort());
        advertisers.add(component);
        component = new LoginAdvertiser(getContext(), getPort());
        advertisers.add(component);

        for (Advertiser advertiser : advertisers) {
            advertiser.publish();
        }
    }

    @Override
    void onStop() {
        for (Advertiser advertiser : advertisers) {
            advertiser.stop();
        }
        // Clearing the list makes a repeated onStop do nothing (SocketServer calls onStop after a
        // failed start and again in stop), and keeps a later onStart from adding to old
        // advertisers.
        advertisers.clear();
    }
}
