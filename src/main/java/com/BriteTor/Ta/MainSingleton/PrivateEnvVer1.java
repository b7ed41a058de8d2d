package com.BriteTor.Ta.MainSingleton;

/** Version 1 of a user's own environment bits (Message 16), laid out as in TUser. */
public class PrivateEnvVer1 {
    public long environment;
}
