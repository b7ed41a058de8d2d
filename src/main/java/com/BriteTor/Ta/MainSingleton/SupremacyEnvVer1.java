package com.BriteTor.Ta.MainSingleton;

/** Version 1 of the supremacy user's environment (Message 15): view flags, fit mode, file sender. */
public class SupremacyEnvVer1 {
    public long environment;
    public short viewMode;
    public long fileSender;
}
