/*
 * Manages two multicast UDP sockets for one group and port. mMSocket is created unbound and is
 * used for sending and for reading datagrams that arrive at its own port, while mListenSocket is
 * bound to the group port to hear traffic sent to the group. A constructor works out a local
 * address, from the Wi-Fi connection when a Context is known or else from the interface open has
 * picked, and hands it to open. open resolves the group, picks the interface, creates both sockets
 * and joins them to the group. The receive methods block on one socket each, the send methods turn
 * strings into datagrams, and close (also called from finalize) leaves the group and closes both
 * sockets.
 */
package com.torletro.spark.upnp.ssdp;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.torletro.spark.utilities.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Locale;

public class MUSocket
{
    private static final String TAG = "MUSocket";
    
    /**
     * Group address paired with the port given to open; send(msg, bindAddr, bindPort) uses it as
     * the destination, and close uses it to leave the group.
     */
    private InetSocketAddress mMulticastGroup = null;
    private MulticastSocket mMSocket = null;
    private MulticastSocket mListenSocket = null;
    private Object mMSocketLock = new Object();
    /**
     * Interface owning the bind address, or null, in which case joinGroup and leaveGroup use the
     * socket's default interface.
     */
    private NetworkInterface mMulticastIf = null;
    private Context mContext = null;
    
    /**
     * The context is stored before getLocalAddress runs, so the Wi-Fi path is taken. Without a
     * context, getLocalAddressByJava returns "" here because open has not yet set the group or
     * interface, and open then joins the group on the system's default interface.
     */
    public MUSocket(int port, String multicastGroup, Context context)
    {
        if (context != null)
        {
            this.mContext = context;
        }
        String bindAddr = getLocalAddress();
        open(bindAddr, port, multicastGroup);
    }
    
    /**
     * open runs before the context is stored, so only the given bindAddr decides the interface;
     * the context matters only for later getLocalAddress calls.
     */
    public MUSocket(String bindAddr, int port, String multicastGroup, Context context)
    {
        open(bindAddr, port, multicastGroup);
        if (context != null)
        {
            this.mContext = context;
        }
    }
    
    /**
     * Same as the four-argument constructor with no context, so getLocalAddress later falls back
     * to the interface lookup.
     */
    public MUSocket(String bindAddr, int port, String multicastGroup)
    {
        this(bindAddr, port, multicastGroup, null);
    }
    
    @Override
    protected void finalize()
    {
        close();
    }
    
    public String getLocalAddress()
    {
        return mContext != null ? getLocalAddressByWifiManager(mContext) : getLocalAddressByJava();
    }
    
