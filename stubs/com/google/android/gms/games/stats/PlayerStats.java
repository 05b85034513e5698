// A plain stand-in for Google Play Games Services v2 (not served by Maven Central).
package com.google.android.gms.games.stats;

public interface PlayerStats {
    float getAverageSessionLength();

    int getDaysSinceLastPlayed();

    int getNumberOfPurchases();

    int getNumberOfSessions();

    float getSessionPercentile();

    float getSpendPercentile();
}
