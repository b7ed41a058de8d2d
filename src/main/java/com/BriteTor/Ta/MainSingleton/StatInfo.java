/*
 * One shared instance that holds media statistics. Each setter replaces a single field with the
 * newest reported value, so nothing is summed or averaged here.
 */
package com.BriteTor.Ta.MainSingleton;

/** Media statistics from the server's receiver reports. */
public class StatInfo {
    private static final StatInfo instance = new StatInfo();

    /**
     * The cumulative counts arrive already totalled in each report and are stored as given.
     */
    private long vrxCumPacketsAtRemote;
    private long vtxCumLostPackets;
    private long vtxCumDelayPackets;
    private long vtxJitter;
    private long rttAppToMps;
    private long rrxJitter;

    public static StatInfo getInstance() { return instance; }

    public void setVrxCumPacketsAtRemote(long v) { vrxCumPacketsAtRemote = v; }
    public void setVtxCumLostPackets(long v) { vtxCumLostPackets = v; }
    public void seVtxCumDelayPackets(long v) { vtxCumDelayPackets = v; }
    public void setVtxJitter(long v) { vtxJitter = v; }
    public void setRttAppToMps(long v) { rttAppToMps = v; }
    public void setRrxJitter(long v) { rrxJitter = v; }
}
