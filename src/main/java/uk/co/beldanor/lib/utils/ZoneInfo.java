package uk.co.beldanor.lib.utils;

/**
 * Result of a zone info request: the zone, the wait time in minutes and the fully booked times.
 */
public class ZoneInfo {

    private boolean mSuccess;
    private String mZone;
    private int mWaitTime;
    private String mFBIntervals;

    public boolean isSuccess() {
        return mSuccess;
    }

    public void setSuccess(boolean success) {
        mSuccess = success;
    }

    public String getZone() {
        return mZone;
    }

    public void setZone(String zone) {
        mZone = zone;
    }

    public int getWaitTime() {
        return mWaitTime;
    }

    public void setWaitTime(int waitTime) {
        mWaitTime = waitTime;
    }

    public void setFBIntervals(String fbIntervals) {
        mFBIntervals = fbIntervals;
    }
}
