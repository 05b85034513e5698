/*
 * Holds the current user's real-name and age-band state in a lazily created singleton, and derives
 * from it whether real-name entry is needed and whether login is barred.
 */
package com.fensatec;

import com.fensatec.util.Minor;

public class FNFcmInfo {

    private static String Tag = FNFcmInfo.class.getSimpleName();

    private static FNFcmInfo smInstance;

    /**
     * Created on the first call, with the null check repeated under the lock so concurrent first
     * calls build a single instance.
     */
    public static FNFcmInfo getInstance() {
        if (smInstance == null) {
            synchronized (FNContext.class) {
                if (smInstance == null) {
                    smInstance = new FNFcmInfo();
                }
            }
        }
        return smInstance;
    }

    public Minor minor;
    public boolean IsRealNamed = false;
    public boolean ResumeGame = false;
    public String Other = "";
    public int Cutdown = 0;

    public void initFcmInfo(Minor minorVal, int resumeGame, boolean isRealNamed) {
        minor = minorVal;
        // In this overload only an int of 0 makes ResumeGame true; Other and Cutdown are left as
        // they were.
        ResumeGame = resumeGame == 0;
        IsRealNamed = isRealNamed;
    }

    public void initFcmInfo(boolean isRealNamed, int minorVal, boolean resumeGame, String other){
        IsRealNamed = isRealNamed;
        ResumeGame = resumeGame;
        Other = other;
        // Age to band: 20 gives ADULT, 17 OVER16, 10 OVER8, 5 UNDER8; negative values also fall to
        // UNDER8.
        if (minorVal >= 18){
            minor = Minor.ADULT; //>=18
        } else if (minorVal >= 16){
            minor = Minor.OVER16; // >= 16
        } else if (minorVal >= 8){
            minor = Minor.OVER8;//>=8
        } else { //<8
            minor = Minor.UNDER8;
        }
    }

    public boolean needRealName() {
        return !ResumeGame && !IsRealNamed;
    }

    public boolean banLogin(){
        // Login is barred only when the game is not being resumed, the band is not ADULT and
        // Cutdown is 0 or less; a null minor counts as not adult.
        return (!ResumeGame && Minor.ADULT != minor) && Cutdown <= 0;
    }

    public void resetFcmInfo() {
        // minor is not cleared, so the last age band survives a reset.
        IsRealNamed = false;
        ResumeGame = false;
        Other = "";
        Cutdown = 0;
    }
}
