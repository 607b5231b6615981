/*
 * Plain holder for one media file's type, bitrates, URL and size.
 */
package com.obleno.sdk.csapi.adinfo.vo;

public class MediaFile2 {
    public String mimeType;
    public int bitrate;
    public int maxBitrate;
    public String url;
    public int width;
    public int height;
}
