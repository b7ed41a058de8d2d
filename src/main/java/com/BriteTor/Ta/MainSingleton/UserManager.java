package com.BriteTor.Ta.MainSingleton;

import com.BriteTor.Ta.TUser;
import com.BriteTor.Ta.TVALayoutInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The other participants of the session, who is on air, and the current video layout. */
public class UserManager {
    private static final UserManager instance = new UserManager();

    /** The other users by code; this client's own user is sessionInfo.myInfo. */
    public Map<Long, TUser> mUserMap = new HashMap<>();
    /** Users who asked for this client's net status; null after a reset. */
    public List<TUser> mNetStatusMonitorUser = new ArrayList<>();

    private final Map<Long, TUser> mapOnAirList = new LinkedHashMap<>();
    private final Map<Long, TUser> mapOnAirListLayout = new LinkedHashMap<>();
    private final List<TVALayoutInfo> arrayLayoutInfo = new ArrayList<>();
    private int displayUserVideoCount;
    private int onAirCount;

    public static UserManager getInstance() { return instance; }

    private static SessionInfo session() { return Main.getInstance().getSessionInfo(); }

    public void addUser(TUser user) {
        synchronized (mUserMap) {
            mUserMap.put(user.code(), user);
        }
    }

    /** A user by code; 0 or this client's own code gives this client's user. */
    public TUser getUser(long code) {
        if (code == 0 || code == session().userCode) return session().myInfo;
        synchronized (mUserMap) {
            return mUserMap.get(code);
        }
    }

    public void removeUser(TUser user) {
        synchronized (mUserMap) {
            mUserMap.remove(user.code());
        }
    }

    public String getUserName(long code) {
        TUser user = getUser(code);
        return user == null ? "" : user.displayName();
    }

    public boolean isNormalUser(long code) {
        TUser user = getUser(code);
        return user != null && user.isNormalUser();
    }

    /** A normal user with the control function (user func bit 0) may take over authority. */
    public boolean canProcessAuth(long code) {
        TUser user = getUser(code);
        return user != null && user.isNormalUser() && (user.userFunc() & 1) != 0;
    }

    /** Codes of the users on the DTS with this socket key: every user reaches this client through its own DTS. */
    public List<Long> getUserOnDTS(long dtsKey) {
        List<Long> codes = new ArrayList<>();
        if (dtsKey != session().DTSServerSocketKey) return codes;
        synchronized (mUserMap) {
            codes.addAll(mUserMap.keySet());
        }
        return codes;
    }

    public void addNetStatusMonitorUser(TUser user) {
        if (mNetStatusMonitorUser == null) mNetStatusMonitorUser = new ArrayList<>();
        if (!mNetStatusMonitorUser.contains(user)) mNetStatusMonitorUser.add(user);
    }

    public void removeNetStatusMonitorUser(TUser user) {
        if (mNetStatusMonitorUser != null) mNetStatusMonitorUser.remove(user);
    }

    public Map<Long, TUser> getMapOnAirList() { return mapOnAirList; }
    public Map<Long, TUser> getMapOnAirListLayout() { return mapOnAirListLayout; }
    public List<TVALayoutInfo> getArrayLayoutInfo() { return arrayLayoutInfo; }

    public void addOnAirMap(TUser user) {
        synchronized (mapOnAirList) {
            user.setOnAir(true);
            mapOnAirList.put(user.code(), user);
        }
    }

    /** Takes the user off air; returns how many users stay on air. */
    public int removeOnAirMap(long code) {
        synchronized (mapOnAirList) {
            TUser user = mapOnAirList.remove(code);
            if (user != null) user.setOnAir(false);
            mapOnAirListLayout.remove(code);
            return mapOnAirList.size();
        }
    }

    public int getDisplayUserVideoCount() { return displayUserVideoCount; }
    public void setDisplayUserVideoCount(int count) { displayUserVideoCount = count; }
    public int getOnAirCount() { return onAirCount; }
    public void setOnAirCount(int count) { onAirCount = count; }
    public void increaseOnAirCount() { onAirCount++; }
}
