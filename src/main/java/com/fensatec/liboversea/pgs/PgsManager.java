/*
 * Routes the IFNPgs calls to Play Games clients obtained from the current game activity. Every
 * call is guarded by an enabled flag that init sets only when a Play Games app id is configured.
 * Each public call checks the flag, then the activity, then starts an asynchronous client task.
 * Failures go to optional callbacks as negative codes: -100 when disabled, -101 when there is no
 * activity, -102 for bad input, and step-specific codes after that. Failed achievement,
 * leaderboard and player-stats tasks also start a new sign-in through reAuthOnError. Stat events
 * are handed to GameStatsReporter. Saves run open, write, commitAndClose; loads run open, read,
 * discardAndClose. init must run first, or every other public call sees the flag as false.
 */
package com.fensatec.liboversea.pgs;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.fensatec.FNContext;
import com.fensatec.callback.IFNCallback;
import com.fensatec.callback.IFNSysCallback;
import com.fensatec.common.log.FNLog;
import com.fensatec.protocol.IFNPgs;
import com.fensatec.util.FNUtils;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.stats.PlayerStats;

import java.util.HashMap;
import java.util.Map;

public class PgsManager implements IFNPgs {
    private static final String TAG = "PgsManager";

    /**
     * Request codes passed to startActivityForResult when the achievements and leaderboard screens
     * are launched.
     */
    private static final int REQ_ACHIEVEMENTS = 9001;
    private static final int REQ_LEADERBOARD = 9002;
    /**
     * Conflict-resolution policy passed to both snapshot open calls, so saving and loading resolve
     * conflicts the same way.
     */
    private static final int SNAPSHOT_RESOLUTION_POLICY = 3;

    /**
     * Written only by init and read as the first guard of every public call; it stays false if
     * init never runs or finds no app id.
     */
    private boolean isEnabled = false;

    private PgsManager() {
    }

    public static PgsManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Holder idiom: the JVM creates INSTANCE lazily and thread-safely on the first getInstance
     * call.
     */
    private static class SingletonHolder {
        private static final PgsManager INSTANCE = new PgsManager();
    }

    /**
     * Calling init again re-reads the app id, so an empty id on a later call turns the manager
     * back off.
     */
    public void init() {
        String pgsAppId = FNUtils.getGooglePlayGamesAppId();
        if (TextUtils.isEmpty(pgsAppId)) {
            FNLog.w(TAG, "init >> google_play_games_app_id is empty, PGS disabled");
            isEnabled = false;
            return;
        }

        // Initialized with the application context, so the SDK setup does not depend on a game
        // activity existing yet.
        PlayGamesSdk.initialize(FNContext.getInstance().getApplicationContext());
        isEnabled = true;
        FNLog.i(TAG, "init >> PGS initialized, googlePlayGamesAppId:" + pgsAppId);
    }

    // Checks the authentication status without a callback.
    public void onMainActivityCreate() {
        if (!isEnabled) {
            return;
        }
        FNLog.d(TAG, "onMainActivityCreate >> check authentication");
        // Passes a null callback, so the result of this startup check is only logged.
        pgsIsAuthenticated(null);
    }

    private Activity getActivity() {
        return FNContext.getInstance().getGameActivity();
    }

    @Override
    public void pgsSignIn(IFNCallback<Boolean> callback) {
        FNLog.d(TAG, "pgsSignIn >>");
        if (!isEnabled) {
            notifyError(callback, -100, "PGS disabled");
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            notifyError(callback, -101, "activity is null");
            return;
        }
        PlayGames.getGamesSignInClient(activity).signIn()
                .addOnCompleteListener(task -> {
                    // Counts as authenticated only when the task succeeded, returned a result, and
                    // that result says authenticated; any other case yields false.
                    boolean ok = task.isSuccessful() && task.getResult() != null
                            && task.getResult().isAuthenticated();
                    FNLog.i(TAG, "pgsSignIn >> authenticated:" + ok);
                    if (callback != null) {
                        callback.onSuccess(ok);
                    }
                });
    }

