/*
 * Pixel sizes and one request code; CenterActivity multiplies the sizes it uses by
 * Constant.getRatio() before applying them to views and bitmaps, so they scale with the real
 * screen.
 */
package com.seltatro.ruulaitv;

public interface IConstant {
    public static final int VIDEO_BASE_WIDTH = 1920;
    public static final int VIDEO_BASE_HEIGHT = 1080;

    public static final int LIVE_VIDEO_VIEW_WIDTH = 1200;
    public static final int LIVE_VIDEO_VIEW_HEIGHT = 675;

    public static final int TITLE_HEIGHT = 140;
    public static final int FRAGMENT_TITLE_HEIGHT = 110;
    public static final int FRAGMENT_TITLE_IMAGE_HEIGHT = 44;

    /**
     * Used as the largest autofit text size in pixels, after scaling, for several text views; it
     * is not a view height.
     */
    public static final int MAIN_TEXT_MAX_HEIGHT = 22;
    /**
     * CenterActivity uses this as the largest autofit text size for the emulator notice text,
     * after scaling.
     */
    public static final int SETTING_DISK_SPACE = 30;
    public static final int QRCODE_SCAN_TO_WECHAT_WIDTH = 254;
    public static final int QRCODE_SCAN_TO_CONNECT_WIDTH = 261;
    public static final int QRCODE_SCAN_TO_HEIGHT = 32;
    public static final int QRCODE_FRAME_WIDTH = 340;
    /**
     * The QR code side is the frame width minus 120, so 340 - 120 = 220 px before scaling.
     */
    public static final int QRCODE_WIDTH = QRCODE_FRAME_WIDTH - 120;
    /**
     * Equal to the width, so the generated code is square.
     */
    public static final int QRCODE_HEIGHT = QRCODE_WIDTH;
    /**
     * Border passed to Util.createQRCode with the unscaled 220x220 size; the bitmap is resized
     * afterwards.
     */
    public static final int QRCODE_BORDER = 4;
    public static final int REQUEST_CODE_LIVE = 11;
    public static final int BTN_SIDE_WIDTH = 164;
    public static final int BTN_SIDE_HEIGHT = 124;
    public static final int BG_JC_STEP1_HEIGHT = 749;
    public static final int BG_JC_STEP2_HEIGHT = 654;
    public static final int BG_JC_STEP3_HEIGHT = 424;
    public static final int BG_JC_STEP4_HEIGHT = 576;
    public static final int BG_JC_STEP5_HEIGHT = 657;

    public static final int IMAGE_ARROW_WIDTH = 40;
    public static final int IMAGE_ARROW_HEIGHT = 60;

    public static final int BTN_ARROW_WIDTH = 245;
    public static final int BTN_ARROW_HEIGHT = 165;
}
