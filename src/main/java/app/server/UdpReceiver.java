/*
 * Opens a UDP socket, either joined to a multicast group or plain unicast on a port, and logs the
 * length of each datagram received. Each constructor loops forever on receive, so it returns only
 * by throwing IOException and blocks the calling thread until then.
 */
package app.server;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;

public class UdpReceiver {

    public UdpReceiver(String group, int port) throws IOException {

        // The socket binds to port on all interfaces before joining the group that group resolves
        // to.
        MulticastSocket socket = new MulticastSocket(port);
        InetAddress inetAddress = InetAddress.getByName(group);
        socket.joinGroup(inetAddress);
        byte[] bytes = new byte[1316];
        // One 1316-byte buffer is reused for every packet. A larger datagram is cut down to 1316
        // bytes, and getLength reports only what fit.
        DatagramPacket packet = new DatagramPacket(bytes, 1316);
        while (true) {
            socket.receive(packet);

            Log.v("received", String.valueOf(packet.getLength()));
        }
    }

    public UdpReceiver(int port) throws IOException {

        // This binds a plain socket to port with no group membership and otherwise repeats the
        // same receive-and-log loop.
        DatagramSocket socket = new DatagramSocket(port);
        byte[] bytes = new byte[1316];
        DatagramPacket packet = new DatagramPacket(bytes, 1316);
        while (true) {
            socket.receive(packet);
            Log.v("received", String.valueOf(packet.getLength()));
        }
    }
}
