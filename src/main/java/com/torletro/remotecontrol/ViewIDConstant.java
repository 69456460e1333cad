/*
 * Integer ids for the top-level views and the tutorial sub-layouts. The fields are static but not
 * final, so they can be reassigned.
 */
package com.torletro.remotecontrol;

public class ViewIDConstant {
    static int VIEWID_TUTORIAL = 0;
    static int VIEWID_SCANNING = 1;
    static int VIEWID_SELECT_MODULE = 2;
    static int VIEWID_CONTROL_PANEL = 3;
    static int VIEWID_MORE_OPTION = 4;

    //sub layout ID
    static  int TUTORIAL_VIEWID_NAVIGATION = 0;
    static  int TUTORIAL_VIEWID_PLAYBACK_CTRL = 1;

}