    /**
     * Get local IP address for wifi
     */
    protected String getLocalAddressByWifiManager(Context context)
    {
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();
        String ip = String.format(Locale.ENGLISH, "%d.%d.%d.%d", (ipAddress & 0xff), (ipAddress >> 8 & 0xff), 
                        (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
        Logger.error(TAG, "getLocalAddressByWifiManager get ip: " + ip);
        return ip;
    }
    
    /**
     * Get local IP address by Java, picking the first address of the multicast interface
     * that has the same IP version as the multicast group.
     */
    protected String getLocalAddressByJava()
    {
        Logger.error(TAG, "getLocalAddressByJava!!");
        if (mMulticastGroup == null || mMulticastIf == null)
        {
            return "";
        }
        InetAddress mcastAddr = mMulticastGroup.getAddress(); //multicast group address
        Enumeration<InetAddress> addrs = mMulticastIf.getInetAddresses(); //addresses associated with this NIC
        InetAddress addr = null;
        while (addrs.hasMoreElements())
        {
            addr = addrs.nextElement();
            // The first address of the group's family wins, so with an IPv6 group a link-local
            // address can be returned if the interface lists it first; addresses of the other
            // family are skipped.
            if (mcastAddr instanceof Inet6Address && addr instanceof Inet6Address)
            {
                /*
                 * @todo: maybe, link local addresses are needed to be handled distinguisher
                 * unique local addresses are also possible..
                 */
                return addr.getHostAddress();
            }
            if (mcastAddr instanceof Inet4Address && addr instanceof Inet4Address)
            {
                return addr.getHostAddress();
            }
        }
        return "";
    }
    
    public int getLocalPort()
    {
        return mMSocket.getLocalPort();
    }
    
    public String getMulticastGroup()
    {
        return mMulticastGroup.getAddress().getHostAddress();
    }
    
    public boolean open(InetAddress bindAddr, int port, String multicastGroup)
    {
        boolean result = true;
        try
        {
            mMulticastGroup = new InetSocketAddress(InetAddress.getByName(multicastGroup), port);
            // getByInetAddress yields null when no interface has that address, which leaves the
            // interface choice to the system.
            mMulticastIf = bindAddr == null ? null : NetworkInterface.getByInetAddress(bindAddr);
            
            // Reuse must be set before any bind for it to take effect; mMSocket is never bound
            // here, unlike mListenSocket below.
            mMSocket = new MulticastSocket(null);
            mMSocket.setReuseAddress(true);
            mMSocket.joinGroup(mMulticastGroup, mMulticastIf);
            
            mListenSocket = new MulticastSocket(null);
            mListenSocket.setReuseAddress(true);
            // Port-only address binds the wildcard, so datagrams for this port on any local
            // address reach mListenSocket.
            InetSocketAddress bindSockAddr = new InetSocketAddress(port);
            mListenSocket.bind(bindSockAddr);
            mListenSocket.joinGroup(mMulticastGroup, mMulticastIf);
        }
        catch (Exception e)
        {
            // A failure partway leaves the fields holding whatever was assigned before it, so a
            // later close may find mMSocket set although the join never completed.
            Logger.warning(TAG, e);
            result = false;
        }
        return result;
    }
    
    public boolean open(String bindAddr, int port, String multicastGroup)
    {
        boolean result = true;
        try
        {
            // A bind address that fails to resolve is logged and reported as false. An empty one
            // (none known) leaves the interface to the system, not to loopback.
            result = open(bindAddr.length() == 0 ? null : InetAddress.getByName(bindAddr), port, multicastGroup);
        }
        catch (Exception e)
        {
            Logger.warning(TAG, e);
            result = false;
        }
        return result;
    }
    
    /**
     * Each socket leaves the group before it is closed. An exception at any step is logged,
     * closes both sockets and returns false. Nothing runs when mMSocket was never created.
     */
    public boolean close()
    {
        boolean result = true;
        Logger.debug(TAG, "[close]");
        if (mMSocket != null)
        {
            try
            {
                Logger.debug(TAG, "[close] mMSocket leaving group");
                // Leaving must come before close, because leaveGroup on a closed socket throws.
                mMSocket.leaveGroup(mMulticastGroup, mMulticastIf);
                Logger.debug(TAG, "[close] mMSocket closing socket");
                mMSocket.close();
                Logger.debug(TAG, "[close] mListenSocket leaving group");
                mListenSocket.leaveGroup(mMulticastGroup, mMulticastIf);
                Logger.debug(TAG, "[close] mListenSocket closing socket");
                mListenSocket.close();
            }
            catch (Exception e)
            {
                Logger.warning(TAG, e);
                mMSocket.close(); // closed even when leaving the group failed
                if (mListenSocket != null)
                    mListenSocket.close();
                return false;
            }
            Logger.debug(TAG, "[close] done");
        }
        return result;
    }
    
    public boolean isClosed()
    {
        return mMSocket.isClosed();
    }
    
    public DatagramPacket receive()
    {
        // A datagram longer than 2048 bytes is cut to the buffer size; dp.getLength() gives how
        // much was filled.
        byte[] buf = new byte[2048];
        final DatagramPacket dp = new DatagramPacket(buf, buf.length);
        try
        {
            Logger.debug(TAG, "[receive] socket receiving ...");
            // Blocks until a datagram arrives; a close from another thread ends the wait with an
            // exception, which shows up here as null.
            mMSocket.receive(dp);
        }
        catch (Exception e)
        {
            Logger.warning(TAG, e);
            return null;
        }
        Logger.debug(TAG, "[receive] returning datagram packet");
        return dp;
    }

    public DatagramPacket lreceive()
    {
        byte[] buf = new byte[2048];
        final DatagramPacket dp = new DatagramPacket(buf, buf.length);
        try
        {
            Logger.debug(TAG, "[lreceive] socket receiving ...");
            // Reads from the socket bound to the group port, where NOTIFY traffic sent to the
            // group lands.
            mListenSocket.receive(dp);
        }
        catch (Exception e)
        {
            Logger.warning(TAG, e);
            return null;
        }
        Logger.debug(TAG, "[lreceive] returning datagram packet");
        return dp;
    }
    
    public boolean send(String msg, String bindAddr, int bindPort)
    {
        try
        {
            MulticastSocket msock = null;
            // With no address or a non-positive port, the temporary socket takes an ephemeral port
            // on the wildcard address.
            if (bindAddr == null || bindPort <= 0)
            {
                msock = new MulticastSocket();
            }
            else
            {
                msock = new MulticastSocket(null);
                msock.bind(new InetSocketAddress(bindAddr, bindPort));
            }
            // Encoded with the platform default charset.
            byte[] data = msg.getBytes();
            // The destination is always the group and port from open; bindAddr and bindPort only
            // set the source.
            DatagramPacket dgmPacket = new DatagramPacket(data, data.length, mMulticastGroup);
            msock.send(dgmPacket);
            // Each call uses its own socket and closes it once the message has gone out.
            msock.close();
            return true;
        } catch (Exception e) {
            Logger.warning(TAG, e);
        }
        return false;
    }
    
    public boolean send(String addr, int port, String msg)
    {
        boolean result = true;
        try
        {
            InetAddress inetAddr = InetAddress.getByName(addr);
            byte[] buf = msg.getBytes();
            DatagramPacket packet = new DatagramPacket(buf, buf.length, inetAddr, port);
            Logger.debug(TAG, "[send] socket sending ...");
            // Sent from mMSocket, so any reply is addressed to its port and can be read with
            // receive.
            mMSocket.send(packet);
        }
        catch (Exception e)
        {
            // The local address and port are logged only while the socket is open.
            if (!mMSocket.isClosed())
            {
                Logger.warning(TAG, "addr = " + mMSocket.getLocalAddress().getHostName());
                Logger.warning(TAG, "port = " + mMSocket.getLocalPort());
            }
            Logger.warning(TAG, e);
            result = false;
        }
        return result;
    }
    
    /**
     * Send from the local multicast socket to the given multicast group.
     */
    public boolean msend(String group, int port, String msg)
    {
        // Stays false unless send returns normally.
        boolean result = false;
        try
        {
            InetAddress multicastGroup = InetAddress.getByName(group);
            byte[] buf = msg.getBytes();
            DatagramPacket packet = new DatagramPacket(buf, buf.length, multicastGroup, port);
            Logger.debug(TAG, "[msend] socket msending ...");
            mMSocket.send(packet);
            result = true;
        }
        catch (UnknownHostException uhe)
        {
            Logger.warning(TAG, "multicast group = " + group);
            Logger.warning(TAG, uhe);
        }
        catch (IOException e)
        {
            InetAddress inetAddr = mMSocket.getLocalAddress();
            if (inetAddr != null)
            {
                Logger.warning(TAG, "addr = " + inetAddr.getHostName());
                Logger.warning(TAG, "port = " + mMSocket.getLocalPort());
            }
            Logger.warning(TAG, e);
        }
        return result;
    }
}
