/*
 * Contract for the pgs-prefixed game-service calls, grouped by the numbered comments into sign-in,
 * leaderboards, achievements, events, saved game data and player statistics. Methods that produce
 * a result return void and deliver it through an IFNCallback or IFNSysCallback argument. The show,
 * submit, unlock and increment calls take no callback at all.
 */
package com.fensatec.protocol;

import com.fensatec.callback.IFNCallback;
import com.fensatec.callback.IFNSysCallback;

import java.util.Map;

public interface IFNPgs {
    void pgsSignIn(IFNCallback<Boolean> cb);

    /**
     * 1.leaderboard
     */
    void pgsShowLeaderboard(String id);

    void pgsSubmitLeaderboardScore(String id, long score);

    void pgsShowAllLeaderboards();

    /**
     * 2.achievement
     */
    void pgsIncrementAchievement(String id, int step);

    void pgsShowAchievements();

    void pgsUnlockAchievement(String id);

    /**
     * 3.event
     */
    void pgsIncrementEvent(String id, int i);

    /**
     * 4.save game data 
     */
    void pgsSaveGameData(String fileFlag, byte[] value, String value2, IFNCallback<Boolean> back);

    /**
     * Reads back data addressed by fileFlag, the same parameter pgsSaveGameData writes with.
     */
    void pgsLoadGameData(String fileFlag, IFNSysCallback<byte[]> back);

    /**
     * 5.healthy statistics
     */
    void pgsUploadGameStats(IFNCallback<Boolean> back);

    void pgsLoadPlayerStats(IFNSysCallback<Map<String, String>> back);

    void pgsRecordProgressUpdate(Object progress, Map<String, Object> params, IFNCallback<Boolean> back);

    void pgsRecordGameStatEvent(String eventName, Map<String, Object> params, IFNCallback<Boolean> back);

    void pgsIsAuthenticated(IFNCallback<Boolean> back);
}
