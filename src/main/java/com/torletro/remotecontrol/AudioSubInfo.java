/*
 * Carries audio track names, subtitle names and the selected index of each into
 * AudioSubtitleDialog; a subtitle index of -1 means Off.
 */
package com.torletro.remotecontrol;

import java.util.ArrayList;

class AudioSubInfo {
	int 							mAudioIdx = 0;
	int								mSubtitleIdx = 0;
	ArrayList<String>				mSubtitleList = null;
	ArrayList<String>				mAudioList = null;
}
