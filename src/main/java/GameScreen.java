/*
 * Runs a J2ME game canvas as a state machine in which the static `state` field decides what
 * render, keyPressed, keyReleased and commandAction do. At startup it shows splash images and then
 * reads a graphics pack, one sprite per render call. The step-based runLoader then frees the
 * previous screen's resources and builds either the title menus (menuMode) or a level, advancing
 * loadStep and loadProgress on each call until it lands in state 2 or 3. During play, render
 * updates the units grouped in unitsByType/counts, moves the camera, and tests checkpoint boxes to
 * autosave or finish the level, and drawWorld paints the parallax layers, units, overlays and HUD.
 * Settings and high scores persist in the record "hrrcfg", and level progress and unit state in
 * "hrrsv", with each save and load pair using the same byte layout. All of this state is static
 * and shared, and screenFlags is reused as a menu bitmask, a score, the target state for state 12
 * and a loader counter.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// 游戏主屏幕类
class GameScreen extends GameCanvas implements CommandListener {
  /** 检查点矩形列表（四元组(x1,y1,x2,y2)，最后一个为终点） */
  static short[] checkpoints;

  /** 当前背景颜色（0xFFFFFF表示不填充） */
  static int backColor;

  /** 当前屏幕状态: 0=启动 1=资源加载 2=标题 3=游戏 4=暂停 5=读档 6=高分输入 7=菜单 8=通关 9=结局 10=加载界面 11=动画 12=延迟切换 */
  static int state;

  /** 动画步骤（状态11） */
  static byte stepIndex;

  /**
   * Set to 3 when a level starts from the menus; drawWorld shows HUD frame difficulty + 1,
   * saveGameState writes it as a byte, loadGameState restores the stored byte minus one, and
   * readContinueFlag treats a stored value above zero as a resumable save.
   */
  static byte difficulty;
  /** 存档中是否有可继续的进度 */
  static boolean continueEnabled;
  /** 场景动画精灵数量 */
  static short overlayCount;
  /** 是否锁定镜头垂直跟随 */
  static boolean cameraLocked;
  /** 作弊码是否已输入 */
  static boolean cheatUnlocked;
  /** 上次触发存档的检查点编号 */
  static int lastSegment;
  /** 伤害开关（作弊模式下#键切换） */
  static boolean damageOn;
  /** 上次存档时间 */
  static long lastEventTime;
  /** 为真时加载菜单资源，否则加载关卡 */
  static boolean menuMode;
  /** 场景动画上次更新时间 */
  static long lastTick;
  /** 加载步骤 */
  static int loadStep;
  /** 加载进度条长度 */
  static int loadProgress;

  /**
   * 数字键盘作弊码序列
   */
  static int[] cheatCode;
  /** 作弊码进度索引 */
  static byte cheatIndex;
  /** 排行榜分数 */
  static int[] highScores;
  /** 排行榜玩家名 */
  static String[] saveNames;
  /** 各类型单位数量 */
  static short[] counts;
  /** 按类型分组的单位 */
  static Monster[][] unitsByType;
  /** 是否需要重新加载关卡资源 */
  static boolean needReload;

  static {
    // Compared against the values GameCanvas.mapKey returns on the title screen, so digit keys
    // must map to their character codes for the sequence to match.
    cheatCode = new int[] { '1', '3', '0', '1', '3', '0' };
    cheatIndex = 0;
    damageOn = true;
    // Four slots for the leaderboard and seven unit type groups; the save, load and insert loops
    // all assume these sizes.
    saveNames = new String[4];
    highScores = new int[4];
    counts = new short[7];
    unitsByType = new Monster[7][];
    // Allocated up front so drawLoadingBar can test sprites[0] before the first splash image has
    // been loaded.
    sprites = new Sprite[4];
    // Starts true so the first level load reads overlay sprites and clears the monster type data.
    needReload = true;
  }

  /**
   * 构造函数 — 初始化游戏画面，加载配置文件mn.bin
   */
  GameScreen() throws Exception {
    super(false);
    // The first string array in mn.bin supplies default leaderboard names (indices 2 to 5) when no
    // settings record exists; loader step 102 reads this file again and discards that array.
    DataInputStream in = new DataInputStream(Game.g.getClass()
        .getResourceAsStream("/mn.bin"));
    String[] labels = Game.readStringArray(in);
    in.close();
    GameScreen.loadSettings(labels);
    // State 0 makes the next render start the splash timer.
    state = 0;
    Monster.rand.setSeed(System.currentTimeMillis());
  }

  /**
   * 插入高分记录 → 将分数插入排行榜并降序排列
   */
  static void insertHighScore(String name, int score) {
    // Scans from the top slot, and the first slot whose score is strictly lower receives the new
    // entry. For example, with 80, 68, 55, 32, a score of 60 stops at i = 2 and the table becomes
    // 80, 68, 60, 55. An equal score lands below the existing one, and a score not above any slot
    // changes nothing.
    int i = 0;
    while (i < 4) {
      if (score > highScores[i]) {
        // Moves entries i..2 down one place, so the entry in slot 3 falls off the table.
        System.arraycopy(highScores, i, highScores, i + 1, 3 - i);
        System.arraycopy(GameScreen.saveNames, i, GameScreen.saveNames, i + 1,
            3 - i);
        GameScreen.saveNames[i] = name;
        highScores[i] = score;
        break;
      }
      ++i;
    }
  }

  /**
   * 添加单位 → 将单位添加到对应类型数组中，不足时扩容
   */
  static void addUnit(byte type, Monster unit) {
    Monster[] units = unitsByType[type];
    // The post-increment both reserves the slot and leaves the old count as the index to write.
    short count = counts[type]++;
    // A full array grows by four slots, e.g. 24 entries become a 28-slot copy; the group array in
    // unitsByType is replaced, so callers must re-read it.
    if (count == units.length) {
      Monster[] grown = new Monster[count + 4];
      System.arraycopy(units, 0, grown, 0, count);
      unitsByType[type] = grown;
      units = grown;
    }
    units[count] = unit;
  }

  /**
   * 读取存档标志 → 从RMS检查是否有可继续的存档
   */
  static void readContinueFlag() {
    continueEnabled = false;
    try {
      DataInputStream in = Game.readRecordStream("hrrsv");
      // Skips the level number; the following difficulty byte being positive marks a save that can
      // be continued.
      in.readShort();
      continueEnabled = in.readByte() > 0;
      in.close();
    } catch (Exception ignored) {
      continueEnabled = false;
    }
  }

  // ──── 音乐 ────

  /** 音乐开关 */
  static boolean musicOn;
  /** 音效开关 */
  static boolean sfxOn;
  /** 菜单可见标志位掩码（bit0=主菜单 1=关卡选择 2=设置 4=排行榜 6=作弊提示），也用作临时数值 */
  static int screenFlags;
  /** 场景动画精灵 */
  static Sprite[] overlaySprites;
  /** 批量资源数量 */
  static int frameCount;
  /** 普通道具拾取数 */
  static int bonus;
  /** 关卡计时起始时间 */
  static long startTime;
  /** 关卡累计耗时 */
  static long elapsedTime;
  /** 通用状态时间戳 */
  static long stateStamp;
  /** 菜单是否已显示 */
  static boolean menuOpen;
  /** 按键处理中标志 */
  static boolean keyBusy;

  /**
   * 命令动作回调 → 处理虚拟按键确认/取消事件
   */
  public void commandAction(Command cmd, Displayable src) {
    try {
      // Exceptions thrown by any command handler are swallowed, leaving whatever state was set
      // before the failure.
      switch (state) {
        case 0: // 启动画面
          // Moves the stamp back 101 ms so the next render's more-than-100 ms test passes at once,
          // skipping the splash wait.
          stateStamp = GameCanvas.lastFrameTime - 101L;
          break;
        case 3: // 游戏中
          // Called while state is still 3, so openPauseMenu adds its third item before the switch
          // to pause.
          openPauseMenu();
          state = 4;
          break;
        case 4: // 暂停
          // A pause command that is not BACK falls through into case 7.
          if (cmd.getCommandType() == Command.BACK) {
            state = 3;
            break;
          }
        case 7: // 菜单
          if (cmd.getCommandType() == Command.OK) {
            handleMenuSelect();
          }
          break;
        case 2: // 标题画面
          // A main menu that is not yet open is only opened by the first command, and BACK closes
          // it again.
          if ((screenFlags & 1) != 0) { // 主菜单可见
            if (!menuOpen) {
              menuOpen = true;
              return;
            }
            if (cmd.getCommandType() == Command.BACK) {
              menuOpen = false;
              return;
            }
            if (cmd.getCommandType() == Command.OK) {
              // Without a save the main menu omits its first item, so 1 is added to the cursor to
              // keep the same idx values. For example, cursor 0 with no save gives idx 1.
              int idx = (continueEnabled ? 0 : 1) + menus[0].cursor;
              switch (idx) {
                case 0: // 继续存档
                  state = 5;
                  // The saved level number is read here; state 5 makes loader step 109 restore the
                  // rest of the save through loadGameState.
                  progress = Game.readRecordStream("hrrsv")
                      .readShort();
                  needReload = true;
                  GameCanvas.stopSound(0);
                  Game.startLoading(false);
                  return;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                  // Shows sub-page idx by setting only its bit, e.g. idx 2 gives 4 for settings;
                  // render and keyPressed act on the highest set bit below 6.
                  screenFlags = 1 << idx;
                  return;
                case 6: // 退出
                  Game.exitGame();
                  return;
              }
              return;
            }
            return;
          }
          if ((screenFlags & 2) != 0) { // 关卡选择可见
            if (cmd.getCommandType() == Command.BACK) {
              screenFlags = 1;
              return;
            }
            if (cmd.getCommandType() == Command.OK) {
              int sel = menus[1].cursor;
              // The final list entry is the extra item appended in loader step 102, and every
              // other entry starts the level whose number equals its cursor position.
              if (sel < menus[1].size - 1) {
                progress = (short) menus[1].cursor;
                difficulty = 3;
                Monster.collected = 0;
                Monster.defeated = 0;
                Monster.collectedMask = 0;
                GameCanvas.stopSound(0);
                state = 10;
                needReload = true;
                Game.startLoading(false);
                return;
              }
              // Choosing the final entry shrinks the list to two items, with the chosen item
              // copied to position 1 and the cursor placed on it.
              menus[1].items[1] = menus[1].items[sel];
              menus[1].size = 2;
              menus[1].cursor = 1;
              menus[1].lastMoveTime = 0;
              return;
            }
          }
          // Pages 3, 4 and 5 return to the main menu on any command.
          if ((screenFlags & (8 | 16 | 32)) != 0) { // 其它子页面可见
            screenFlags = 1;
            return;
          }
          if ((screenFlags & 4) != 0) { // 设置可见
            if (cmd.getCommandType() == Command.BACK) {
              // Only BACK commits the checkbox values to the sound flags, after which the sound
              // state is refreshed.
              musicOn = menus[2].checked[0];
              sfxOn = menus[2].checked[1];
              if (menus[2].checked.length > 2) {
                hintsOn = menus[2].checked[2];
              }
              screenFlags = 1;
              GameCanvas.ensureSoundState();
              return;
            }
            // keyBusy keeps this forward of action 1 from running while a key press is already
            // being handled.
            if (cmd.getCommandType() == Command.OK && !keyBusy) {
              keyBusy = true;
              menus[2].keyPressed(1);
              keyBusy = false;
              return;
            }
          }
          break; // 2
        case 6: // 高分输入
          if (cmd.getCommandType() == Command.BACK) {
            menus[1].keyPressed(2);
          }
          if (cmd.getCommandType() == Command.OK) {
            // screenFlags still holds the score computed when the run ended, and items[0] is the
            // typed name.
            GameScreen.insertHighScore(menus[1].items[0], screenFlags);
            // State 12 with target 10 draws one more world frame, then switches to state 10 while
            // the menus load.
            state = 12;
            screenFlags = 10;
            Game.startLoading(true);
          }
          return;
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * 显示结果 → true 显示关卡结算信息，false 显示结局文本
   */
  static void showResults(boolean cleared) {
    OptionList ol = menus[0];
    ol.setCapacity(4);
    ol.size = 0;
    ol.title = "";
    ol.type = 2;
    ol.flags = 90;
    if (cleared) {
      // Formats H:M:S without zero padding. For example, 3725000 ms is 3725 s, giving 1 hour, then
      // 125 s left, so the string ends "1:2:5".
      int seconds = (int) (elapsedTime / 1000L);
      String timeStr = GameScreen.hudLabels[3] + seconds / 3600 + ":";
      seconds %= 3600;
      String full = timeStr + (seconds / 60) + ":" + (seconds % 60);
      ol.addItem(GameScreen.hudLabels[0]);
      ol.addItem(hudLabels[1]);
      // Shows enemyCount against the number of type 5 units loaded for the level.
      ol.addItem(hudLabels[2] + Monster.enemyCount + "/"
          + counts[5]);
      ol.addItem(full);
    } else {
      ol.addItem(GameScreen.hudLabels[5]);
      ol.addItem(hudLabels[6]);
      ol.addItem(hudLabels[7]);
      ol.addItem(hudLabels[8]);
    }
    ol.measure();
  }

  /**
   * 打开暂停菜单 → 构建暂停菜单选项，限制高度
   */
  static void openPauseMenu() {
    // Refreshes continueEnabled first, because the pause menu reuses menus[0].
    readContinueFlag();
    OptionList ol = menus[0];
    ol.size = 0;
    ol.cursor = 1;
    ol.addItem(startLabels[2]);
    ol.addItem(startLabels[4]);
    // The third entry is left out when the list serves the state 7 menu.
    if (GameScreen.state != 7) {
      ol.addItem(startLabels[3]);
    }
    ol.measure();
    // Caps the list at the full canvas height of 208.
    if (ol.height > 208) {
      ol.height = 208;
    }
  }

  // ──── 渲染 ────

  /** 动画中镜头跟随的单位 */
  static Monster player;
  /** 镜头模式: 0=跟随动画单位 1=跟随英雄 */
  static byte panMode;
  /** 镜头位置与可视区域 */
  static int cameraX;
  static int cameraY;
  static int viewRight;
  static int viewBottom;
  /** 启动画面编号 */
  static byte nextSplash;
  /** 最后显示的启动画面编号 */
  static byte lastSplash;
  /** 当前资源读取流 */
  static DataInputStream resourceStream;
  /** 批量资源ID列表 */
  static short[] resourceIds;
  /** 批量加载的精灵帧数组 */
  static SpriteLoader[] frames;

  /**
   * 游戏主循环渲染 → 根据当前状态执行不同的绘制/逻辑
   */
  void render(Graphics g) {
    try {
      // The full canvas clip is reset each frame, because drawWorld narrows it and does not
      // restore it.
      g.setClip(0, 0, 176, 208);
      switch (state) {
        case 0: // 启动画面
          // The first call only records the time; each later splash is shown after more than 100
          // ms.
          if (stateStamp == 0L) {
            stateStamp = GameCanvas.lastFrameTime;
            return;
          }
          if (GameCanvas.lastFrameTime - stateStamp <= 100L) {
            return;
          }
          // Splash files sp0.bin, sp1.bin, ... are read in turn. Once reading one fails, for
          // example after the last file, the catch branch starts the graphics pack load instead.
          try {
            DataInputStream in = new DataInputStream(
                "L".getClass().getResourceAsStream(
                    "/sp" + nextSplash + ".bin"));
            SpriteLoader spr = SpriteLoader.readSprite((short) 0, in);
            in.close();
            sprites[0] = new Sprite(spr, spr.width, spr.height);
            // Subtraction binds tighter than the shift, so this centres the image, e.g. a width of
            // 100 gives x = (176 - 100) >> 1 = 38.
            sprites[0].setPosition(176 - spr.width >> 1, 208
                - spr.height >> 1);
            // The last image shown is reloaded by menu loader step 100 as the title background.
            lastSplash = GameScreen.nextSplash;
            ++GameScreen.nextSplash;
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            GameScreen.drawLoadingBar(g);
            stateStamp = System.currentTimeMillis();
          } catch (Exception ignored) {
            // gr.pak begins with an int count and, per entry, an int id followed by 8 skipped
            // bytes. Only the ids are kept here; state 1 then reads the sprites in order from the
            // same stream position.
            resourceStream = new DataInputStream("L"
                .getClass().getResourceAsStream("/gr.pak"));
            frameCount = resourceStream.readInt();
            GameScreen.resourceIds = new short[GameScreen.frameCount];
            GameScreen.frames = new SpriteLoader[GameScreen.frameCount];
            loadStep = 0;
            while (loadStep < GameScreen.frameCount) {
              GameScreen.resourceIds[loadStep] = (short) resourceStream
                  .readInt();
              resourceStream.skip(8L);
              ++loadStep;
            }
            state = 1;
            loadStep = 0;
          }
          return;
        case 2: // 标题画面
          g.setColor(0);
          g.fillRect(0, 0, 176, 208);
          sprites[0].draw(g);
          if (menuOpen) {
            // Only the highest visible page among bits 5 down to 0 is painted.
            for (int i = 6; --i >= 0;) {
              if ((GameScreen.screenFlags & 1 << i) != 0) {
                GameScreen.menus[i].paint(g);
                break;
              }
            }
          }
          // Bit 64 is set when the cheat code is entered and cleared by the next key press.
          if ((GameScreen.screenFlags & 64) != 0) {
            sprites[1].draw(g);
          }
          return;
        case 3: // 游戏中
          break;
        case 4: // 暂停
        case 7: // 菜单
        case 8: // 通关画面
        case 9: // 结局画面
          // 绘制游戏世界背景
          drawWorld(g);
          // 绘制菜单叠加
          menus[0].paint(g);
          // The ending screen adds one more label centred along the bottom edge.
          if (GameScreen.state == 9) {
            g.setColor(menus[0].textColor);
            g.setClip(0, 0, 176, 208);
            g.drawString(GameScreen.hudLabels[9], 176 >> 1,
                208 - g.getFont().getHeight(), Graphics.HCENTER | Graphics.TOP);
          }
          return;
        case 6: // 高分输入
          menus[1].paint(g);
          return;
        case 5: // 读档
        case 10: // 加载中
          GameScreen.runLoader(g);
          GameScreen.drawLoadingBar(g);
          return;
        case 1: // 批量资源加载中
          if (loadStep < frameCount) {
            GameScreen.frames[loadStep] = SpriteLoader
                .readSprite(GameScreen.resourceIds[loadStep],
                    resourceStream);
            // Scales progress to a 174 px bar, e.g. 3 of 10 sprites gives 174 * 3 / 10 = 52.
            GameScreen.loadProgress = 174 * ++loadStep / GameScreen.frameCount;
            GameScreen.drawLoadingBar(g);
            return;
          }
          // After the last sprite the pack stream is closed and dropped, and loading switches to
          // the title menus.
          resourceStream.close();
          resourceStream = null;
          state = 10;
          Game.startLoading(true);
          return;
        case 11: // 动画
          // Odd stepIndex values are waits that advance only after 1000 ms; even values act once,
          // then move to the next odd value and restart the timer. Since this case breaks instead
          // of returning, the world keeps updating during the sequence.
          if (GameCanvas.lastFrameTime - stateStamp > 1000L
              && (GameScreen.stepIndex & 1) == 1) {
            ++GameScreen.stepIndex;
          }
          switch (GameScreen.stepIndex) {
            case 0:
              player.toggle();
              ++GameScreen.stepIndex;
              stateStamp = GameCanvas.lastFrameTime;
              break;
            case 2:
              // The current player's maxX field is used as the index of the next platform unit to
              // follow, with the camera in pan mode 0.
              GameScreen.player = GameScreen.unitsByType[6][GameScreen.player.maxX];
              GameScreen.panMode = 0;
              ++GameScreen.stepIndex;
              stateStamp = GameCanvas.lastFrameTime;
              break;
            case 4:
              player
                  .setMode(GameScreen.player.state == 0 ? 5 : 0);
              ++GameScreen.stepIndex;
              stateStamp = GameCanvas.lastFrameTime;
              break;
            case 5:
              // While the followed unit's kind >> 5 is 10 and its state is nonzero, the stamp is
              // held 333 ms in the past, so step 5 never times out until that changes.
              if (player.kind >> 5 == 10 && player.state != 0) {
                GameScreen.stateStamp = GameCanvas.lastFrameTime - 333L;
              }
              break;
            case 6:
              // Returns control to the hero and snaps the camera to the hero's position at once.
              GameScreen.state = 3;
              GameScreen.player = null;
              GameScreen.panMode = 1;
              GameScreen.cameraX = GameScreen.computeCameraX();
              break;
          }
          break;
        case 12: // 延迟切换
          drawWorld(g);
          // State 12 draws exactly one world frame, then enters the target state stored in
          // screenFlags.
          GameScreen.state = GameScreen.screenFlags;
          return;
        default:
          return;
      }
      // 游戏中状态更新
      Monster[] platforms = GameScreen.unitsByType[6];
      int count = counts[6];
      while (--count >= 0) {
        platforms[count].updatePosition();
      }
      hero.updateCharacter();
      switch (panMode) {
        // Centres on the followed unit and clamps to [0, pixelWidth - 176], e.g. x = 50 gives 50 -
        // 88 = -38, which is clamped to 0.
        case 0: {
          int targetX = GameScreen.player.x;
          targetX -= 88;
          GameScreen.cameraX = targetX > 0 ? targetX : 0;
          GameScreen.cameraX = GameScreen.cameraX
              + 176 > worldLayer.pixelWidth ? worldLayer.pixelWidth - 176
              : GameScreen.cameraX;
          GameScreen.cameraY = GameScreen.computeCameraY(GameScreen.player.y);
          break;
        }
        case 1: {
          int heroX = GameScreen.hero.x;
          int oldX = GameScreen.cameraX;
          GameScreen.cameraX = GameScreen.computeCameraX();
          // Limits horizontal camera motion to 16 px per frame, e.g. from 100 toward 150 it moves
          // to 116.
          if (Math.abs(GameScreen.cameraX - oldX) > 16) {
            GameScreen.cameraX = oldX + (oldX < GameScreen.cameraX ? 16 : -16);
          }
          // While cameraLocked is set the vertical position stays where it is.
          if (!cameraLocked) {
            int oldY = GameScreen.cameraY;
            GameScreen.cameraY = GameScreen.computeCameraY(GameScreen.hero.y);
            if (Math.abs(GameScreen.cameraY - oldY) > 16) {
              GameScreen.cameraY = oldY
                  + (oldY < GameScreen.cameraY ? 16 : -16);
            }
          }
          break;
        }
      }
      GameScreen.viewRight = GameScreen.cameraX + 176;
      // The world view is 192 px tall; the bottom 16 rows of the 208 px canvas belong to the HUD.
      GameScreen.viewBottom = GameScreen.cameraY + 192;
      // The box values match the collision rectangle built below (x offset 12, width 12, height
      // 43).
      GameScreen.hero.sprite.setBox(12, 0, 12, 43);
      // Each group is walked from its last index down, so a removeUnit call during an update only
      // shifts entries that were already visited.
      Monster[] types = unitsByType[5];
      count = counts[5];
      while (--count >= 0) {
        types[count].updateAi();
      }
      types = unitsByType[2];
      count = counts[2];
      while (--count >= 0) {
        types[count].updateSpawner();
      }
      types = unitsByType[0];
      count = counts[0];
      while (--count >= 0) {
        types[count].updateProjectile();
      }
      types = unitsByType[3];
      count = counts[3];
      while (--count >= 0) {
        types[count].updatePickup();
      }
      types = unitsByType[4];
      count = counts[4];
      while (--count >= 0) {
        types[count].updateVisible();
      }
      types = unitsByType[1];
      count = counts[1];
      while (--count >= 0) {
        types[count].updateFollow();
      }
      // 检查点碰撞检测
      int left = hero.x + 12;
      int top = hero.y;
      int right = left + 12;
      int bottom = top + 43;
      // checkpoints holds four shorts per box, and the call below advances i past the box it tests.
      // So i == length means the last box, the finish, was touched. Otherwise i >> 2 numbers the
      // box from 1: the first box leaves i = 4, giving segment 1.
      for (int i = 0; i < GameScreen.checkpoints.length;) {
        if (Game.rectOverlap(left, top, right, bottom,
            GameScreen.checkpoints[i++], GameScreen.checkpoints[i++],
            GameScreen.checkpoints[i++], GameScreen.checkpoints[i++])) {
          if (i == GameScreen.checkpoints.length) {
            // Reaching the finish adds this run's time since startTime to the total before the
            // results list is built.
            GameScreen.elapsedTime += GameCanvas.lastFrameTime - startTime;
            GameScreen.showResults(true);
            GameScreen.state = 8;
            if (GameScreen.sfxOn) {
              GameCanvas.stopSound(0);
              GameCanvas.playSound(7);
            }
          } else {
            int segment = i >> 2;
            // A checkpoint saves when it differs from the last one saved, or when more than 60 s
            // have passed since the last save.
            if (GameScreen.lastSegment != segment
                || GameCanvas.lastFrameTime
                    - GameScreen.lastEventTime > 60000L) {
              GameScreen.lastSegment = segment;
              GameScreen.lastEventTime = GameCanvas.lastFrameTime;
              GameScreen.saveGameState();
            }
          }
          // At most one checkpoint box is acted on per frame: the first one that overlaps.
          break;
        }
      }
      drawWorld(g);
    } catch (Throwable ignored) {
    }
  }

  // ──── 绘制世界 ────

  /** 全局英雄实例 */
  static Monster hero;
  /** 图块地图层（远景/背景/主层/前景） */
  static TileMap farLayer;
  static TileMap background;
  static TileMap worldLayer;
  static TileMap foreground;
  /** HUD是否需要重绘 */
  static boolean redrawPending;

  /**
   * 绘制世界 → 绘制HUD/背景层/单位/英雄/前景
   */
  static void drawWorld(Graphics g) {
    // World drawing is clipped to the top 192 rows, so the HUD painted here survives until
    // redrawPending is set again, and loader step 109 sets it.
    if (redrawPending) {
      redrawPending = false;
      sprites[0].draw(g);
      Sprite sp = sprites[1];
      sp.currentFrame = GameScreen.difficulty + 1;
      sp.draw(g);
      // Bits 0 to 4 of collectedMask show rune sprites 2 to 6.
      for (int i = 5; --i >= 0;) {
        if ((Monster.collectedMask & 1 << i) != 0) {
          GameScreen.sprites[2 + i].draw(g);
        }
      }
      g.setColor(16711680);
      // The energy bar is hero.energy pixels wide, starting at x = 38.
      g.fillRect(38, 197, hero.energy, 5);
    }
    // 0xFFFFFF means no fill, so the far layer alone covers the background.
    if (backColor != 16777215) {
      g.setColor(backColor);
      g.fillRect(0, 0, 176, 208 - 16);
    }
    // The far layer scrolls in proportion to the world. For example, a world 1000 px wide with a
    // far layer 400 px wide and cameraX 412 gives 412 * 224 / 824 = 112. A world exactly one
    // screen wide would divide by zero, so it yields 0.
    int bx = worldLayer.pixelWidth - 176 == 0
        ? 0
        : GameScreen.cameraX * (farLayer.pixelWidth - 176)
            / (worldLayer.pixelWidth - 176);
    int by = worldLayer.pixelHeight - 192 == 0
        ? 0
        : GameScreen.cameraY * (farLayer.pixelHeight - 192)
            / (worldLayer.pixelHeight - 192);
    g.translate(-bx, -by);
    // clipRect only intersects with the current clip, so the later translate leaves the screen
    // area limited to the 176 by 192 view.
    g.clipRect(bx, by, 176, 192);
    GameScreen.farLayer.paint(g);
    g.translate(bx, by);
    g.translate(-GameScreen.cameraX, -GameScreen.cameraY);
    g.clipRect(GameScreen.cameraX, GameScreen.cameraY, 176, 192);
    GameScreen.background.paint(g);
    // Paint order sets the layering: units by type from 6 to 0, then overlays, the main tile
    // layer, the hero and finally the foreground.
    for (int type = 7; --type >= 0;) {
      Monster[] units = GameScreen.unitsByType[type];
      int i = counts[type];
      while (--i >= 0) {
        Monster unit;
        if ((unit = units[i]).visible) {
          unit.paint(g);
        }
      }
    }
    int idx = GameScreen.overlayCount;
    // Overlay animations advance at most once every 50 ms, however fast frames arrive.
    boolean anim = GameCanvas.lastFrameTime - GameScreen.lastTick > 50L; // 50ms animate tick
    if (anim) {
      GameScreen.lastTick = GameCanvas.lastFrameTime;
    }
    while (--idx >= 0) {
      Sprite spr = GameScreen.overlaySprites[idx];
      // Only overlays overlapping the view are animated and drawn, so off-screen ones keep their
      // frame.
      if (Game.rectOverlap(GameScreen.cameraX, GameScreen.cameraY,
          GameScreen.viewRight, GameScreen.viewBottom, spr.x, spr.y,
          spr.x + spr.width, spr.y + spr.height)) {
        if (anim) {
          spr.nextFrame();
        }
        spr.draw(g);
      }
    }
    worldLayer.paint(g);
    if (hero.visible) {
      hero.paint(g);
    }
    foreground.paint(g);
    // Undoes the camera translation; the narrowed clip remains until render resets it.
    g.translate(GameScreen.cameraX, GameScreen.cameraY);
  }

  /**
   * 绘制加载进度条 → 绘制进度条背景和当前进度
   */
  static void drawLoadingBar(Graphics g) {
    // Loader step 0 frees the sprite array, so it may be null here.
    if (GameScreen.sprites != null && sprites[0] != null) {
      GameScreen.sprites[0].draw(g);
    }
    g.setColor(0);
    g.fillRect(0, 208 - 3, 176, 3);
    g.setColor(16711680);
    // Draws a red line from x = 1 to loadProgress, and 174 fills the bar.
    g.drawLine(1, 208 - 2, GameScreen.loadProgress, 208 - 2);
  }

  /**
   * 根据资源ID查找资源索引
   * 
   * @param id 资源ID
   * @return 索引，未找到为负数
   */
  static byte findResourceIndex(int id) {
    // Searches from the end, so with duplicate ids the last one wins; running past index 0 returns
    // -1.
    byte i = (byte) resourceIds.length;
    do {
      --i;
    } while (i >= 0 && id != resourceIds[i]);
    return i;
  }

  /**
   * 计算相机X坐标 → 根据玩家位置计算相机X偏移，限制在[0, world.pixelWidth - screenWidth]范围内
   */
  static int computeCameraX() {
    // left + right is always 176, so the clamp at pixelWidth - right is the same point where
    // hero.x - left would pass pixelWidth - 176. For example, facing right and not looking down,
    // hero.x 300 gives a camera of 293.
    int left;
    int right;
    if (Monster.lookingDown) {
      if (GameScreen.hero.facingLeft) {
        left = 140;
        right = 36;
      } else {
        left = 0;
        right = 176;
      }
    } else if (GameScreen.hero.facingLeft) {
      left = 133;
      right = 43;
    } else {
      left = 7;
      right = 169;
    }
    if (GameScreen.hero.x <= left) {
      return 0;
    }
    if (GameScreen.hero.x >= worldLayer.pixelWidth - right) {
      return worldLayer.pixelWidth - 176;
    }
    return GameScreen.hero.x - left;
  }

  /**
   * 计算相机Y坐标 → 根据玩家Y位置计算相机Y偏移，限制在合法范围内
   * 
   * @param heroY 玩家Y坐标
   * @return 相机Y坐标
   */
  static int computeCameraY(int heroY) {
    if (Monster.lookingDown && heroY > 0) {
      // While Monster.lookingDown is set the view shifts 96 px further down.
      heroY += 96;
    }
    // Tracing the branches, the result is 0 for heroY up to 96, heroY - 96 above that, and
    // pixelHeight - 192 once heroY reaches pixelHeight - 96. For example, with pixelHeight 600,
    // heroY 300 gives 204 and heroY 550 gives 408; looking down turns 300 into 396, giving 300.
    int viewTop = heroY <= 96 ? 0 : heroY > 0 ? -(heroY - 96) : 0;
    return GameScreen.worldLayer.pixelHeight - 96 <= heroY
        ? GameScreen.worldLayer.pixelHeight - 192
        : -viewTop;
  }

  // ──── 输入 ────

  /** 当前关卡 */
  static short progress;
  /** 界面精灵（标题/菜单/HUD） */
  static Sprite[] sprites;
  /** 菜单列表 */
  static OptionList[] menus;
  /** 菜单文本 */
  static String[] startLabels;
  /** HUD与结算文本 */
  static String[] hudLabels;

  /**
   * 按键按下回调
   */
  protected void keyPressed(int keyCode) {
    try {
      // Actions are either small codes or character codes of the pressed key, as the case labels
      // show.
      int action = GameCanvas.mapKey(keyCode);
      switch (state) {
        case 0:
          stateStamp = GameCanvas.lastFrameTime - 101L;
          return;
        case 3:
          // Input is ignored once the hero has no energy or is in state 8.
          if (GameScreen.hero.energy > 0 && hero.state != 8
              && state != 11) {
            switch (action) {
              case 1:
                openPauseMenu();
                state = 4;
                break;
              case 42: // '*'
                // With the cheat unlocked, * ends the level at once with results, as the finish
                // checkpoint does.
                if (cheatUnlocked && action == '*') {
                  GameScreen.elapsedTime += GameCanvas.lastFrameTime
                      - GameScreen.startTime;
                  showResults(true);
                  state = 8;
                }
                break;
              case 35: // '#'
                if (cheatUnlocked) {
                  damageOn = !damageOn;
                }
                break;
              case 4:
              case 56: // '8'
                Monster.lookingDown = true;
                break;
            }
            // Movement keys are ignored while the hero is in state 6 or 3; digit keys 1 and 3 set
            // a direction plus jump.
            if (hero.state != 6 && hero.state != 3) {
              switch (action) {
                case 6:
                case 54: // '6'
                  Monster.rightPressed = true;
                  hero.setState(11);
                  break;
                case 5:
                case 52: // '4'
                  Monster.leftPressed = true;
                  hero.setState(12);
                  break;
                case 3:
                case 50: // '2'
                  Monster.jumpPressed = true;
                  hero.setState(5);
                  break;
                case 49: // '1'
                  Monster.leftPressed = true;
                  Monster.jumpPressed = true;
                  hero.setState(5);
                  break;
                case 51: // '3'
                  Monster.rightPressed = true;
                  Monster.jumpPressed = true;
                  hero.setState(5);
                  break;
                case 7:
                case 53: // '5'
                  Monster.actionPressed = true;
                  hero.setState(4);
                  break;
                case 55: // '7'
                  hero.setState(13);
                  break;
              }
            }
          }
          return;
        case 4:
          GameScreen.menus[0].keyPressed(action);
          return;
        case 2:
          // keyBusy stays set until keyReleased clears it.
          keyBusy = true;
          if (!GameScreen.menuOpen) {
            GameScreen.menuOpen = true;
            return;
          }
          if (GameScreen.menuOpen) {
            if (!GameScreen.cheatUnlocked) {
              // Each matching key advances the index and any other key resets it to 0; six correct
              // keys in a row set bit 64 and unlock the cheats.
              if (GameScreen.cheatCode[GameScreen.cheatIndex] == action) {
                ++GameScreen.cheatIndex;
              } else {
                GameScreen.cheatIndex = 0;
              }
              if (GameScreen.cheatIndex == GameScreen.cheatCode.length) {
                GameScreen.screenFlags |= 64;
                GameScreen.cheatUnlocked = true;
                return;
              }
            }
            // The key after unlocking only clears the cheat indicator and is not passed to a menu.
            if ((GameScreen.screenFlags & 64) != 0) {
              GameScreen.screenFlags &= -65;
              return;
            }
            for (int i = 6; --i >= 0;) {
              if ((GameScreen.screenFlags & 1 << i) != 0) {
                GameScreen.menus[i].keyPressed(action);
                break;
              }
            }
          }
          return;
        case 6:
          GameScreen.menus[1].keyPressed(action);
          return;
        case 7:
          GameScreen.menus[0].keyPressed(action);
          return;
        case 8:
          // Finishing a level advances to the next one; after level 10 the ending text is shown
          // instead.
          ++GameScreen.progress;
          if (GameScreen.progress < 11) {
            GameScreen.state = 10;
            GameScreen.needReload = true;
            // Moves HUD sprite 1 below the 208 px canvas during the load.
            GameScreen.sprites[1].setPosition(0, 208);
            Game.startLoading(false);
          } else {
            GameScreen.showResults(false);
            GameScreen.state = 9;
          }
          return;
        case 9:
          GameScreen.needReload = true;
          // The score is defeated * 7 + collected * 3, e.g. 4 and 5 give 43, which beats a last
          // slot of 32 and opens name entry.
          GameScreen.screenFlags = Monster.defeated * 7
              + Monster.collected * 3;
          if (GameScreen.screenFlags > GameScreen.highScores[3]) {
            GameScreen.state = 6;
          } else {
            GameScreen.state = 10;
            Game.startLoading(true);
          }
          return;
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * 按键释放回调
   */
  protected void keyReleased(int keyCode) {
    try {
      GameCanvas.mapKey(keyCode);
      switch (state) {
        case 3:
          if (GameScreen.hero.energy > 0 && hero.state != 8
              && state != 11) {
            // Releasing a key while moving with the hero in state 1 puts the hero into state 8.
            if ((Monster.leftPressed || Monster.rightPressed)
                && hero.state == 1) {
              hero.setState(8);
            }
            // Any release clears every held input flag, not only the flag of the released key.
            Monster.rightPressed = false;
            Monster.leftPressed = false;
            Monster.lookingDown = false;
            Monster.jumpPressed = false;
            Monster.actionPressed = false;
          }
          return;
        case 2:
          keyBusy = false;
          return;
      }
    } catch (Exception ignored) {
    }
  }

  // ──── 设置/存档 ────

  /**
   * 从RMS加载设置，失败时使用默认值
   */
  static void loadSettings(String[] defaultNames) {
    try {
      // Layout must match saveSettings: level short, three booleans in order sfx, hints, music,
      // then four name and score pairs from slot 3 down.
      DataInputStream in = Game.readRecordStream("hrrcfg");
      bestLevel = in.readShort();
      sfxOn = in.readBoolean();
      hintsOn = in.readBoolean();
      musicOn = in.readBoolean();
      int i = 4;
      while (--i >= 0) {
        GameScreen.saveNames[i] = in.readUTF();
        GameScreen.highScores[i] = in.readInt();
      }
    } catch (Exception ignored) {
      bestLevel = 0;
      sfxOn = true;
      hintsOn = true;
      musicOn = true;
      GameScreen.saveNames[0] = defaultNames[2];
      GameScreen.saveNames[1] = defaultNames[3];
      GameScreen.saveNames[2] = defaultNames[4];
      GameScreen.saveNames[3] = defaultNames[5];
      GameScreen.highScores[0] = 80;
      GameScreen.highScores[1] = 68;
      GameScreen.highScores[2] = 55;
      GameScreen.highScores[3] = 32;
    }
  }

  /**
   * 从RMS读取完整游戏存档状态 → 恢复单位/英雄/耗时等游戏状态到内存
   */
  static void loadGameState() throws Exception {
    // Layout must match saveGameState: level, difficulty, then counted groups of types 6, 5, 4 and
    // 3, the hero and the elapsed time.
    DataInputStream in = Game.readRecordStream("hrrsv");
    in.readShort(); // 跳过关卡号
    GameScreen.difficulty = (byte) (in.readByte() - 1);
    // Types 6, 5 and 4 restore state into units the level pack already created, so the saved
    // counts must fit those arrays.
    for (int t = 6; t > 3; --t) {
      Monster[] units = GameScreen.unitsByType[t];
      short count = in.readShort();
      while (--count >= 0) {
        units[count].readState(in);
      }
    }
    // Pickups (type 3) are released and rebuilt entirely from the save, and the array is enlarged
    // when the saved count exceeds it.
    Game.releaseArray(GameScreen.unitsByType[3], 2);
    GameScreen.counts[3] = in.readShort();
    if (GameScreen.counts[3] > GameScreen.unitsByType[3].length) {
      GameScreen.unitsByType[3] = new Monster[GameScreen.counts[3]];
    }
    Monster[] pickups = GameScreen.unitsByType[3];
    int i = GameScreen.counts[3];
    while (--i >= 0) {
      pickups[i] = Monster.read(in);
    }
    GameScreen.hero.readState(in);
    GameScreen.elapsedTime = in.readLong();
    // Restarting the clock makes later elapsed-time sums count only time after the load.
    GameScreen.startTime = GameCanvas.lastFrameTime;
    in.close();
  }

  // ──── 加载流程（多步骤） ────

  /**
   * 加载器主循环 → 每次调用执行一步资源释放或加载
   */
  static void runLoader(Graphics g) throws Exception {
    // Every case sets its own progress; steps 0 to 6 free the previous screen, step 6 jumps to
    // 100, and the menu or level branch then runs until loadStep reaches 1024, which matches no
    // case.
    GameScreen.loadProgress = 0;
    switch (loadStep) {
      case 0: // 释放菜单资源
        GameScreen.drawLoadingBar(g);
        SpriteLoader.resetBuffer();
        GameScreen.checkpoints = null;
        Game.releaseArray(GameScreen.menus, 3);
        GameScreen.menus = null;
        Game.releaseArray(GameScreen.sprites, 1);
        GameScreen.sprites = null;
        loadProgress = 1;
        loadStep = 1;
        break;
      case 1: // 释放文本资源
        Game.releaseArray(GameScreen.hudLabels, 0);
        GameScreen.hudLabels = null;
        Game.releaseArray(GameScreen.startLabels, 0);
        GameScreen.startLabels = null;
        GameScreen.loadProgress = 3;
        GameScreen.loadStep = 2;
        break;
      case 2: // 释放英雄与地图层
        // With no hero loaded the level-freeing steps have nothing to free, so loading skips to
        // step 6.
        if (GameScreen.hero == null) {
          GameScreen.loadProgress = 10;
          GameScreen.loadStep = 6;
          return;
        }
        GameScreen.hero.target = null;
        GameScreen.hero.release();
        GameScreen.hero = null;
        worldLayer.dispose();
        background.dispose();
        farLayer.dispose();
        if (foreground != null) {
          foreground.dispose();
        }
        foreground = null;
        farLayer = null;
        background = null;
        worldLayer = null;
        GameScreen.loadProgress = 5;
        GameScreen.loadStep = 3;
        break;
      case 3:
        for (int t = 7; --t >= 0;) {
          Game.releaseArray(GameScreen.unitsByType[t], 2);
          GameScreen.unitsByType[t] = null;
        }
        GameScreen.loadProgress = 6;
        ++GameScreen.loadStep;
        break;
      case 4:
        if (GameScreen.needReload) {
          Game.releaseArray(GameScreen.overlaySprites, 1);
          GameScreen.overlaySprites = null;
        }
        GameScreen.loadProgress = 8;
        ++GameScreen.loadStep;
        break;
      case 5:
        Monster.enemyForZone = null;
        Monster.ridingPlatform = null;
        GameScreen.loadProgress = 10;
        ++GameScreen.loadStep;
        break;
      case 6:
        if (GameScreen.needReload) {
          Monster.clearAll();
        }
        GameScreen.loadProgress = 34;
        // Returning here skips the gc and sleep at the end, and the branch chosen by menuMode
        // starts on the next call.
        GameScreen.loadStep = 100;
        return;
      case 7:
        if (GameScreen.needReload && GameScreen.frames != null) {
          GameScreen.screenFlags = GameScreen.frameCount;
          ++GameScreen.loadStep;
        } else {
          GameScreen.loadProgress = 34;
          GameScreen.loadStep = 100;
        }
        break;
      case 8:
        if (GameScreen.screenFlags < GameScreen.resourceIds.length) {
          if (GameScreen.frames[GameScreen.screenFlags] != null) {
            GameScreen.frames[GameScreen.screenFlags].clearFrames();
          }
          GameScreen.frames[GameScreen.screenFlags] = null;
          ++GameScreen.screenFlags;
          // Maps step 8 to 8 to 20 percent of the 174 px bar as the freed index moves from
          // frameCount to the end of resourceIds.
          GameScreen.loadProgress = 174
              * (8 + 12 * (GameScreen.screenFlags - GameScreen.frameCount)
                  / (GameScreen.resourceIds.length - GameScreen.frameCount))
              / 100;
        } else {
          GameScreen.loadProgress = 34;
          GameScreen.loadStep = 100;
        }
        return;
    }
    if (GameScreen.menuMode) {
      switch (loadStep) {
        case 100: { // 读取存档标志并加载标题图
          GameScreen.readContinueFlag();
          GameScreen.menuOpen = false;
          DataInputStream in = new DataInputStream(
              Game.g.getClass().getResourceAsStream(
                  "/sp" + GameScreen.lastSplash + ".bin"));
          GameScreen.sprites = new Sprite[3];
          SpriteLoader spr;
          (GameScreen.sprites[0] = (spr = SpriteLoader.readSprite(
              (short) 0, in)).toSprite()).setPosition(
                  176 - spr.width >> 1, 208 - spr.height >> 1);
          in.close();
          loadProgress = 62;
          loadStep = 101;
          break;
        }
        case 101: {
          DataInputStream in = Game.openEntry("/menu.pak", 0);
          SpriteLoader spr;
          (GameScreen.sprites[1] = (spr = SpriteLoader.readSprite(
              (short) 0, in)).toSprite()).setPosition(
                  176 - spr.width >> 1, 208 - spr.height >> 1);
          GameScreen.sprites[2] = SpriteLoader.readSprite(
              (short) 1024, in).toSprite();
          in.close();
          GameScreen.loadProgress = 90;
          ++GameScreen.loadStep;
          break;
        }
        case 102: {
          DataInputStream in = new DataInputStream(Game.g.getClass()
              .getResourceAsStream("/mn.bin"));
          // Discards the default-name array so the stream reaches the colours, font and menu data.
          Game.releaseArray(Game.readStringArray(in), 0);
          int bg = in.readInt();
          int fg = in.readInt();
          int hbg = in.readInt();
          int hfg = in.readInt();
          Font font = Font.getFont(in.readInt(), in.readInt(), in.readInt());
          GameScreen.menus = new OptionList[6];
          for (int i = 0; i < 6; ++i) {
            String[] items = Game.readStringArray(in);
            // Page titles for pages 1 to 5 come from main menu items; the index shifts down by one
            // without a save, because the main menu then omits its first item.
            GameScreen.menus[i] = new OptionList(in.readInt(),
                items.length, i == 0 ? "" : GameScreen.menus[0].items[continueEnabled
                    ? i
                    : i - 1], in.readInt(), font, bg, hfg, fg, hbg);
            if (i == 1) {
              int available = 0;
              // Adds the levels from 0 up to bestLevel, limited by the item count, and always
              // appends the file's last item.
              while (available < items.length & available <= bestLevel) {
                GameScreen.menus[i].addItem(items[available++]);
              }
              GameScreen.menus[i].addItem(items[items.length - 1]);
            } else {
              int start = i == 0 && !continueEnabled ? 1 : 0;
              while (start < items.length) {
                GameScreen.menus[i].addItem(items[start++]);
              }
            }
            if (i == 0) {
              GameScreen.menus[0].x = 4;
              GameScreen.menus[0].y = 208 - 30;
              GameScreen.menus[0].ticker = GameScreen.sprites[2];
            }
            GameScreen.menus[i].measure();
            // Game.gs is the listener for every page.
            GameScreen.menus[i].listener = Game.gs;
            if (GameScreen.menus[i].height > 208) {
              GameScreen.menus[i].height = 208;
            }
          }
          in.close();
          OptionList list = GameScreen.menus[1];
          GameScreen.menus[3].width = 176;
          list.width = 176;
          GameScreen.menus[2].checked[0] = musicOn;
          GameScreen.menus[2].checked[1] = sfxOn;
          if (GameScreen.menus[2].checked.length > 2) {
            GameScreen.menus[2].checked[2] = hintsOn;
          }
          GameScreen.loadProgress = 118;
          ++GameScreen.loadStep;
          break;
        }
        case 103: {
          DataInputStream in = new DataInputStream(Game.g.getClass()
              .getResourceAsStream("/gm.bin"));
          // Skips the 28 bytes of four colour ints and three font ints, then discards startLabels,
          // matching the layout level step 100 reads.
          in.skip(28L);
          Game.readStringArray(in);
          GameScreen.hudLabels = Game.readStringArray(in);
          in.close();
          int i = 0;
          GameScreen.menus[4].setCapacity(4);
          while (i < 4) {
            // Each leaderboard row reads "name - score", in slot order.
            GameScreen.menus[4].addItem(GameScreen.saveNames[i]
                + " - " + GameScreen.highScores[i]);
            ++i;
          }
          GameScreen.menus[4].measure();
          GameScreen.loadProgress = 146;
          ++GameScreen.loadStep;
          break;
        }
        case 104:
          GameScreen.screenFlags = 1;
          GameScreen.menuOpen = true;
          // A state of 0 is left unchanged; any other state moves to the title screen.
          if (GameScreen.state != 0) {
            GameScreen.state = 2;
          }
          // 1024 matches no step, so further calls only reach the gc and sleep.
          GameScreen.loadStep = 1024;
          GameScreen.loadProgress = 174;
          break;
      }
    } else {
      switch (GameScreen.loadStep) {
        case 100: { // 读取游戏文本与菜单参数
          // Reaching a level unlocks it in the title screen's level list.
          if (progress > bestLevel) {
            bestLevel = progress;
          }
          DataInputStream in = new DataInputStream(
              Game.g.getClass().getResourceAsStream(
                  "/gm.bin"));
          int bg = in.readInt();
          int fg = in.readInt();
          int hbg = in.readInt();
          int hfg = in.readInt();
          Font font = Font.getFont(in.readInt(), in.readInt(),
              in.readInt());
          GameScreen.startLabels = Game.readStringArray(in);
          GameScreen.hudLabels = Game.readStringArray(in);
          in.close();
          GameScreen.menus = new OptionList[2];
          (GameScreen.menus[0] = new OptionList(0,
              GameScreen.startLabels.length - 2, GameScreen.startLabels[0], 90, font,
              bg, hfg, fg, hbg)).listener = Game.gs;
          // Name-entry list whose keyTexts give the multi-tap characters for keys 0 to 9; measure
          // runs on the label text, and the item is then emptied so the typed name starts blank.
          OptionList list = GameScreen.menus[1] = new OptionList(3, 1,
              GameScreen.startLabels[1], 410, font, bg, hfg, fg, hbg);
          list.addItem(GameScreen.startLabels[1]);
          list.keyTexts = new String[] { " 0", ".,?!1", "abc2", "def3", "ghi4",
              "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" };
          list.measure();
          list.items[0] = "";
          list.width = 168;
          list.listener = Game.gs;
          GameScreen.loadProgress = 41;
          ++GameScreen.loadStep;
          break;
        }
        case 101:
          resourceStream = Game.openEntry("/lev.pak",
              GameScreen.progress);
          // Skips a table of shorts whose count is the leading short.
          resourceStream.skip(resourceStream.readShort() << 1);
          GameScreen.loadProgress = 128;
          GameScreen.loadStep = 104;
          break;
        case 102: // 加载精灵帧
          if (GameScreen.screenFlags < GameScreen.resourceIds.length) {
            short id;
            GameScreen.resourceIds[GameScreen.screenFlags] = id = resourceStream.readShort();
            while (id != Game.recordId) {
              Game.advanceEntry();
            }
            GameScreen.frames[GameScreen.screenFlags] = SpriteLoader.readSprite(
                id, Game.nextRecord());
            ++GameScreen.screenFlags;
            GameScreen.loadProgress = 174
                * (25 + 48
                    * (GameScreen.screenFlags - GameScreen.frameCount)
                    / (GameScreen.resourceIds.length - GameScreen.frameCount))
                / 100;
            break;
          }
          ++GameScreen.loadStep;
          break;
        case 103:
          Game.closeStream();
          SpriteLoader.resetBuffer();
          GameScreen.loadProgress = 128;
          ++GameScreen.loadStep;
          break;
        case 104: { // 创建HUD精灵
          // HUD sprites come from ids 800 to 809; an id the pack lacks leaves its slot null, yet
          // slots 0 to 6 are used below.
          GameScreen.screenFlags = 10;
          GameScreen.sprites = new Sprite[GameScreen.screenFlags];
          while (--GameScreen.screenFlags >= 0) {
            byte idx;
            if ((idx = GameScreen.findResourceIndex(800
                + GameScreen.screenFlags)) >= 0) {
              GameScreen.sprites[GameScreen.screenFlags] = GameScreen.frames[idx]
                  .toSprite();
            }
          }
          GameScreen.sprites[0].setPosition(0, 192);
          GameScreen.sprites[1].setPosition(20, 194);
          int i = 5;
          int runeX = 176;
          // Places runes right to left: sprites[6] at x 160, then 144, 128, 112, and sprites[2] at
          // 96.
          while (--i >= 0) {
            Sprite rune = GameScreen.sprites[2 + i];
            runeX -= 16;
            rune.setPosition(runeX, 192);
          }
          GameScreen.loadProgress = 132;
          ++GameScreen.loadStep;
          break;
        }
        case 105:
          Monster.loadTypes(resourceStream);
          GameScreen.loadProgress = 135;
          ++GameScreen.loadStep;
          break;
        case 106: { // 加载地图层
          // Layers in file order are far, background, world and foreground.
          int layers = resourceStream.readByte();
          for (int lr = 0; lr < layers; ++lr) {
            TileMap tilemap = new TileMap(resourceStream.readShort(),
                resourceStream.readShort(),
                GameScreen.frames[GameScreen.findResourceIndex(resourceStream
                    .readShort())], resourceStream.readByte(),
                resourceStream.readByte());
            Game.readFully(resourceStream, tilemap.tiles, 0,
                tilemap.tiles.length);
            tilemap.offsetX = resourceStream.readShort();
            tilemap.offsetY = resourceStream.readShort();
            switch (lr) {
              case 0:
                GameScreen.farLayer = tilemap;
                break;
              case 1:
                GameScreen.background = tilemap;
                break;
              case 2:
                GameScreen.worldLayer = tilemap;
                break;
              case 3:
                GameScreen.foreground = tilemap;
                break;
            }
          }
          GameScreen.loadProgress = 147;
          ++GameScreen.loadStep;
          break;
        }
        case 107: { // 加载英雄和各类单位
          GameScreen.hero = Monster.read(resourceStream);
          int[] typesToLoad = { 2, 3, 4, 6, 5 };
          int i = typesToLoad.length;
          // Reads groups in the order 5, 6, 4, 3, 2 because the loop runs backward; the file must
          // list them that way.
          while (--i >= 0) {
            Monster[] arr = GameScreen.unitsByType[typesToLoad[i]] = new Monster[GameScreen.counts[typesToLoad[i]] = resourceStream
                .readShort()];
            for (int k = 0; k < arr.length; ++k) {
              arr[k] = Monster.read(resourceStream);
            }
          }
          // Projectiles and followers (types 0 and 1) start empty with room for 24, and addUnit
          // grows them when full.
          GameScreen.counts[1] = 0;
          GameScreen.counts[0] = 0;
          GameScreen.unitsByType[0] = new Monster[24];
          GameScreen.unitsByType[1] = new Monster[24];
          GameScreen.loadProgress = 153;
          ++GameScreen.loadStep;
          break;
        }
        case 108:
          // Each overlay record is three shorts; when the level is kept, they are skipped as count
          // * 6 bytes.
          if (GameScreen.needReload) {
            GameScreen.overlayCount = resourceStream.readShort();
            GameScreen.overlaySprites = new Sprite[GameScreen.overlayCount];
            for (int i = 0; i < GameScreen.overlayCount; ++i) {
              byte[] animData = Monster.animFrameData[Monster
                  .findTypeIndex(resourceStream.readShort())];
              (GameScreen.overlaySprites[i] = GameScreen.frames[animData[0]]
                  .toSprite()).setPosition(resourceStream.readShort(),
                      resourceStream.readShort());
            }
          } else {
            resourceStream.skip(resourceStream.readShort() * 6);
          }
          GameScreen.loadProgress = 158;
          ++GameScreen.loadStep;
          break;
        case 109: { // 完成加载：解析检查点矩形和背景色
          int length;
          // The count read is of boxes, and each box takes four shorts.
          GameScreen.checkpoints = new short[length = resourceStream.readShort() << 2];
          int i = 0;
          while (i < length) {
            GameScreen.checkpoints[i++] = resourceStream.readShort();
          }
          GameScreen.backColor = resourceStream.readInt();
          resourceStream.close();
          GameScreen.resourceStream = null;
          GameScreen.elapsedTime = 0L;
          // State 5 came from choosing continue or restartLevel, so the saved state replaces the
          // freshly loaded units.
          if (GameScreen.state == 5) {
            GameScreen.loadGameState();
          }
          // -1 makes the first checkpoint touched always save.
          GameScreen.lastSegment = -1;
          GameScreen.startTime = GameCanvas.lastFrameTime;
          GameScreen.cameraLocked = false;
          GameScreen.redrawPending = true;
          // Writes a save right away so the record matches the freshly loaded or restored level.
          GameScreen.saveGameState();
          GameScreen.panMode = 1;
          GameScreen.cameraX = GameScreen.computeCameraX();
          GameScreen.viewRight = GameScreen.cameraX + 176;
          GameScreen.cameraY = GameScreen.computeCameraY(GameScreen.hero.y);
          GameScreen.viewBottom = GameScreen.cameraY + 192;
          Monster.spawnFloorY = -32000;
          GameScreen.state = 3;
          GameScreen.loadStep = 1024;
          GameScreen.loadProgress = 174;
          if (GameScreen.sfxOn) {
            GameCanvas.stopSound(0);
            GameCanvas.playSound(6);
          }
          break;
        }
      }
    }
    // Steps that break pause for a collection and 20 ms; steps that return skip this.
    System.gc();
    Thread.sleep(20L);
  }

  /**
   * 从存档重新载入 → 读取存档中的关卡并切换到读档状态
   */
  static void restartLevel() throws Exception {
    // State 12 with target 5 draws one frame, then loads from the save.
    state = 12;
    screenFlags = 5;
    short progress = Game.readRecordStream("hrrsv")
        .readShort();
    // needReload stays false when the saved level is the current one, so steps 4, 6 and 108 keep
    // overlays and type data.
    needReload = progress != GameScreen.progress;
    GameScreen.progress = progress;
    Game.startLoading(false);
  }

  /**
   * 处理菜单选择 → 处理菜单确认事件
   */
  void handleMenuSelect() throws Exception {
    final int sel = menus[0].cursor;
    // Item 0 ends the run and scores it: name entry when it beats the last slot, otherwise back to
    // the menus.
    if (sel == 0) {
      screenFlags = Monster.defeated * 7
          + Monster.collected * 3;
      if (GameScreen.screenFlags > GameScreen.highScores[3]) {
        GameScreen.state = 6;
      } else {
        GameScreen.state = 12;
        screenFlags = 10;
        GameScreen.needReload = true;
        Game.startLoading(true);
      }
    } else if (sel == 1) {
      // Item 1 reloads the current level from the start with counters cleared, keeping overlays
      // and type data.
      state = 12;
      screenFlags = 10;
      needReload = false;
      difficulty = 3;
      Monster.collected = 0;
      Monster.defeated = 0;
      Monster.collectedMask = 0;
      Game.startLoading(false);
    } else {
      // Any other item resumes play, except from the state 7 menu.
      if (state != 7) {
        state = 3;
      }
    }
  }

  /**
   * 移除单位 → 从对应类型数组中移除指定单位并前移后续元素
   * 
   * @param type 单位类型
   * @param unit 要移除的单位
   */
  static void removeUnit(byte type, Monster unit) {
    Monster[] arr = unitsByType[type];
    short count = counts[type];
    // Matches by identity from the end. For example, removing index 1 of 5 copies entries 2 to 4
    // down, nulls slot 4 and leaves a count of 4.
    for (int i = count; --i >= 0;) {
      if (arr[i] == unit) {
        arr[i].release();
        System.arraycopy(arr, i + 1, arr, i, count - i - 1);
        arr[--counts[type]] = null;
        break;
      }
    }
  }

  /** 已解锁的最高关卡 */
  static short bestLevel;
  /** 第三个设置开关 */
  static boolean hintsOn;

  /**
   * 保存设置到RMS
   */
  static void saveSettings() throws Exception {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bos);
    out.writeShort(bestLevel);
    out.writeBoolean(sfxOn);
    out.writeBoolean(hintsOn);
    out.writeBoolean(musicOn);
    // Writes slots 3 down to 0, the same order loadSettings reads them in.
    int i = 4;
    while (--i >= 0) {
      out.writeUTF(GameScreen.saveNames[i]);
      out.writeInt(GameScreen.highScores[i]);
    }
    Game.writeRecord("hrrcfg", bos);
  }

  /**
   * 保存游戏状态到RMS → 将当前游戏状态序列化写入RMS
   */
  static void saveGameState() throws Exception {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bos);
    out.writeShort(GameScreen.progress);
    out.writeByte(GameScreen.difficulty);
    // Groups 6 down to 3, each a count followed by units from last to first, matching the read
    // order in loadGameState.
    for (int t = 6; t >= 3; --t) {
      short count = GameScreen.counts[t];
      Monster[] units = GameScreen.unitsByType[t];
      out.writeShort(count);
      while (--count >= 0) {
        units[count].save(out);
      }
    }
    GameScreen.hero.save(out);
    // Stores the total time including the current run since startTime.
    out.writeLong(GameScreen.elapsedTime + (GameCanvas.lastFrameTime)
        - GameScreen.startTime);
    Game.writeRecord("hrrsv", bos);
  }
}
