/*
 * Mutable holder pairing a source string with a sport type and an odd type. The constructor sets
 * all three, and each has a getter and a setter. It defines no equals or hashCode, so instances in
 * sets and as map keys compare by identity.
 */
package almerix.lib.namefeed;

import almerix.lib.feed.api.OddType;
import almerix.lib.feed.api.SportType;

public class SourceSportType {
    
    private String source;
    private SportType sportType;
    private OddType oddType;

    public SourceSportType(String source, SportType sportType, OddType oddType){
        this.source = source;
        this.sportType = sportType;
        this.oddType = oddType;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public SportType getSportType() {
        return sportType;
    }

    public void setSportType(SportType sportType) {
        this.sportType = sportType;
    }

    public void setOddType(OddType oddType){
        this.oddType = oddType;
    }
    
    public OddType getOddType(){
        return this.oddType;
    }

}
