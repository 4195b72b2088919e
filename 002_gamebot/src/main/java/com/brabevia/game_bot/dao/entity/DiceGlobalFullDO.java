/*
 * DiceGlobalDO plus the outCome column; callSuper = false makes the generated equals and hashCode
 * compare only outCome.
 */
package com.brabevia.game_bot.dao.entity;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class DiceGlobalFullDO extends DiceGlobalDO {

  private String outCome;
}