    @Override
    public void pgsIsAuthenticated(IFNCallback<Boolean> callback) {
        FNLog.d(TAG, "pgsIsAuthenticated >>");
        if (!isEnabled) {
            notifyError(callback, -100, "PGS disabled");
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            notifyError(callback, -101, "activity is null");
            return;
        }
        PlayGames.getGamesSignInClient(activity).isAuthenticated()
                .addOnCompleteListener(task -> {
                    boolean ok = task.isSuccessful() && task.getResult() != null
                            && task.getResult().isAuthenticated();
                    FNLog.i(TAG, "isAuthenticated >> authenticated:" + ok);
                    if (callback != null) {
                        callback.onSuccess(ok);
                    }
                });
    }

    @Override
    public void pgsUnlockAchievement(String achievementId) {
        FNLog.d(TAG, "pgsUnlockAchievement >> achievementId:" + achievementId);
        // There is no callback here, so an empty id or a disabled manager is only logged.
        if (!isEnabled || TextUtils.isEmpty(achievementId)) {
            FNLog.w(TAG, "pgsUnlockAchievement >> ignored, enabled:" + isEnabled);
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            FNLog.w(TAG, "pgsUnlockAchievement >> activity is null");
            return;
        }
        // Only failures are observed: the failure is logged and a new sign-in is started, while
        // success is silent.
        PlayGames.getAchievementsClient(activity).unlockImmediate(achievementId)
                .addOnFailureListener(e -> {
                    FNLog.e(TAG, "pgsUnlockAchievement onFailure >> e:" + e.getLocalizedMessage());
                    reAuthOnError();
                });
    }

    @Override
    public void pgsIncrementAchievement(String achievementId, int steps) {
        FNLog.d(TAG, "pgsIncrementAchievement >> achievementId:" + achievementId + " steps:" + steps);
        // Zero or negative step counts are dropped before any client call.
        if (!isEnabled || TextUtils.isEmpty(achievementId) || steps <= 0) {
            FNLog.w(TAG, "pgsIncrementAchievement >> ignored, enabled:" + isEnabled);
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            FNLog.w(TAG, "pgsIncrementAchievement >> activity is null");
            return;
        }
        PlayGames.getAchievementsClient(activity).incrementImmediate(achievementId, steps)
                .addOnFailureListener(e -> {
                    FNLog.e(TAG, "pgsIncrementAchievement onFailure >> e:" + e.getLocalizedMessage());
                    reAuthOnError();
                });
    }

    @Override
    public void pgsShowAchievements() {
        FNLog.d(TAG, "pgsShowAchievements >>");
        if (!isEnabled) {
            FNLog.w(TAG, "pgsShowAchievements >> ignored, PGS disabled");
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            FNLog.w(TAG, "pgsShowAchievements >> activity is null");
            return;
        }
        // The intent is fetched asynchronously and launched from the activity captured at call
        // time.
        PlayGames.getAchievementsClient(activity).getAchievementsIntent()
                .addOnSuccessListener(intent -> {
                    try {
                        // A launch error is caught and logged only; unlike a failed intent task,
                        // it does not start a new sign-in.
                        activity.startActivityForResult(intent, REQ_ACHIEVEMENTS);
                    } catch (Throwable e) {
                        FNLog.e(TAG, "pgsShowAchievements startActivity >> e:" + e.getLocalizedMessage());
                    }
                })
                .addOnFailureListener(e -> {
                    FNLog.e(TAG, "pgsShowAchievements onFailure >> e:" + e.getLocalizedMessage());
                    reAuthOnError();
                });
    }

    @Override
    public void pgsSubmitLeaderboardScore(String leaderboardId, long score) {
        FNLog.d(TAG, "pgsSubmitLeaderboardScore >> leaderboardId:" + leaderboardId + " score:" + score);
        // Only the id is validated; any long score, including zero or negative, is submitted.
        if (!isEnabled || TextUtils.isEmpty(leaderboardId)) {
            FNLog.w(TAG, "pgsSubmitLeaderboardScore >> ignored, enabled:" + isEnabled);
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            FNLog.w(TAG, "pgsSubmitLeaderboardScore >> activity is null");
            return;
        }
        PlayGames.getLeaderboardsClient(activity).submitScoreImmediate(leaderboardId, score)
                .addOnFailureListener(e -> {
                    FNLog.e(TAG, "pgsSubmitLeaderboardScore onFailure >> e:" + e.getLocalizedMessage());
                    reAuthOnError();
                });
    }

