/*
 * Sends remote-control commands to a media player over HTTP for button-style commands and over UDP
 * for mouse input. Each public button method names a command and an optional parameter and hands
 * them to sendHttpCommand, which queues the work on the shared thread pool and picks the request
 * format from the player's API version. For version 2, the command name is looked up in
 * mCommandMap to get the endpoint, the name and any fixed action. For any other version, the raw
 * name is POSTed to the control URL. Player and device info are set at construction and read by
 * every request.
 */
package com.torletro.remotecontrol;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ServiceRemoteControl
{
    private static final String TAG = ServiceRemoteControl.class.getSimpleName();

    private UDPRequestSender mUDPRequestSender = null;
    private MainActivity     mHostActivity     = null;
    private MainUtilCore     mMainUtilCore     = null;
    /**
     * Read by the requests for the API version, token, passkey, app ID, relative path and UDP
     * port.
     */
    PlayerInfo mPlayerInfo = null;
    /**
     * Supplies the control URL that starts each HTTP request and the IP address that mouse packets
     * go to.
     */
    UPnPDeviceInfo mDeviceInfo = null;
    /**
     * Keyed by the command name the public methods pass in, and filled by the constructor. Under
     * API version 2, a name with no entry sends nothing and yields an empty response.
     */
    HashMap<String, CmdUnit> mCommandMap = new HashMap<String, CmdUnit>();

    public ServiceRemoteControl(MainActivity app, PlayerInfo playerInfo, UPnPDeviceInfo deviceInfo)
    {
        mHostActivity = app;
        // The core and the UDP sender are fetched from the host once, so the host must already
        // have them when this object is built.
        mMainUtilCore = mHostActivity.getMainUtilCore();
        mUDPRequestSender = mHostActivity.getUDPRequestSender();
        mPlayerInfo = playerInfo;
        mDeviceInfo = deviceInfo;
        initCommandMap();
    }

    //api: send_nav_cmd, send_mc_cmd ...
    //name: Arrow, Enter, PlayPause, ...
    //action: Up, Down, In, Out, ...
    class CmdUnit
    {
        String mApi = "";
        String mCommand = "";
        String mName = "";
        /**
         * When non-empty, this replaces whatever parameter the caller passed, so ZoomIn always
         * sends action=In.
         */
        String mAction = "";

        public CmdUnit(String api, String command, String name, String action)
        {
            mApi = api;
            mCommand = command;
            mName = name;
            mAction = action;
        }
    }

    /**
     * Each key maps to an endpoint, the name sent as name=, and an optional fixed action. In every
     * entry the key and the command text are the same.
     */
    private void initCommandMap()
    {
        //Navigation
        mCommandMap.put("Up", new CmdUnit("send_nav_cmd", "Up", "Arrow", "Up"));
        mCommandMap.put("Down", new CmdUnit("send_nav_cmd", "Down", "Arrow", "Down"));
        mCommandMap.put("Left", new CmdUnit("send_nav_cmd", "Left", "Arrow", "Left"));
        mCommandMap.put("Right", new CmdUnit("send_nav_cmd", "Right", "Arrow", "Right"));
        mCommandMap.put("Subtitle", new CmdUnit("send_nav_cmd", "Subtitle", "SelectStream", "Subtitle"));
        mCommandMap.put("Language", new CmdUnit("send_nav_cmd", "Language", "SelectStream", "Language"));
        mCommandMap.put("Angle", new CmdUnit("send_nav_cmd", "Angle", "SelectStream", "Angle"));
        mCommandMap.put("Red", new CmdUnit("send_nav_cmd", "Red", "ColorKey", "Red"));
        mCommandMap.put("Green", new CmdUnit("send_nav_cmd", "Green", "ColorKey", "Green"));
        mCommandMap.put("Blue", new CmdUnit("send_nav_cmd", "Blue", "ColorKey", "Blue"));
        mCommandMap.put("Yellow", new CmdUnit("send_nav_cmd", "Yellow", "ColorKey", "Yellow"));

        mCommandMap.put("Menu", new CmdUnit("send_nav_cmd", "Menu", "Menu", ""));
        mCommandMap.put("FanView", new CmdUnit("send_nav_cmd", "FanView", "Chapter", ""));
        mCommandMap.put("OK", new CmdUnit("send_nav_cmd", "OK", "Enter", ""));
        mCommandMap.put("Return", new CmdUnit("send_nav_cmd", "Return", "Return", ""));
        mCommandMap.put("Back", new CmdUnit("send_nav_cmd", "Back", "Back", ""));
        mCommandMap.put("Info", new CmdUnit("send_nav_cmd", "Info", "Info", ""));
        mCommandMap.put("PlayPause", new CmdUnit("send_mc_cmd", "PlayPause", "PlayPause", ""));
        mCommandMap.put("Stop", new CmdUnit("send_mc_cmd", "Stop", "Stop", ""));
        mCommandMap.put("Previous", new CmdUnit("send_mc_cmd", "Previous", "Previous", ""));
        mCommandMap.put("Next", new CmdUnit("send_mc_cmd", "Next", "Next", ""));
        mCommandMap.put("FastForward", new CmdUnit("send_mc_cmd", "FastForward", "FastForward", ""));
        mCommandMap.put("Backward", new CmdUnit("send_mc_cmd", "Backward", "Backward", ""));
        mCommandMap.put("SelectSubtitle", new CmdUnit("send_mc_cmd", "SelectSubtitle", "SelectSubtitle", ""));
        mCommandMap.put("SelectLanguage", new CmdUnit("send_mc_cmd", "SelectLanguage", "SelectLanguage", ""));
        mCommandMap.put("TrickSeek", new CmdUnit("send_mc_cmd", "TrickSeek", "TrickSeek", ""));
        mCommandMap.put("SkipBackward", new CmdUnit("send_mc_cmd", "SkipBackward", "SkipBackward", ""));
        mCommandMap.put("SkipForward", new CmdUnit("send_mc_cmd", "SkipForward", "SkipForward", ""));
        mCommandMap.put("ZoomIn", new CmdUnit("send_dc_cmd", "ZoomIn", "Zoom", "In"));
        mCommandMap.put("ZoomOut", new CmdUnit("send_dc_cmd", "ZoomOut", "Zoom", "Out"));
        mCommandMap.put("RotateLeft", new CmdUnit("send_dc_cmd", "RotateLeft", "Rotate", "Left"));
        mCommandMap.put("RotateRight", new CmdUnit("send_dc_cmd", "RotateRight", "Rotate", "Right"));
        mCommandMap.put("VolumeUp", new CmdUnit("send_ac_cmd", "VolumeUp", "Volume", "Up"));
        mCommandMap.put("VolumeDown", new CmdUnit("send_ac_cmd", "VolumeDown", "Volume", "Down"));
        mCommandMap.put("Mute", new CmdUnit("send_ac_cmd", "Mute", "Mute", ""));

        mCommandMap.put("SelectModule", new CmdUnit("send_custom_cmd", "SelectModule", "SelectMediaLib", ""));
        mCommandMap.put("LaunchApp", new CmdUnit("send_custom_cmd", "LaunchApp", "LaunchApp", "FullScreen"));

        mCommandMap.put("GetPlayerInfo", new CmdUnit("get_player_info", "GetPlayerInfo", "GetPlayerInfo", ""));
    }

    /**
     * The listener is called from the pool task, not on the caller's thread. Under API version 2
     * it receives the body of the GET. Under any other version the POST result is not read, so the
     * listener gets an empty string.
     */
    private void sendHttpCommand(final String cmd, final String param, final RemoteCmdResponseHandler listener)
    {
        mMainUtilCore.m_threadpool.submit(new Runnable()
        {
            @Override
            public void run()
            {
                String responseStr = "";
                if(mPlayerInfo.mApiVersion == 2)
                {
                    responseStr = sendHttpCommand20(cmd, param);
                }
                else
                {
                    sendHttpCommand10(cmd, param);
                }

                if(listener != null)
                {
                    listener.onRemoteCmdResponse(cmd, param, responseStr);
                }
            }
        });
    }

    /**
     * Uses the same version dispatch as the listener form but discards the response. Every button
     * method takes this path.
     */
    private void sendHttpCommand(final String cmd, final String param)
    {
        mMainUtilCore.m_threadpool.submit(new Runnable()
        {
            @Override
            public void run()
            {
                if(mPlayerInfo.mApiVersion == 2)
                {
                    sendHttpCommand20(cmd, param);
                }
                else
                {
                    sendHttpCommand10(cmd, param);
                }
            }
        });
    }

    private void sendHttpCommand10(String cmd, String param)
    {
        String target = Utility.encodeURIComponent(mPlayerInfo.mAppID);
        // Example: stop() gives controlUrl?cmd=Stop&Target=<encoded app ID>&FreeVersion=0 or
        // 1&passKey=<encoded passkey>. The command name is sent as given, without consulting
        // mCommandMap.
        String cmdUrl = mDeviceInfo.mControlUrl + "?cmd=" + cmd + "&Target=" + target;
        // An empty param adds no Tab. seekBegin, for example, adds &Tab=Begin.
        if(param.length() > 0)
        {
            cmdUrl += "&Tab=" + param;
        }

        cmdUrl += "&FreeVersion=" + (mMainUtilCore.isFreeVersion() ? 1 : 0);
        cmdUrl += "&passKey=" + Utility.encodeURIComponent(mPlayerInfo.mPasskey);

        Utility.performHttpRequest(cmdUrl, "POST");
    }

    private String sendHttpCommand20(String cmd, String param)
    {
        String responseStr = "";


        // A command with no map entry skips the request and returns the empty string.
        if(mCommandMap.containsKey(cmd))
        {
            CmdUnit cmdUnit = mCommandMap.get(cmd);
            if(cmdUnit.mAction.length() > 0)
            {
                param = cmdUnit.mAction;
            }

            // Example: ZoomIn gives controlUrl + relativePath +
            // /send_dc_cmd?apiver=2.0&token=<encoded token>&name=Zoom&action=In. seekForward(5)
            // keeps its own param because TrickSeek has no fixed action, giving
            // /send_mc_cmd?...&name=TrickSeek&action=SeekForward_5.
            String cmdUrl = mDeviceInfo.mControlUrl + mPlayerInfo.mRelativePath;

            cmdUrl += '/'+cmdUnit.mApi;
            //apiver
            cmdUrl += "?apiver=2.0";
            //token
            String encodedToken = Utility.encodeURIComponent(mPlayerInfo.mToken);
            cmdUrl += "&token=" + encodedToken;

            //name
            cmdUrl += "&name=" + cmdUnit.mName;
            //action
            if(param.length() > 0)
            {
                cmdUrl += "&action=" + param;
            }

            HttpRequestInfo httpRequestInfo = Utility.performHttpRequest(cmdUrl, "GET");
            responseStr = httpRequestInfo.getResultString();
        }

        return responseStr;
    }

    /**
     * Requests player info for the AudioSubInfo section. Under version 2 this goes to
     * get_player_info with name=GetPlayerInfo&action=AudioSubInfo, and the listener receives the
     * reply body.
     */
    public void AudioSubInfo(RemoteCmdResponseHandler listener)
    {
        sendHttpCommand("GetPlayerInfo", "AudioSubInfo", listener);
    }

    /**
     * Under version 2 this goes to send_nav_cmd with the wire name Enter rather than OK.
     */
    public void Ok()
    {
        String cmd = "OK";
        String param = "";
        sendHttpCommand(cmd, param);
    }

    public void Return()
    {
        String cmd = "Return";
        String param = "";
        sendHttpCommand(cmd, param);
    }

    public void back()
    {
        String cmd = "Back";
        String param = "";
        sendHttpCommand(cmd, param);
    }

    /**
     * Up, Down, Left and Right all go to send_nav_cmd with name=Arrow and the direction as the
     * action.
     */
    public void Up()
    {
        String cmd = "Up";
        String param = "";
        sendHttpCommand(cmd, param);
    }

    public void Down()
    {
        String cmd = "Down";
        String param = "";
        sendHttpCommand(cmd, param);
    }

    public void Left()
    {
        String cmd = "Left";
        String param = "";
        sendHttpCommand(cmd, param);
    }

    public void Right()
    {
        String cmd = "Right";
        String param = "";
        sendHttpCommand(cmd, param);
    }

    public void info()
    {
        String cmd = "Info";
        String param = "";
        sendHttpCommand(cmd, param);
    }

    public void menu()
    {
        String cmd = "Menu";
        String param = "";
        sendHttpCommand(cmd, param);
    }

    public void startApplication()
    {
        String cmd = "StartApplication";
        String param = "";
        sendHttpCommand(cmd, param);
    }

    /**
     * Under version 2, the map entry makes this always carry action=FullScreen.
     */
    public void launchApp()
    {
        String cmd = "LaunchApp";
        String param = "";
        sendHttpCommand(cmd, param);
    }

    /**
     * Zoom and rotate commands go to send_dc_cmd, and the map fixes the action to In, Out, Left or
     * Right.
     */
    public void zoomIn()
    {
        String cmd = "ZoomIn";
        String param = "";
        sendHttpCommand(cmd, param);
    }

    public void zoomOut()
    {
        String cmd = "ZoomOut";
        String param = "";
        sendHttpCommand(cmd, param);
    }

    public void rotateLeft()
    {
        String cmd = "RotateLeft";
        String param = "";
        sendHttpCommand(cmd, param);
    }

    public void rotateRight()
    {
        String cmd = "RotateRight";
        String param = "";
        sendHttpCommand(cmd, param);
    }

    /**
     * Volume commands go to send_ac_cmd with name=Volume and action Up or Down. Mute sends no
     * action.
     */
    public void volumeUp()
    {
        String cmd = "VolumeUp";
        String param = "";
        sendHttpCommand(cmd, param);
    }

    public void volumeDown()
    {
        String cmd = "VolumeDown";
        String param = "";
        sendHttpCommand(cmd, param);
    }

    public void mute()
    {
        String cmd = "Mute";
        String param = "";
        sendHttpCommand(cmd, param);
    }

    public void fastForward()
    {
        String cmd = "FastForward";
        String param = "";
        sendHttpCommand(cmd, param);
    }

    public void backward()
    {
        String cmd = "Backward";
        String param = "";
        sendHttpCommand(cmd, param);
    }

    public void playPause()
    {
        String cmd = "PlayPause";
        String param = "";
        sendHttpCommand(cmd, param);
    }


    public void stop()
    {
        String cmd = "Stop";
        String param = "";
        sendHttpCommand(cmd, param);
    }


    public void next()
    {
        String cmd = "Next";
        String param = "";
        sendHttpCommand(cmd, param);
    }


    public void previous()
    {
        String cmd = "Previous";
        String param = "";
        sendHttpCommand(cmd, param);
    }

    /**
     * seekBegin and seekEnd send TrickSeek with Begin or End as the action, or as Tab in the older
     * format.
     */
    public void seekBegin()
    {
        String cmd = "TrickSeek";
        String param = "Begin";
        sendHttpCommand(cmd, param);
    }

    public void seekEnd()
    {
        String cmd = "TrickSeek";
        String param = "End";
        sendHttpCommand(cmd, param);
    }

    /**
     * step is appended as decimal text, so a step of 10 gives SeekForward_10. No range check is
     * made.
     */
    public void seekForward(int step)
    {
        String cmd = "TrickSeek";
        String param = "SeekForward_"+step;
        sendHttpCommand(cmd, param);
    }

    public void seekBackward(int step)
    {
        String cmd = "TrickSeek";
        String param = "SeekBackward_"+step;
        sendHttpCommand(cmd, param);
    }

    /**
     * The millisecond count is sent as decimal text: 5000 becomes action=5000, or Tab=5000 in the
     * older format.
     */
    public void skipBackward(int milliseconds)
    {
        String cmd = "SkipBackward";
        String param = String.valueOf(milliseconds);
        sendHttpCommand(cmd, param);
    }

    public void skipForward(int milliseconds)
    {
        String cmd = "SkipForward";
        String param = String.valueOf(milliseconds);
        sendHttpCommand(cmd, param);
    }


    /**
     * Subtitle and Language go to send_nav_cmd as SelectStream with Subtitle or Language as the
     * action. SelectSubtitle and SelectLanguage below go to send_mc_cmd and send the chosen ID as
     * the action.
     */
    public void subtitle()
    {
        String cmd = "Subtitle";
        String param = "";
        sendHttpCommand(cmd, param);
    }

    public void language()
    {
        String cmd = "Language";
        String param = "";
        sendHttpCommand(cmd, param);
    }

    public void SelectSubtitle(int subtitleId)
    {
        String cmd = "SelectSubtitle";
        String param = String.valueOf(subtitleId);
        sendHttpCommand(cmd, param);
    }

    public void SelectLanguage(int languageId)
    {
        String cmd = "SelectLanguage";
        String param = String.valueOf(languageId);
        sendHttpCommand(cmd, param);
    }

    /**
     * The module name becomes the action of SelectMediaLib. For example, selectModule("Photo")
     * sends name=SelectMediaLib&action=Photo under version 2.
     */
    public void selectModule(String module)
    {
        String cmd = "SelectModule";
        String param = module;
        sendHttpCommand(cmd, param);
    }

    /**
     * Each colour key goes to send_nav_cmd with name=ColorKey and the colour as the action.
     */
    public void red()
    {
        String cmd = "Red";
        String param = "";
        sendHttpCommand(cmd, param);
    }

    public void green()
    {
        String cmd = "Green";
        String param = "";
        sendHttpCommand(cmd, param);
    }

    public void blue()
    {
        String cmd = "Blue";
        String param = "";
        sendHttpCommand(cmd, param);
    }

    public void yellow()
    {
        String cmd = "Yellow";
        String param = "";
        sendHttpCommand(cmd, param);
    }

    /**
     * Always uses the version 2 URL form regardless of mApiVersion, and runs on a new thread
     * rather than the shared pool. The POST body is a JSON object with action set to "normal" and
     * text set to the given text. The response code is only logged.
     */
    public void sendKeyboardText(String text)
    {
        String cmdUrl = mDeviceInfo.mControlUrl + mPlayerInfo.mRelativePath + "/put_text_input";
        String apiver = "?apiver=2.0";
        String encodedToken = Utility.encodeURIComponent(mPlayerInfo.mToken);
        String token = "&token=" + encodedToken;

        cmdUrl += apiver + token;

        Map<String, Object> map = new HashMap<>();
        map.put("action", "normal");
        map.put("text", text);
        JSONObject jsonObj = new JSONObject(map);


        final String finalCmdUrl = cmdUrl;
        Thread thread = new Thread(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        String postBodyStr = jsonObj.toString();
                        HttpRequestInfo httpRequestInfo = Utility.performHttpRequest(finalCmdUrl, "POST", postBodyStr);
                        Log.e(TAG, "sendKeyboardText getResponseCode:" + httpRequestInfo.getResponseCode());
                    }
                }
        );
        thread.start();
    }

    /**
     * Sends a button-down packet and then a button-up packet from one pool task, so the two keep
     * their order. Both packets carry the move flag with zero in the slots that sendMouseMove
     * fills with dx and dy.
     */
    public void sendMouseLClick()
    {
        mMainUtilCore.m_threadpool.submit(new Runnable()
        {
            @Override
            public void run()
            {
                int dwFlags = RemoteInputConstant.MOUSEEVENTF_LEFTDOWN | RemoteInputConstant.MOUSEEVENTF_MOVE;
                mUDPRequestSender.sendRemoteCommandV2(mDeviceInfo.mLocationIP, mPlayerInfo.mUdpPort, 0x4B4D, 32,
                        0, RemoteInputConstant.INPUT_MOUSE, 0, 0, 0, dwFlags, 0);
                dwFlags = RemoteInputConstant.MOUSEEVENTF_LEFTUP | RemoteInputConstant.MOUSEEVENTF_MOVE;
                mUDPRequestSender.sendRemoteCommandV2(mDeviceInfo.mLocationIP, mPlayerInfo.mUdpPort, 0x4B4D, 32,
                        0, RemoteInputConstant.INPUT_MOUSE, 0, 0, 0, dwFlags, 0);
            }
        });
    }

    /**
     * Uses the same down-then-up order as the left click, with the right-button flags.
     */
    public void sendMouseRClick()
    {
        mMainUtilCore.m_threadpool.submit(new Runnable()
        {
            @Override
            public void run()
            {
                int dwFlags = RemoteInputConstant.MOUSEEVENTF_RIGHTDOWN | RemoteInputConstant.MOUSEEVENTF_MOVE;
                mUDPRequestSender.sendRemoteCommandV2(mDeviceInfo.mLocationIP, mPlayerInfo.mUdpPort, 0x4B4D, 32,
                        0, RemoteInputConstant.INPUT_MOUSE, 0, 0, 0, dwFlags, 0);
                dwFlags = RemoteInputConstant.MOUSEEVENTF_RIGHTUP | RemoteInputConstant.MOUSEEVENTF_MOVE;
                mUDPRequestSender.sendRemoteCommandV2(mDeviceInfo.mLocationIP, mPlayerInfo.mUdpPort, 0x4B4D, 32,
                        0, RemoteInputConstant.INPUT_MOUSE, 0, 0, 0, dwFlags, 0);
            }
        });
    }

    /**
     * dx and dy go in the position slots, and only the move flag is set.
     */
    public void sendMouseMove(final int dx, final int dy)
    {
        mMainUtilCore.m_threadpool.submit(new Runnable()
        {
            @Override
            public void run()
            {
                mUDPRequestSender.sendRemoteCommandV2(mDeviceInfo.mLocationIP, mPlayerInfo.mUdpPort, 0x4B4D, 32,
                        0, RemoteInputConstant.INPUT_MOUSE, dx, dy, 0, RemoteInputConstant.MOUSEEVENTF_MOVE, 0);
            }
        });
    }

    /**
     * dy goes in the wheel slot with zero position deltas, and only the wheel flag is set.
     */
    public void sendMouseWheel(final int dy)
    {
        mMainUtilCore.m_threadpool.submit(new Runnable()
        {
            @Override
            public void run()
            {
                mUDPRequestSender.sendRemoteCommandV2(mDeviceInfo.mLocationIP, mPlayerInfo.mUdpPort, 0x4B4D, 32,
                        0, RemoteInputConstant.INPUT_MOUSE, 0, 0, dy, RemoteInputConstant.MOUSEEVENTF_WHEEL, 0);
            }
        });
    }

    /**
     * Sends GET controlUrl + "disconnect?apiver=2.0&token=<encoded token>" from the pool
     * regardless of API version. The response is not read.
     */
    public void disConnect()
    {
        mMainUtilCore.m_threadpool.submit(new Runnable()
        {
            @Override
            public void run()
            {
                String cmdUrl = mDeviceInfo.mControlUrl + "disconnect";
                String apiver = "?apiver=2.0";
                String encodedToken = Utility.encodeURIComponent(mPlayerInfo.mToken);
                String token = "&token=" + encodedToken;

                cmdUrl += apiver + token;
                Utility.performHttpRequest(cmdUrl, "GET");
            }
        });
    }
}
