package ru.meldaria.android.app.image;

import mobi.melmevia.bm.video.VideoModeType;

/**
 * Width × height equals the pixel count: 480×360 = 172800, 320×240 = 76800, 640×480 = 307200. Any
 * other mode, BW480P included, uses 640×480. A null mode throws.
 */
public final class VideoModes {

	public static int getWidth(VideoModeType mode) {
		if (mode == null) {
			throw new IllegalArgumentException("Video mode is null");
		}
		switch (mode) {
		case BW360P:
		case C360P: return 480; 
		case BW240P:
		case C240P: return 320; 
		default: return 640;
		}
	}
	
	public static int getHeight(VideoModeType mode) {
		if (mode == null) {
			throw new IllegalArgumentException("Video mode is null");
		}
		switch (mode) {
		case BW360P:
		case C360P: return 360; 
		case BW240P:
		case C240P: return 240; 
		default: return 480;
		}
	}
	
	public static int getPixelCount(VideoModeType mode) {
		if (mode == null) {
			throw new IllegalArgumentException("Video mode is null");
		}
		switch (mode) {
		case BW360P:
		case C360P: return 172800; 
		case BW240P:
		case C240P: return 76800; 
		default: return 307200;
		}
	}
	
	public static boolean isBlackAndWhite(VideoModeType mode) {
		if (mode == null) {
			throw new IllegalArgumentException("Video mode is null");
		}
		switch (mode) {
		case BW360P:
		case BW240P:
		case BW480P:
			return true;
		default: return false;
		}
	}
	
}