    @Override
    public void pgsShowLeaderboard(String leaderboardId) {
        FNLog.d(TAG, "pgsShowLeaderboard >> leaderboardId:" + leaderboardId);
        if (!isEnabled || TextUtils.isEmpty(leaderboardId)) {
            FNLog.w(TAG, "pgsShowLeaderboard >> ignored, enabled:" + isEnabled);
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            FNLog.w(TAG, "pgsShowLeaderboard >> activity is null");
            return;
        }
        // Both leaderboard screens launch through startLeaderboardUi with the same request code.
        PlayGames.getLeaderboardsClient(activity).getLeaderboardIntent(leaderboardId)
                .addOnSuccessListener(intent -> startLeaderboardUi(activity, intent))
                .addOnFailureListener(e -> {
                    FNLog.e(TAG, "pgsShowLeaderboard onFailure >> e:" + e.getLocalizedMessage());
                    reAuthOnError();
                });
    }

    @Override
    public void pgsShowAllLeaderboards() {
        FNLog.d(TAG, "pgsShowAllLeaderboards >>");
        if (!isEnabled) {
            FNLog.w(TAG, "pgsShowAllLeaderboards >> ignored, PGS disabled");
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            FNLog.w(TAG, "pgsShowAllLeaderboards >> activity is null");
            return;
        }
        PlayGames.getLeaderboardsClient(activity).getAllLeaderboardsIntent()
                .addOnSuccessListener(intent -> startLeaderboardUi(activity, intent))
                .addOnFailureListener(e -> {
                    FNLog.e(TAG, "pgsShowAllLeaderboards onFailure >> e:" + e.getLocalizedMessage());
                    reAuthOnError();
                });
    }

    /**
     * Catches Throwable so a failed screen launch never reaches the task listener that called
     * this.
     */
    private void startLeaderboardUi(Activity activity, Intent intent) {
        try {
            activity.startActivityForResult(intent, REQ_LEADERBOARD);
        } catch (Throwable e) {
            FNLog.e(TAG, "startLeaderboardUi >> e:" + e.getLocalizedMessage());
        }
    }

    @Override
    public void pgsRecordGameStatEvent(String eventName, Map<String, Object> props, IFNCallback<Boolean> callback) {
        FNLog.d(TAG, "pgsRecordGameStatEvent >> eventName:" + eventName);
        if (!isEnabled) {
            notifyError(callback, -100, "PGS disabled");
            return;
        }
        // The enabled check happens here; GameStatsReporter then validates input and the activity,
        // so the callback can receive -100 from this class or -101 to -103 from the reporter.
        GameStatsReporter.recordEvent(eventName, props, callback);
    }

    @Override
    public void pgsRecordProgressUpdate(Object currentProgress, Map<String, Object> extraProps, IFNCallback<Boolean> callback) {
        FNLog.d(TAG, "pgsRecordProgressUpdate >> currentProgress:" + currentProgress);
        if (!isEnabled) {
            notifyError(callback, -100, "PGS disabled");
            return;
        }
        GameStatsReporter.recordProgressUpdate(currentProgress, extraProps, callback);
    }

    @Override
    public void pgsUploadGameStats(IFNCallback<Boolean> callback) {
        FNLog.d(TAG, "pgsUploadGameStats >>");
        if (!isEnabled) {
            notifyError(callback, -100, "PGS disabled");
            return;
        }
        // Sends whatever recordEvent and recordProgressUpdate have buffered so far.
        GameStatsReporter.requestUpload(callback);
    }

    @Override
    public void pgsIncrementEvent(String eventId, int amount) {
        FNLog.d(TAG, "pgsIncrementEvent >> eventId:" + eventId + " amount:" + amount);
        // Zero or negative amounts are ignored, e.g. amount 0 is only logged.
        if (!isEnabled || TextUtils.isEmpty(eventId) || amount <= 0) {
            FNLog.w(TAG, "pgsIncrementEvent >> ignored, enabled:" + isEnabled);
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            FNLog.w(TAG, "pgsIncrementEvent >> activity is null");
            return;
        }
        // The returned task has no listener, so the increment's outcome is neither logged nor
        // reported.
        PlayGames.getEventsClient(activity).increment(eventId, amount);
    }

