/*
 * Holds string fields for four named choices plus a separate godNn, with Lombok generating the
 * accessors, and maps a choice string to its matching Nn or result field.
 */
package com.brabevia.game_bot.models.result;

import lombok.Data;

@Data
public class YgnnResult {
    private String godNn;

    private String dragonNn;
    
    private String dragonResult;

    private String tigerNn;
    
    private String tigerResult;

    private String peacockNn;
    
    private String peacockResult;

    private String turtleNn;
    
    private String turtleResult;
    
    /**
     * Compares against three fixed strings exactly; any other value, null included, falls through
     * to the turtle field rather than failing.
     */
    public String getResultByChoose(String choose) {
        if ("不败青龙".equals(choose)) {
            return dragonResult;
        } else if ("发财白虎".equals(choose)) {
            return tigerResult;
        } else if ("玲珑朱雀".equals(choose)) {
            return peacockResult;
        } else {
            return turtleResult;
        }
    }
    
    public String getNnByChoose(String choose) {
        if ("不败青龙".equals(choose)) {
            return dragonNn;
        } else if ("发财白虎".equals(choose)) {
            return tigerNn;
        } else if ("玲珑朱雀".equals(choose)) {
            return peacockNn;
        } else {
            return turtleNn;
        }
    }
}
