/*
 * Holds integer codes for input kinds and mouse event flags as static fields.
 */
package com.torletro.remotecontrol;

public class RemoteInputConstant {
    public static int INPUT_MOUSE=0x0000; 
    static int INPUT_KEYBOARD=0x0001; 
    static int INPUT_HARDWARE=0x0002; 
    
    /**
     * Each mouse flag is a distinct single bit, so flags combine by OR: LEFTDOWN|MOVE is 0x0003.
     */
    static int MOUSEEVENTF_ABSOLUTE=0x8000; 
    static int MOUSEEVENTF_LEFTDOWN=0x0002; 
    static int MOUSEEVENTF_LEFTUP=0x0004; 
    static int MOUSEEVENTF_MIDDLEDOWN=0x0020; 
    static int MOUSEEVENTF_MIDDLEUP=0x0040; 
    static int MOUSEEVENTF_MOVE=0x0001; 
    static int MOUSEEVENTF_RIGHTDOWN=0x0008; 
    static int MOUSEEVENTF_RIGHTUP=0x0010; 
    static int MOUSEEVENTF_WHEEL=0x0800; 
    static int MOUSEEVENTF_XDOWN=0x0080; 
    static int MOUSEEVENTF_XUP=0x0100; 
}