    // Maps the PlayerStats fields to string values.
    @Override
    public void pgsLoadPlayerStats(IFNSysCallback<Map<String, String>> callback) {
        FNLog.d(TAG, "pgsLoadPlayerStats >>");
        if (!isEnabled) {
            notifyError(callback, -100, "PGS disabled");
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            notifyError(callback, -101, "activity is null");
            return;
        }
        PlayGames.getPlayerStatsClient(activity).loadPlayerStats(true)
                .addOnCompleteListener(task -> {
                    // The task must succeed and its wrapped stats must be non-null; otherwise the
                    // caller gets -107 and a new sign-in is started.
                    if (!task.isSuccessful() || task.getResult() == null || task.getResult().get() == null) {
                        FNLog.e(TAG, "pgsLoadPlayerStats fail >> e:" + errorMsg(task.getException()));
                        notifyError(callback, -107, "load fail:" + errorMsg(task.getException()));
                        reAuthOnError();
                        return;
                    }
                    PlayerStats stats = task.getResult().get();
                    // Always has the same six keys. Numbers become text through String.valueOf,
                    // e.g. 3 sessions gives "3". The HashMap does not preserve key order.
                    Map<String, String> result = new HashMap<>();
                    result.put("averageSessionLength", String.valueOf(stats.getAverageSessionLength()));
                    result.put("daysSinceLastPlayed", String.valueOf(stats.getDaysSinceLastPlayed()));
                    result.put("numberOfPurchases", String.valueOf(stats.getNumberOfPurchases()));
                    result.put("numberOfSessions", String.valueOf(stats.getNumberOfSessions()));
                    result.put("sessionPercentile", String.valueOf(stats.getSessionPercentile()));
                    result.put("spendPercentile", String.valueOf(stats.getSpendPercentile()));
                    FNLog.i(TAG, "pgsLoadPlayerStats success >> result:" + result);
                    if (callback != null) {
                        callback.onSuccess(result);
                    }
                });
    }

    // saveGameData: open the snapshot (created if missing), write the bytes, then commit with the description.
    @Override
    public void pgsSaveGameData(String filePath, byte[] data, String description, IFNCallback<Boolean> callback) {
        // filePath is the snapshot name passed to open, which is why the log calls it the slot
        // name.
        FNLog.d(TAG, "pgsSaveGameData >> slotName:" + filePath + " size:" + (data == null ? 0 : data.length));
        if (!isEnabled) {
            notifyError(callback, -100, "PGS disabled");
            return;
        }
        // Only a null array is rejected, so a zero-length array is saved as empty contents.
        if (TextUtils.isEmpty(filePath) || data == null) {
            notifyError(callback, -102, "invalid params");
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            notifyError(callback, -101, "activity is null");
            return;
        }
        // A null description becomes an empty string before it reaches the metadata builder.
        final String desc = description == null ? "" : description;
        final SnapshotsClient client = PlayGames.getSnapshotsClient(activity);
        // The true flag creates the snapshot when no snapshot with this name exists yet.
        client.open(filePath, true, SNAPSHOT_RESOLUTION_POLICY)
                .addOnCompleteListener(openTask -> {
                    if (!openTask.isSuccessful() || openTask.getResult() == null) {
                        FNLog.e(TAG, "pgsSaveGameData open fail >> e:" + errorMsg(openTask.getException()));
                        notifyError(callback, -103, "open fail:" + errorMsg(openTask.getException()));
                        return;
                    }
                    SnapshotsClient.DataOrConflict<Snapshot> result = openTask.getResult();
                    // getData is null when open returns a conflict instead of data, which is
                    // reported as -104.
                    Snapshot snapshot = result.getData();
                    if (snapshot == null) {
                        notifyError(callback, -104, "snapshot is null");
                        return;
                    }
                    snapshot.getSnapshotContents().writeBytes(data);
                    SnapshotMetadataChange metadata = new SnapshotMetadataChange.Builder()
                            .setDescription(desc)
                            .build();
                    // The callback is answered only after the commit finishes: open failure gives
                    // -103, a null snapshot -104, a failed commit -105, and onSuccess(true)
                    // otherwise.
                    client.commitAndClose(snapshot, metadata)
                            .addOnCompleteListener(commitTask -> {
                                if (!commitTask.isSuccessful()) {
                                    FNLog.e(TAG, "pgsSaveGameData commit fail >> e:" + errorMsg(commitTask.getException()));
                                    notifyError(callback, -105, "commit fail:" + errorMsg(commitTask.getException()));
                                    return;
                                }
                                FNLog.i(TAG, "pgsSaveGameData success >> slotName:" + filePath);
                                if (callback != null) {
                                    callback.onSuccess(true);
                                }
                            });
                });
    }

