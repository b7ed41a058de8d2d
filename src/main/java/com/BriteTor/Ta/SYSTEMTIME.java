package com.BriteTor.Ta;

import java.util.Calendar;
import java.util.Date;

/** A date and time as the servers send it (8 bytes on the wire, see TPacket), in local time. */
public class SYSTEMTIME {
    public int wYear, wMonth, wDay, wHour, wMinute, wSecond;

    public SYSTEMTIME(int year, int month, int day, int hour, int minute, int second) {
        wYear = year;
        wMonth = month;
        wDay = day;
        wHour = hour;
        wMinute = minute;
        wSecond = second;
    }

    public static SYSTEMTIME getCurrentSystemTime() {
        Calendar c = Calendar.getInstance();
        return new SYSTEMTIME(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
    }

    public Date toDate() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(wYear, wMonth - 1, wDay, wHour, wMinute, wSecond);
        return c.getTime();
    }
}
