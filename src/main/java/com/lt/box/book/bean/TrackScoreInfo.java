/*
 * Pairs a score with a BookJson.TrackInfo, copying its track_txt into trackTxt once at
 * construction.
 */
package com.lt.box.book.bean;

public class TrackScoreInfo {

    public float score;
    public BookJson.TrackInfo trackInfo;

    public String trackTxt;

    public TrackScoreInfo(float score,BookJson.TrackInfo trackInfo)
    {
        this.score = score;
        this.trackInfo = trackInfo;
        trackTxt = trackInfo.track_txt;
    }
}
