/*
 * Base callback for replies to remote commands; by default a reply is ignored.
 */
package com.torletro.remotecontrol;

public abstract class RemoteCmdResponseHandler {

    public void onRemoteCmdResponse(String cmd, String action, String response) {
    }
}