    // loadGameData: openSnapshot then read snapshotContents.readFully to byte[].
    @Override
    public void pgsLoadGameData(String filePath, IFNSysCallback<byte[]> callback) {
        FNLog.d(TAG, "pgsLoadGameData >> slotName:" + filePath);
        if (!isEnabled) {
            notifyError(callback, -100, "PGS disabled");
            return;
        }
        if (TextUtils.isEmpty(filePath)) {
            notifyError(callback, -102, "invalid params");
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            notifyError(callback, -101, "activity is null");
            return;
        }
        // Opened with create set to true, as in save, so a missing name is opened as a new
        // snapshot instead of failing at open.
        PlayGames.getSnapshotsClient(activity)
                .open(filePath, true, SNAPSHOT_RESOLUTION_POLICY)
                .addOnCompleteListener(openTask -> {
                    if (!openTask.isSuccessful() || openTask.getResult() == null) {
                        FNLog.e(TAG, "pgsLoadGameData open fail >> e:" + errorMsg(openTask.getException()));
                        notifyError(callback, -103, "open fail:" + errorMsg(openTask.getException()));
                        return;
                    }
                    SnapshotsClient.DataOrConflict<Snapshot> result = openTask.getResult();
                    Snapshot snapshot = result.getData();
                    if (snapshot == null) {
                        notifyError(callback, -104, "snapshot is null");
                        return;
                    }
                    try {
                        // A null read result is passed on as an empty array, so a successful
                        // callback never receives null.
                        byte[] bytes = snapshot.getSnapshotContents().readFully();
                        FNLog.i(TAG, "pgsLoadGameData success >> size:" + (bytes == null ? 0 : bytes.length));
                        if (callback != null) {
                            callback.onSuccess(bytes == null ? new byte[0] : bytes);
                        }
                    } catch (Throwable e) {
                        FNLog.e(TAG, "pgsLoadGameData read fail >> e:" + e.getLocalizedMessage());
                        // Read errors are caught as Throwable and reported as -106.
                        notifyError(callback, -106, "read fail:" + e.getLocalizedMessage());
                    } finally {
                        // Runs whether the read succeeded or threw. The snapshot is released
                        // without committing, through a client taken from the same captured
                        // activity.
                        PlayGames.getSnapshotsClient(activity).discardAndClose(snapshot);
                    }
                });
    }

    /**
     * Returns quietly when there is no activity. The sign-in task's result is not observed, so its
     * outcome only shows up in later calls.
     */
    private void reAuthOnError() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        FNLog.d(TAG, "reAuthOnError >> try sign in again");
        PlayGames.getGamesSignInClient(activity).signIn();
    }

    private String errorMsg(Exception e) {
        // A null exception becomes "unknown", e.g. when the task succeeded but returned no result.
        return e == null ? "unknown" : e.getLocalizedMessage();
    }

    private void notifyError(IFNCallback<Boolean> callback, int errorCode, String msg) {
        if (callback != null) {
            callback.onError(errorCode, msg);
        }
    }

    /**
     * A second overload is needed because IFNSysCallback is a separate interface; the type
     * parameter covers both the byte[] and Map results.
     */
    private <T> void notifyError(IFNSysCallback<T> callback, int errorCode, String msg) {
        if (callback != null) {
            callback.onError(errorCode, msg);
        }
    }
}
