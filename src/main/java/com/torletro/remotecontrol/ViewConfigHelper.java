package com.torletro.remotecontrol;

/**
 * This class wraps some options which are needed for launching app with specific view conveniently.
 */
public class ViewConfigHelper {

    /*** Tutorial page options ***/
    // tutorialPageJumpPage: To define the first jumped page index for launching tutorial page.
    // Default value is -1.
    int tutorialPageJumpPage = -1;
    // hideWelcome: is for hiding welcome view/image.
    Boolean tutorialPageHideWelcome = false;


    /*** NormalPageOptions ***/
    boolean autoConnect = true;

    /*** Control panel options ***/
    int controlPanelFirstSelectModule = 0;

    /***MoreOptions***/
    int moreOptionFirstView = 0;

}
