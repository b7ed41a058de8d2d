package com.BriteTor.Ta.Models;

/** Transport of the separate audio socket; None sends audio through the DTS socket. */
public enum AudioSocketType {
    None, Tcp, Udp
}
