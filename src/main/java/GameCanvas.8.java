import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas
  implements Runnable
{

  public boolean busy = false;
  public midp midlet;
  public boolean busy2 = false;
  public boolean canEscape = true;
  public boolean dirty = false;
  public boolean fadeOut = false;
  public boolean redraw = true;
  public boolean dataLoaded = false;
  public boolean battleActive3 = true;
  public boolean cancelPressed = false;
  public boolean confirmed = false;
  public boolean canResume = false;
  public boolean animating = false;
  public boolean debugMode = false;
  public int frame = 0;
  public int counters[] = new int[4];
  public int[][] enemies = null;
  public int[] battleModifiers = new int[15];
  public short eventMap[][] = null;
  public byte encounterTable[][];
  public byte eventTable2[][];
  public byte escData[][];
  public String dialogText[] = new String[265];
  public String itemNames[] = new String[119];
  public String monsterNames[] = new String[68];
  public Image lifeImage = loadImage("/life_mahou.png");
  public Image backgroundImage = null; /* status panel background */
  public Image titleImage = loadImage("/title.png");
  public Image overlayImage;
  public Image spriteImages[] = new Image[67];
  public int magicLevel=0,itemCount=0,armorBonus=0,armorDef=0,accessoryDef=0,totalAttack=0,totalDefense=0;
  public Random random = new Random();
  public int keyFlags = 0;
  public int[] layout = {
	      0
	    , 0
	    , 0
	    , 0
	    , 0
	    , 0
	    , 0
	    , 0
	    , 0
	    , 0
	    , 0
	    , 0
	    , 0
	    , 0
	    , 0
	    , 0
	    , 0
	    , -1
	    , 5
	    , 2
	    , 8
	    , 13
	    , 1
  	};
  public int[] playerStats = null;
  public int[][] itemTable;
  public int[][] enemyTemplates;
  public int gold=0;
  public Font font;

  public void drawStatusPanel(Graphics g) {
    int topY = layout[21] + 3;
    g.drawImage(backgroundImage, 0, 0, 20);
    g.setColor(0, 0, 0);
	    if (gold == 1) {
	      // health, mana and combat stats page
	  	  drawUpArrow(g, 80, 15);
	      int h = topY + 2;
	      g.setColor(0, 0, 0);
	      g.drawString("生命: "+playerStats[2] + "/" +playerStats[1]     , 21, h-5+2+10, 20);
	      g.drawString("魔力: "+playerStats[4] + "/" +playerStats[3]      , 21, h*2-5+2+10, 20);
	      // These totals read the weapon and armour bonuses that the equipment page stores while
	      // drawing, so they show stale or zero bonuses until page 0 has been drawn at least once.
	      totalAttack = playerStats[6] + magicLevel;
	      totalDefense = playerStats[7] + itemCount + armorBonus + armorDef + accessoryDef;
	      g.drawString("攻击:"+totalAttack    , 21, h*3-5+2+10, 20);
	      g.drawString("防御:"+totalDefense    , 21, h*4-5+2+10, 20);
	      g.drawString("速度:"+playerStats[8]                                    , 21, h*5-5+2+10, 20);
	      g.drawString("智力:"+playerStats[5]                                 , 21, h*6-5+2+10, 20);
	      topY = h - 2;
	    }
	    if (gold == 0) {
	      // level, experience and equipment page
		  drawDownArrow(g, 80, 185);
	      g.setColor(0, 0, 0);
	      g.drawString("等级:"+playerStats[0] , 21, topY*1-10+4+2+10, 20);
	      g.drawString("经验:"+"("+playerStats[14]+"/"+expForLevel(playerStats[0])+")", 21, topY*2-10+4+2+10, 20);
	      String s = "没有";
          // Slot values are 1-based positions in the inventory at playerStats[40..]. 0 means
          // nothing equipped.
          if (playerStats[9]>0) s = itemNames[playerStats[40 + playerStats[9]-1]];
          magicLevel = getItemBonus(playerStats[9]);
	      g.drawString("武器:"+s +"(+"+ getItemBonus(playerStats[9]) +")" , 21, topY*3-10+4+2+10, 20);
    	  s = "没有";
	      if (playerStats[10]>0) s = itemNames[playerStats[40+playerStats[10]-1]];
          itemCount = getItemBonus(playerStats[10]);
	      g.drawString("铠甲:"+s +"(+"+ getItemBonus(playerStats[10]) +")" , 21, topY*4-10+4+2+10, 20);
	      s = "没有";
	      if (playerStats[11]>0) s = itemNames[playerStats[40+playerStats[11]-1]];
          armorBonus = getItemBonus(playerStats[11]);
	      g.drawString("护具:"+s +"(+"+ getItemBonus(playerStats[11]) +")" , 21, topY*5-10+4+2+10, 20);
	      s = "没有";
	      if (playerStats[12]>0) s = itemNames[playerStats[40+playerStats[12]-1]];
          armorDef = getItemBonus(playerStats[12]);
	      g.drawString("头盔:"+s +"(+"+ getItemBonus(playerStats[12]) +")" , 21, topY*6-10+4+2+10, 20);
	      s = "没有";
	      if (playerStats[13]>0) s = itemNames[playerStats[40 + playerStats[13]-1]];
          accessoryDef = getItemBonus(playerStats[13]);
	      g.drawString("足铠:"+s +"(+"+ getItemBonus(playerStats[13]) +")" , 21, topY*7-10+4+2+10, 20);
    }
    flushScreen();
  }

  /**
   * Returns the next key pressed after the current one is released. Returns 0 if cancel and
   * confirm are both set while no key is held.
   */
  public int pollKeys() {
      // wait for the current key to be released, then for the next one
      while (keyFlags != 0 && !(cancelPressed && confirmed)) {
    	  midlet.sleep(100);
      }
      int key;
      while ((key = keyFlags) == 0 && !(cancelPressed && confirmed)) {
    	  midlet.sleep(100);
      }
      return key;
  }

  /**
   * The first table row whose zone matches and whose inclusive box [1..4] holds (x, y) wins. Each
   * enemy is a copy of a 28-int template row, so battle changes leave templates untouched. Returns
   * null when no row matches.
   */
  public int[][] spawnEncounter(int x, int y, int zone) {
    int n = encounterTable.length;
    int[][] ret = null;

    for (int i=0;i< n;i++) {
    	if (encounterTable[i][0] != zone) continue; // not the zone type, ignore
    	if (x < encounterTable[i][1]) continue;
    	if (y < encounterTable[i][2]) continue;
    	if (encounterTable[i][4] < y) continue;
        if (encounterTable[i][3] < x) continue;
        if (encounterTable[i][5] <= 0 ) continue; // no monster IDs
        // We found the right area & right zone type:
        // pick a random number of monsters, each of a random type of the area

        ret = new int[ randomInt(3)+1][28];
        for (int j=0; j< ret.length; j++) {
        	byte monsterid = encounterTable[i][6+ randomInt(encounterTable[i][5])]; // monster idx
          for (int k = 0; k < ret[j].length; k++) {
            ret[j][k] = enemyTemplates[monsterid][k];
          }
        }
        return ret;
    }
    return ret;
  }

  // returns 0 to flee, 1 to attack, or 2 + the spell slot to cast
  public int chooseEnemyAction(int m_id, int[] eArg) {
    int action = -1;
    int n = 0;
    int n2 = -1;

    for (int i = 0; i < 7; i++) {
      // The low byte 1 marks the special ability. If several slots hold 1, the last one is used.
      // Any other nonzero low byte is a spell.
      if ((eArg[21 + i] & 0xff) == 1) {
        n2 = i; // special ability slot
      } else if ((eArg[21 + i] & 0xff) != 0 && (eArg[21 + i] & 0xff) != 1) {
        n++;
      }
    }
    int[] spellId = new int[n];
    for (int i=0,j=0;i< 7; i++) {
      if ((eArg[21+i] & 0xff) != 0 && (eArg[21+i] & 0xff)!=1) {
    	  spellId[j++] = i;
      }
    }

    // Tiers fall through, so a higher tier also gets every lower tier's chance. Each case stops
    // once an action is set. Tiers 2, 4, negatives and values above 9 go straight to default and
    // end up attacking.
    switch(eArg[5] / 100) {
      case 9:
      case 8:
      case 7:
      case 6:
        if (action != -1) break;
         // ... then drop through to the next one
      case 5:
        if (action != -1) break;
        if (n2 != -1) {
        	// enemy may try its special ability
            if (eArg[1] / eArg[2] >= 5 && eArg[2] < 10) {
                if (randomInt(4) == 1)
                    action = n2+2;
            }
        } else {
            if (n > 0) { // this monster may cast a random spell
                if (randomInt(3) == 1)
                    action = spellId[randomInt(n)]+2;
            }
        }
      case 3:
        if (action != -1) break;
        if (n2 != -1) {
        	// enemy may try its special ability
            if (eArg[1] / eArg[2] >= 5 && eArg[2] < 10) {
                if (randomInt(3) == 1)
                    action = n2+2;
            }
        }
      case 1:
        if (action != -1) break;
        // casting a random spell
        if (n > 0) {
            if (randomInt(5) == 1) {
                action = spellId[randomInt(n)] + 2;
            }
        }
      case 0:
        if (action == -1) {
	        if (eArg[1] / eArg[2] >= 5 && eArg[2] < 10) {
	            switch (randomInt(4)) {
	              case 2:
	                if (n2 >= 0) {
	                  action = n2+2;
	                }
	                break;
	              case 1: // run away
	                action = 0;
	            }
	        }
        }

      default:
    }
    if ((action == 0) && !canEscape) action = 1; // fleeing not allowed: attack instead
    if (action == -1) action = 1; // nothing chosen: attack
	String s = "逃跑";
	if (action == 1) {
	  s = "攻击";
	}

    return action;
  }

  public int calcDamage(int attacker, int defender) {
	int r=0;
	if (attacker >= defender) {
		// Attacker at least as strong: 80% of attack plus a small bonus. For attack 50 this is 40
		// + randomInt(5) + randomInt(2).
		r=(attacker*8)/10+randomInt(attacker/16+2)+randomInt(2);
		return (r);
	}
	// Weaker attacker: 80% of attack, scaled by attack/defence. For attack 20 and defence 40 this
	// is 16*(20+r)/40, about 8, plus 0 or 1.
	return attacker*8/10*(attacker+randomInt(attacker/20+2))/defender+randomInt(2);
  }
  public int calcSkillResult(int iSPATK, int[] eArg) {
	int ret = 0;
    switch (iSPATK) {
      case 0: ret=-1; break;
      case 1:
        ret=calcDamage(battleModifiers[2],eArg[7]);
          break;

      default:
		  break;
    }

    return ret;

  }

  /**
   * Coordinates are wrapped before comparing. Returns the first enabled row matching x, y and
   * yvalue, or -1.
   */
  public int findTriggerIndex(int x,int y,int yvalue)
  {
	int idx = -1;
    x = wrapColumn(x, 0);
    y = wrapRow(y, 0);

    for (int i = 0; i < eventMap.length; i++) {
      if (eventMap[i][0] != 1) continue; // disabled event
      if (eventMap[i][1] != x) continue; // not the x
      if (eventMap[i][2] != y) continue; // not the y
      if (eventMap[i][3] != yvalue) continue;
        idx = i;
        break;
    }
    return idx;
  }

  /**
   * The low 6 bits are the event type. Bit 0x40 suppresses the tile entirely.
   */
  public void handleTileEvent(int s)
  {
    int eventtype = s & 63;

	if ((s & 0x40) != 0) return;
	if (eventtype == 0x5 || eventtype == 0x6
	   || eventtype == 0x9 || eventtype == 0x1e || eventtype == 0x1f || eventtype == 0x22 || eventtype == 0x23 || eventtype == 0x24)
	{
      // warp tile: move the player to the linked destination
      if (eventtype == 0x9 || eventtype == 0x1f) {
        // For these two tile types, the position before the warp is kept in layout[6..8].
        layout[6] = playerStats[18];
        layout[7] = playerStats[19];
        layout[8] = playerStats[20];
      }

      int ei = -1;

      for (int i = 0; i < eventTable2.length; i++) {
        if (eventTable2[i][0] != playerStats[18]) continue;
        if (eventTable2[i][1] != playerStats[19]) continue;
        if (eventTable2[i][2] != playerStats[20])  continue;

        ei=i;

        break;
      }

      if (ei != -1) {
        // Pauses three times for 200 ms before the warp; the fourth pass does not sleep.
        for (int i = 0; i < 4; i ++) {
          if (i != 3) {
          	midlet.sleep(200);
          }
        }

        // The map is reloaded only when the destination is on another map.
        if (playerStats[20] != eventTable2[ei][5])
        loadMap(eventTable2[ei][5]);

        if (eventTable2[ei][5] == 4) {
	      for (int t=0; t < escData.length; t++) {
          if (escData[t][4] == 4
              && escData[t][8] >= 100
              && eventTable2[ei][3] >= escData[t][0]
              && eventTable2[ei][4] >= escData[t][1]
              && eventTable2[ei][3] <= escData[t][2]
              && eventTable2[ei][4] <= escData[t][3] ) {
            // Packs bytes 5, 6 and 7 into one 24-bit value. Bytes 6 and 7 must be 0..127, because
            // a negative byte sign-extends over the higher fields.
            playerStats[ 520+escData[t][8]-100] = (escData[t][5]<<16) | (escData[t][6] << 8) | escData[t][7];
		    break;
          }
		  }
        }

        playerStats[18] = eventTable2[ei][3];
        playerStats[19] = eventTable2[ei][4];
        playerStats[20] = eventTable2[ei][5];

        redraw = true;
        // Resets the step counter so the next step rolls a fresh encounter threshold.
        layout[17]=-1;
      }

      flushScreen();
      return;
	}

    flushScreen();
    // count steps towards the next random encounter
    layout[17]++;
    if (layout[17] == 0) {
      // Rolls the step threshold as the sum of two rolls plus one, with wider rolls on map 0 than
      // on other maps. It is rolled only on the step where the counter passes from -1 to 0.
      layout[18] = randomInt((playerStats[20] == 0 ? 6 : 4) + 1) + randomInt((playerStats[20] == 0 ? 6 : 4) + 1) + 1;
    }
    else if (layout[17] >= layout[18]) {
      // Frees memory before allocating the enemy group.
      System.gc();
      enemies = spawnEncounter(playerStats[18], playerStats[19], playerStats[20]);
      if (enemies != null) {
        // In debug mode the battle is skipped, but the counter and threshold are still reset.
        if (!debugMode) startBattle(3, true, false);
        enemies = null;
      }
      layout[18] = 0;
      layout[17] = -1;
    }
  }

  public void applyItemEffect(int item) {
    switch (itemTable[item][3]) {
      case 1:
        battleModifiers[0] = 1;
        break;
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
        // Effect types 2..13 add column 4 to battleModifiers at the same index as the type.
        battleModifiers[2 + itemTable[item][3] - 2] += itemTable[item][4];
        break;
      default:
        break;
    }
  }

  /**
   * Clears all 15 entries first, so effects from the previous equipment do not stack.
   */
  public void computeBattleModifiers() {
    for (int i = 0; i < battleModifiers.length; i++) {
      battleModifiers[i] = 0;
    }
    battleModifiers[1] = playerStats[5];
    battleModifiers[2] = playerStats[6];
    battleModifiers[3] = playerStats[7];
    battleModifiers[4] = playerStats[8];
    // weapon adds to attack
    if (playerStats[9] > 0) {
      int item = playerStats[40 + playerStats[9] - 1];
      battleModifiers[2] += itemTable[item][2];
      applyItemEffect(item);
    }
    // armour pieces add to defence
    for (int k = 0; k < 4; k++) {
      if (playerStats[10 + k] > 0) {
        int item = playerStats[40 + playerStats[10 + k] - 1];
        battleModifiers[3] += itemTable[item][2];
        applyItemEffect(item);
      }
    }
  }

  /**
   * Returns a copy without the row at index, or null when the array is empty.
   */
  public int[][] removeEnemy(int index, int absIndex, int[][] enemies) {
	  int cnt = enemies.length;
	  int[][] ret = null;
	  int found=absIndex;

	  if (found == -1) {
        // counters holds array index + 1 per absolute slot. When absIndex is -1, this finds the
        // slot of the enemy being removed.
        for (int i=0;i< counters.length; i++) if (counters[i] == index + 1) { found = i; break; }
	  }
	  if (cnt > 0) {
		  ret = new int[cnt-1][enemies[0].length];

		  for (int i=0,j=0;i< cnt; i++) {
		     if (i == index) continue; // don't copy the removed enemy
		     for (int k=0;k< enemies[i].length;k++)
		    	ret[j][k] = enemies[i][k];
		     j++;
		  }
	  }
	  // update the absolute enemy indexes
	  for (int i=0;i< counters.length; i++) {
		  if (counters[i] > index ) // shift all indexes down by 1
		    counters[i]--;
	  }
	  counters[found] = -1;
	  return ret;
  }

  /**
   * Returns -1 when the player is defeated, otherwise 0.
   */
  public int enemyTurn(Graphics g, int enemyIndex, int absIndex) {
	int result = 0,damage,spell,dmg;

    if (enemyIndex >= 0 && counters[enemyIndex] >= 0) { // just check the validity
      int nextMove = chooseEnemyAction(enemyIndex, enemies[enemyIndex]);
      if (nextMove == 0) {
    	  showMessage(g,monsterNames[enemies[enemyIndex][0]+1],"逃走了","");
          enemies = removeEnemy(enemyIndex, absIndex, enemies);
          // layout[16] counts the enemies still present.
          layout[16]--; // Decrease number of monsters in array
          if (layout[16] > 0) drawEnemyRow(g, enemies, -1, -1);
      }
      else if (nextMove == 1) {
    	damage = calcDamage(enemies[enemyIndex][6], battleModifiers[3]);
    	if (debugMode) damage = 0;
	    if (damage == 0) {
	    	drawMessageBox(g,"","","");
	    	flashScreen(70,30);
	        showMessage(g,monsterNames[enemies[enemyIndex][0]+1],"的攻击!","攻击无效");
	    }
	    else {
	    	drawMessageBox(g,"","","");
	    	flashScreen(70,30); midlet.sleep(100);

    		showMessage(g,monsterNames[enemies[enemyIndex][0]+1],"的攻击!","艾利的生命降低"+damage);
          // The product is nonzero only when all four rolls are nonzero, so defence grows rarely.
          playerStats[7]+=(randomInt(2)*randomInt(2)*randomInt(2)*randomInt(2));

          playerStats[2] -= damage;
          if (playerStats[2] <0) playerStats[2]=0;
	    }
      }
      else {
          spell = nextMove - 2;
	      // 0 means not enough magic, a positive value is damage, and a negative value heals the
	      // enemy.
	      int spellResult = computeItemEffect(enemyIndex, enemies[enemyIndex][21 + spell]);
	      if (spellResult == 0) {
	    	  showMessage(g,monsterNames[enemies[enemyIndex][0]+1]+"魔力不足","无法施放魔法","");
	      }
	      else if (spellResult > 0) {
	          dmg = computeMonsterDamage(spellResult, enemies[enemyIndex][21 + spell] & 0xff);
	    	  if (debugMode) dmg = 0;
  	          drawMessageBox(g,"","","");
  	          flashScreen(70,30); midlet.sleep(100);
  	          showMessage(g,monsterNames[enemies[enemyIndex][0]+1]+"的","魔法","降低生命"+dmg);
  	          playerStats[5]+=(randomInt(2)*randomInt(2)*randomInt(2)*randomInt(2));
  	          playerStats[2] -= dmg;
  	          if (playerStats[2] <0) playerStats[2]=0;
	      }
	      else if (spellResult < 0) {
	          // healing spell: restore the enemy's HP up to its maximum
	          enemies[enemyIndex][2] -= spellResult;
	          if (enemies[enemyIndex][2] > enemies[enemyIndex][1]) enemies[enemyIndex][2] = enemies[enemyIndex][1];
	          showMessage(g,monsterNames[enemies[enemyIndex][0]+1]+"是","生命值恢复","");
          }
      }
      if (playerStats[2] == 0) {
          battleActive3=false;
          showMessage(g,"艾利因敌人顽固","的进攻","已经筋疲力尽");
          if (playerStats[15] >= 0) {
            // Non-negative gold is halved. Negative gold is a debt and doubles instead.
            playerStats[15] /= 2;

            showMessage(g,"黄金的一半","已被抢走","....");
          }
          else {
            playerStats[15] *= 2;
            showMessage(g,"欠款增加2倍","已经筋疲力尽","");
          }

          // return to the saved position
          playerStats[18] = playerStats[30];
          playerStats[19] = playerStats[31];
          playerStats[20] = playerStats[32];
          loadMap(playerStats[20]);

          result=-1;
      }
      return result;
    }

    return result;
  }

  /**
   * Each of count passes highlights idx for 100 ms, then redraws the row without it.
   */
  public void playFlashAnimation(Graphics g, int[][] enemies, int left, int idx, int count) {
	    for (int i=0; i< count; i++) {
	      drawEnemyRow(g, enemies, left, idx);
	      flushScreen();
	      midlet.sleep(100);
	      drawEnemyRow(g, enemies, left, -1); // turn off flash
	      flushScreen();
	    }
	  }
}
