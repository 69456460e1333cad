/*
 * Wraps one UDPRemoteCommandSender so callers can pass a destination and field values directly and
 * never receive an exception, because every failure is only logged. The two methods that take an
 * address reapply the destination when it changes. The keyboard method sends to whatever
 * destination was set last.
 */
package com.torletro.remotecontrol;

import android.util.Log;

class UDPRequestSender {
    private String m_IP;
    private String m_port;
    private UDPRemoteCommandSender m_sender = null;
    private static final String TAG = UDPRequestSender.class.getSimpleName();

    /**
     * If the socket cannot be opened, m_sender stays null and the failure is only logged.
     */
    public UDPRequestSender() {
        try {
            m_sender = new UDPRemoteCommandSender();
            m_IP = "";
            m_port = "";
        } catch( Exception e ) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Stores the new pair even when setAddress threw, so a rejected address is not retried until a
     * different pair is passed.
     */
    public void updateIPPort( String _IP, String _port ) {
        if( m_IP != _IP || m_port != _port ) {
            try {
                m_sender.setAddress(_IP, _port);
            } catch( Exception e ) {
                Log.e(TAG, e.getMessage());
            }
            m_IP = _IP;
            m_port = _port;
        }
    }

    /**
     * All seven fields arrive as decimal strings; a non-numeric one throws NumberFormatException,
     * which is logged, and nothing is sent. The address update runs before parsing, so it takes
     * effect even then.
     */
    public void sendRemoteCommand( String _IP, String _port, String message_type, String auth_id, String dx, String dy, String mouseData, String dwFlags, String time ) {
        try {
            updateIPPort(_IP, _port );
            m_sender.sendRemoteCommand( Integer.parseInt(message_type), Integer.parseInt(auth_id), Integer.parseInt(dx), Integer.parseInt(dy), Integer.parseInt(mouseData), Integer.parseInt(dwFlags), Integer.parseInt(time) );
        } catch( Exception e ) {
            Log.e(TAG, e.getMessage());
        }
    }

    public void sendRemoteCommandV2(String _IP, String _port, int tag, int length, int token, int type, int dx, int dy, int mouseData, int dwFlags, int time ) {
        try {
            updateIPPort(_IP, _port );
            m_sender.sendRemoteCommandV2(tag, length, token, type, dx, dy, mouseData, dwFlags, time );
        } catch( Exception e ) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Takes no address, so it depends on an earlier updateIPPort or address-taking send having set
     * the destination.
     */
    public void sendRemoteKeyboardCommandV2(int tag, int length, int token, int type, int wVK, int wScan, int dwFlags, int time ) {
        try {
            m_sender.sendRemoteKeyboardCommandV2(tag, length, token, type, wVK, wScan, dwFlags, time );
        } catch( Exception e ) {
            Log.e(TAG, e.getMessage());
        }
    }

}
