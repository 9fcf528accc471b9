/*
 * Runs the play screen of a tile-based platformer. It loads one stage map and its spawn list from
 * a pack, then fills a fixed array of pooled objects (map edges, player, three enemy pools,
 * pickups, boss) and a separate effect pool, and shares them with a TileWorld. Each update handles
 * game-over, menu and pause input, scrolls the camera toward the player, then runs pickups,
 * player, enemies, spawn points or boss, the overlay layer, effects and world.update(); render
 * draws that state back to front. Stage, lives, pickup flags and sprite sheets are static and
 * outlive each instance, so loadSheets must fill the sheets before construction. Velocities are in
 * 1/256 pixel per frame.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Implements Screen through update, which advances one frame, and render, which draws it. Every
 * other instance method is private and is reached from these two or from the constructor.
 */
public final class GameScreen implements Screen {
    // STAGE
    public static int stage = 0;
    /**
     * stage indexes mapFiles, the tile-flag rows in loadMap, the tile image name and the layer
     * setup, and stages above 2 are boss stages. stage wraps to 0 when it reaches stageCount, and
     * cycle grows by one at that point. A boss kill also increments cycle.
     */
    public static int cycle = 0;
    /**
     * Map size in tiles and tile size in pixels, each read as one unsigned byte, so each lies in
     * 0..255. Pixel extents are mapWidth * tileWidth and mapHeight * tileHeight.
     */
    public short mapWidth;
    public short mapHeight;
    public short tileWidth;
    public short tileHeight;
    /**
     * Read once when the class loads. Each entry names a stage map inside the same pack, and
     * stageCount is fixed from the list's length at that moment.
     */
    public static String[] mapFiles = GameUtil.readList("/n_mapdata.pak");
    public static int stageCount = mapFiles.length;
    /**
     * Holds a single TileMap. levels[0] supplies the pixel width and height used for camera
     * sizing, stage exits, culling, the death line and boss summoning.
     */
    public TileMap[] levels;
    /**
     * Reseeded from world.tick once the world exists. It drives the music pick, enemy speeds, AI
     * choices, pickup drops, boss moves and spark offsets.
     */
    public Random random = new Random();
    public boolean bossStage = false;
    // ================================================= UNIT
    public short unitCount;
    /**
     * Parallel arrays hold one entry per spawn point read from the map: type, position, two
     * further 16-bit values, the object slot last spawned from it, and whether it is armed. All
     * are sized by unitCount in loadMap, and an armed point spawns once it enters the camera
     * margin.
     */
    public short[] unitTypes;
    public int[] unitX;
    public int[] unitY;
    public int[] unitDataA;
    public int[] unitDataB;
    public int[] unitSlot;
    public boolean[] unitActive;
    // ================================================= SPRITE
    public GameObject[] objects;
    /**
     * objects is indexed by the slot layout below and is handed to the TileWorld. effects is a
     * separate pool that is passed to drawSprites when rendering, not stored in the world.
     */
    public GameObject[] effects;

    /**
     * Slot indices are chained field initializers, which run top to bottom, so each must stay
     * after the one it reads. With these offsets: map edges 0 and 1, player 2, enemy0 pool 3..13,
     * enemy1 pool 14..19, enemy3 pool 20..30, chaos 31..33, boss 34, and objectCount 35. All End
     * values are inclusive.
     */
    public int leftEdge = 0;

    public int topEdge = leftEdge + 1;

    public int playerIndex = topEdge + 1;

    public int enemy0Start = playerIndex + 1;

    public int enemy0End = enemy0Start + 10;

    public int enemy1Start = enemy0End + 1;

    public int enemy1End = enemy1Start + 5;

    public int enemy3Start = enemy1End + 1;

    public int enemy3End = enemy3Start + 10;

    /**
     * enemyStart..enemyEnd spans all three enemy pools (slots 3..30). Loops over this range treat
     * every enemy kind alike, which is how enemies can strike each other and the boss.
     */
    public int enemyStart = enemy0Start;

    public int enemyEnd = enemy3End;

    public int chaosStart = enemyEnd + 1;

    public int chaosEnd = chaosStart + 2;

    public int bossIndex = chaosEnd + 1;

    public int objectCount = bossIndex + 1;

    /**
     * Unlike the object slots, effectEnd is exclusive. effects has effectEnd (20) entries at
     * indices 0..19, and every effect loop runs while s < effectEnd.
     */
    public int effectStart = 0;

    public int effectEnd = effectStart + 20;

    /**
     * Shared across screen instances and restored only by resetLives. Above 3 the player uses
     * actions 0, 1 and 2. At 3 or less it uses 3, 4 and 5. At 0 or below the game ends.
     */
    private static int lives = 6;

    /**
     * Within this class it is only clamped to 0..99 in drawChaosIcons and set back to 10 by
     * resetLives.
     */
    private static int bombs = 10;

    /**
     * Holds one flag per pickup kind 0..4. It is reallocated in initObjects, so each new screen
     * starts with none collected. When all five are set, updateChaos clears them and grants a
     * life.
     */
    public static boolean[] chaosFlags;





    /**
     * Once set, update stops scrolling and reads only the two game-over keys. The rest of the
     * per-frame logic keeps running under the overlay.
     */
    public boolean gameOver = false;

    /**
     * Player physics in 1/256 pixel units. gravity adds 100 on each airborne frame, and moveStep
     * adds 150 on each frame a direction is held. jumpStep only feeds maxMove.
     */
    public int gravity = 100;

    public int jumpStep = 100;
    public int moveStep = 150;

    /**
     * Derived limits: jumpSpeed is 150, maxFall and maxRise are 1200 (4 pixels per frame after
     * /256), and maxMove is 1000 (3 pixels). Field initializers run in order, so changing gravity
     * or jumpStep moves these caps with them.
     */
    public int jumpSpeed = 2 * 75;
    public int maxFall = 12 * gravity;
    public int maxMove = 10 * jumpStep;
    public int maxRise = 12 * gravity;

    /**
     * 150 / 10 is taken first in integer arithmetic, giving 15 * 7 = 105. A moveStep that is not a
     * multiple of 10 loses its remainder here.
     */
    public int friction = moveStep / 10 * 7;

    /**
     * Created in initWorld. Its tick seeds random and drives the overlay layer's animation.
     */
    public TileWorld world;
    /**
     * A single viewport built in initCamera. Its x and y are world pixel coordinates, read for
     * scrolling, for the 100-pixel culling margin and for the overlay layer's wrap.
     */
    public Viewport[] cameras;


    /**
     * Copied from GameCore when the screen is built. The play area is the 176 by 208 rectangle
     * starting at this point, and all HUD, overlay and camera positions add these offsets.
     */
    public final int screenX = GameCore.offsetX;
    public final int screenY = GameCore.offsetY;

    /**
     * While true, update reads only the confirm and cancel keys and returns before any game logic
     * runs.
     */
    public boolean menuOpen = false;

    // POST Layers
    // Layer 0 : bg
    // Layer 1 : tiled overlay
    public int[] layerX = new int[2];
    public int[] layerY = new int[2];
    public int[] layerW = new int[2];
    public int[] layerH = new int[2];
    public int[] layerScrollX = new int[2];
    /**
     * layerFrame[0] picks the background frame for the stage. For layer 1, layerFrame holds the
     * current frame, layerFrameCount and layerFrameBase give its animated range, and layerW and
     * layerH hold the current frame's size.
     */
    public int[] layerFrame = new int[2];
    public int[] layerFrameCount = new int[2];
    public int[] layerFrameBase = new int[2];
    /**
     * Overlay animation mode. Mode 0 changes frame every 20 ticks and drifts one pixel every 4
     * ticks. Mode 1 changes frame every tick and follows only the camera.
     */
    public int[] layerMode = new int[2];
    public boolean[] layerVisible = new boolean[2];
    // ================================================= IMAGES
    public static SpriteSheet uiSheet;
    /**
     * Filled by loadSheets and kept across screens. tileSheet alone is rebuilt for each stage in
     * loadMap.
     */
    public static SpriteSheet bg0Sheet;
    public static SpriteSheet bg2Sheet;
    public static SpriteSheet tileSheet;
    public static SpriteSheet enemy0Sheet;
    public static SpriteSheet enemy1Sheet;
    public static SpriteSheet enemy3Sheet;
    public static SpriteSheet actorSheet;
    public static SpriteSheet bossSheet;
    public static SpriteSheet objSheet;

    /**
     * Second physics set, used by enemy kinds 1 and 2: gravityB 50, moveStepB 100, moveStepC 200
     * and jumpPower 120. From these come maxFallB 500, maxMoveB 1000, jumpThreshold 250 and
     * frictionB 140 (200 / 10 * 7).
     */
    public int gravityB = 50;

    public int moveStepB = 100;
    public int moveStepC = 200;

    public int jumpPower = 120;

    public int maxFallB = 10 * this.gravityB;
    public int maxMoveB = 10 * this.moveStepB;

    public int jumpThreshold = 5 * this.gravityB;

    public int frictionB = moveStepC / 10 * 7;


    public GameScreen() {
        GameUtil.separator();
        // Memory figures are logged in kilobytes (bytes / 1024) before and after initialisation.
        GameUtil.log(
                new StringBuffer()
                        .append("Init Begin : Total Memory = ")
                        .append(Runtime.getRuntime().totalMemory() / 1024).append("(K byte)")
                        .toString()
        );
        GameUtil.log(
                new StringBuffer()
                        .append("Init Begin : Free  Memory = ")
                        .append(Runtime.getRuntime().freeMemory() / 1024).append("(K byte)")
                        .toString()
        );
        // initGame must come first, because it builds the map, objects, camera and world that the
        // seeding, the boss spawn and every later frame read.
        this.initGame();
        // Seeded after initWorld. The music pick just below is the first draw from the generator.
        this.random.setSeed(this.world.tick);
        // Any stage index above 2 is a boss stage. The boss slot is switched on here, and from
        // then on update runs updateBoss in place of updateUnits.
        if (GameScreen.stage > 2) {
            this.bossStage = true;
            this.spawnBoss();
            GameUtil.log("BOSS_FLAG=TRUE");
        }
        // A track is created only when none is playing. Every screen change made in this class
        // stops and nulls GameCore.music, so the next GameScreen starts its own track.
        if (GameCore.music == null) {
            if (this.bossStage) {
                GameCore.music = new MusicTrack("/bgm/boss.mid", "audio/midi", -1);
            } else {
                // nextInt() % 5 lies in -4..4, and Math.abs folds it to 0..4, so one of five files
                // is chosen. For example, a draw of -7 gives -2, then 2, and the path becomes
                // /bgm/bgm02.mid.
                GameCore.music = new MusicTrack(
                        new StringBuffer().append("/bgm/bgm0").append(Math.abs(this.random.nextInt() % 5)).append(".mid").toString(),
                        "audio/midi", -1);
            }
            // The volume is taken from SaveData before playback starts.
            GameCore.music.setVolume(SaveData.volume);
            GameCore.music.play();
        }
        GameUtil.log(
                new StringBuffer()
                        .append("Init End : Free Memory = ")
                        .append(Runtime.getRuntime().freeMemory() / 1024).append("(K byte)")
                        .toString()
        );
        GameUtil.separator();
    }


    /**
     * Per-frame player logic. states[1] is the movement state: 1 on the ground, 9 airborne, 4 dead
     * and falling, and 8 returns without any update. states[2] is the hurt flag: 0 vulnerable, 1
     * blinking. Walking off either map edge outside a boss stage advances the stage, unless the
     * game is over.
     */
    private void updatePlayer() {
        // Both exit branches do the same work. stage wraps to 0 at stageCount and cycle grows,
        // progress is saved, and the music is stopped and nulled so the next screen picks a fresh
        // track. Screen 10006 is then shown with a message carrying the 1-based stage number
        // (stage + 1).
        if (this.objects[this.playerIndex].x < 0 && !this.bossStage && !this.gameOver) { // 如果主角进入下一关
            GameScreen.stage++; // 增加关卡数
            if (GameScreen.stage >= GameScreen.stageCount) {
                GameScreen.stage = 0;
                GameScreen.cycle++;
            }
            SaveData.save();
            GameCore.music.stop();
            GameCore.music = null;
            GameCore.changeScreen(10006, new String[]{new StringBuffer().append("进入第").append(GameScreen.stage + 1).append("关").toString()});
        } else if (this.objects[this.playerIndex].x > this.levels[0].getWidth() && !this.bossStage && !this.gameOver) {
            GameScreen.stage++;
            if (GameScreen.stage >= GameScreen.stageCount) {
                GameScreen.stage = 0;
                GameScreen.cycle++;
            }
            SaveData.save();
            GameCore.music.stop();
            GameCore.music = null;
            GameCore.changeScreen(10006, new String[]{new StringBuffer().append("进入第").append(GameScreen.stage + 1).append("关").toString()});
        }
        // Falling more than 40 pixels below the map's bottom edge ends the game. The player still
        // updates after that.
        if (this.objects[this.playerIndex].y > this.levels[0].getHeight() + 40) {
            this.gameOver = true;
        }
        // While the flag is 0, checkEnemyHits may set it to 1. While it is 1, the player toggles
        // visibility every frame, part 4 is hidden and timers[2] counts up. When timers[2] passes
        // 45, on the 46th blinking frame, visibility, flag and timer are restored. Enemy contact
        // is not tested during those frames.
        switch (this.objects[this.playerIndex].states[2]) {
            case 0:
                this.checkEnemyHits();
                break;
            case 1:
                this.objects[this.playerIndex].visible = !this.objects[this.playerIndex].visible;
                this.objects[this.playerIndex].timers[2]++;
                this.objects[this.playerIndex].parts[4].visible = false;
                if (this.objects[this.playerIndex].timers[2] > 45) {
                    this.objects[this.playerIndex].visible = true;
                    this.objects[this.playerIndex].states[2] = 0;
                    this.objects[this.playerIndex].timers[2] = 0;
                    this.objects[this.playerIndex].parts[4].visible = true;
                }
                break;
        }
        // Checked every frame, so once lives reach 0 the player is held in state 4, disabled and
        // non-solid. The blink is cancelled so the player stays visible while falling.
        if (GameScreen.lives <= 0) {
            this.gameOver = true;
            this.objects[this.playerIndex].solid = false;
            this.objects[this.playerIndex].enabled = false;
            this.objects[this.playerIndex].visible = true;
            this.objects[this.playerIndex].states[2] = 0;
            this.objects[this.playerIndex].timers[2] = 0;
            this.objects[this.playerIndex].states[1] = 4;
        }
        switch (this.objects[this.playerIndex].states[1]) {
            case 1: {
                if (this.objects[this.playerIndex].states[1] != 1) {
                    return;
                }
                // Jumping on the ground subtracts jumpSpeed once per held frame, and nothing
                // resets velY here. Two held frames give -300, which moves -1 pixel because -300 /
                // 256 truncates toward zero. moveObject switches the state to 9 only once
                // hasGround fails.
                if (GameCore.isHeld(4100)) {
                    this.objects[this.playerIndex].velY -= this.jumpSpeed;
                    if (GameScreen.lives > 3) {
                        this.objects[this.playerIndex].setAction(2);
                    } else {
                        this.objects[this.playerIndex].setAction(5);
                    }
                    this.objects[this.playerIndex].animate();
                }
                // One key group drives velX negative and the other positive. Each adds only while
                // |velX| is under maxMove, so velX can overshoot by less than one moveStep.
                // Friction takes 105 after the move, so each held frame changes velX by a net 45
                // (150 - 105).
                if (GameCore.isHeld(16400)) {
                    if (GameScreen.lives > 3) {
                        this.objects[this.playerIndex].setAction(1);
                    } else {
                        this.objects[this.playerIndex].setAction(4);
                    }
                    this.objects[this.playerIndex].animate();
                    if (this.objects[this.playerIndex].facing == 0) {
                        this.objects[this.playerIndex].setFacing((byte) 2);
                    }
                    if (this.objects[this.playerIndex].velX > -this.maxMove) {
                        this.objects[this.playerIndex].velX -= this.moveStep;
                    }
                } else if (GameCore.isHeld(32832)) {
                    if (GameScreen.lives > 3) {
                        this.objects[this.playerIndex].setAction(1);
                    } else {
                        this.objects[this.playerIndex].setAction(4);
                    }

                    this.objects[this.playerIndex].animate();
                    if (this.objects[this.playerIndex].facing == 2) {
                        this.objects[this.playerIndex].setFacing((byte) 2);
                    }
                    if (this.objects[this.playerIndex].velX < this.maxMove) {
                        this.objects[this.playerIndex].velX += this.moveStep;
                    }
                } else {
                    if (GameScreen.lives > 3) {
                        this.objects[this.playerIndex].setAction(0);
                    } else {
                        this.objects[this.playerIndex].setAction(3);
                    }
                    this.objects[this.playerIndex].animate();
                }
                // Only whole pixels move. velX / 256 truncates toward zero, so any |velX| below
                // 256 moves nothing horizontally this frame.
                this.world.tryMove(this.playerIndex, 0, this.objects[this.playerIndex].velX / 256, 0);
                // Friction pulls velX 105 toward zero each frame, applied after the move, and stops
                // it once it is nearer zero than that.
                if (this.objects[this.playerIndex].velX >= this.friction) {
                    this.objects[this.playerIndex].velX -= this.friction;
                } else if (this.objects[this.playerIndex].velX <= -this.friction) {
                    this.objects[this.playerIndex].velX += this.friction;
                } else if (this.objects[this.playerIndex].velX < this.friction && this.objects[this.playerIndex].velX > -this.friction) {
                    this.objects[this.playerIndex].velX = 0;
                }
                // Applies vertical movement and gravity. states[1] becomes 1 when ground is found
                // under the player and 9 when it is not.
                this.moveObject(this.playerIndex, 1, 9, 1);
                return;
            }
            // Dead fall applies gravity up to maxFall and a vertical move, and ignores the move's
            // result. moveObject is not called, so the state stays 4 and no horizontal motion
            // applies.
            case 4: {
                this.objects[this.playerIndex].setAction(6);
                this.objects[this.playerIndex].animate();
                if (this.objects[this.playerIndex].velY < this.maxFall) {
                    this.objects[this.playerIndex].velY += this.gravity;
                }
                this.world.tryMove(this.playerIndex, 0, 0, this.objects[this.playerIndex].velY / 256);
                return;
            }
            case 8: {
                return;
            }
            case 9: {
                // Every airborne frame leaves trail effect 43 near the player's centre. nextInt()
                // % 16 can be negative, so each offset lies in -15..15.
                this.spawnEffect(43, this.objects[this.playerIndex].getCenterX() + this.random.nextInt() % 16, this.objects[this.playerIndex].getCenterY() + this.random.nextInt() % 16);
                if (this.objects[this.playerIndex].states[1] != 9) {
                    return;
                }
                if (GameScreen.lives > 3) {
                    this.objects[this.playerIndex].setAction(2);
                } else {
                    this.objects[this.playerIndex].setAction(5);
                }
                // Part 2 shows while the player falls or hangs still, and hides while rising.
                if (this.objects[this.playerIndex].velY >= 0) {
                    this.objects[this.playerIndex].parts[2].visible = true;
                } else {
                    this.objects[this.playerIndex].parts[2].visible = false;
                }
                // Holding jump in the air keeps adding lift while velY is above -maxRise, so velY
                // can reach about -1349 before moveObject adds gravity.
                if (GameCore.isHeld(4100)) {
                    this.objects[this.playerIndex].animate();
                    if (this.objects[this.playerIndex].velY > -this.maxRise) {
                        this.objects[this.playerIndex].velY -= this.jumpSpeed;
                    }
                }

                // In the air the positive-direction group is tested first, the reverse of the
                // grounded order. With both groups held, the two states therefore push opposite
                // ways. No friction applies while airborne.
                if (GameCore.isHeld(32832)) {
                    if (this.objects[this.playerIndex].facing == 2) {
                        this.objects[this.playerIndex].setFacing((byte) 2);
                    }
                    if (this.objects[this.playerIndex].velX < this.maxMove) {
                        this.objects[this.playerIndex].velX += this.moveStep;
                    }
                } else if (GameCore.isHeld(16400)) {
                    if (this.objects[this.playerIndex].facing == 0) {
                        this.objects[this.playerIndex].setFacing((byte) 2);
                    }
                    if (this.objects[this.playerIndex].velX > -this.maxMove) {
                        this.objects[this.playerIndex].velX -= this.moveStep;
                    }
                }
                // When the horizontal move returns true, velX is negated, so the player bounces
                // off whatever stopped it.
                if (this.world.tryMove(this.playerIndex, 0, this.objects[this.playerIndex].velX / 256, 0)) {
                    this.objects[this.playerIndex].velX = -this.objects[this.playerIndex].velX;
                }
                this.moveObject(this.playerIndex, 1, 9, 1);
            }
        }
    }

    /**
     * Tests the enemy pools and the boss against the player, then returns the hurt flag. A
     * damaging hit restarts action 6 at frame 0, sets the blink flag, negates both velocities to
     * knock the player back and costs one life. The loops do not stop at the first hit, so several
     * overlapping enemies in one frame each cost a life.
     */
    private int checkEnemyHits() {
        for (int s = this.enemy0Start; s <= this.enemy0End; s++) {
            // enemy0 slots that are already dying (state 4) are skipped.
            if (this.objects[s].alive && this.objects[s].states[1] != 4 && this.world.checkHit(s, 4, this.playerIndex, 1, false)) {
                if (GameScreen.lives > 3) {
                    this.objects[this.playerIndex].setAction(6, 0);
                } else {
                    this.objects[this.playerIndex].setAction(6, 0);
                }

                this.objects[this.playerIndex].setFacing((byte) 2);
                this.objects[this.playerIndex].states[2] = 1;
                this.objects[this.playerIndex].velX = -this.objects[this.playerIndex].velX;
                this.objects[this.playerIndex].velY = -this.objects[this.playerIndex].velY;
                GameScreen.lives--;
            }
        }

        for (int s = this.enemy1Start; s <= this.enemy1End; s++) {
            if (this.objects[s].alive && this.world.checkHit(s, 4, this.playerIndex, 4, true)) {
                if (GameScreen.lives > 3) {
                    this.objects[this.playerIndex].setAction(6, 0);
                } else {
                    this.objects[this.playerIndex].setAction(6, 0);
                }

                this.objects[this.playerIndex].setFacing((byte) 2);
                this.objects[this.playerIndex].states[2] = 1;
                this.objects[this.playerIndex].velX = -this.objects[this.playerIndex].velX;
                this.objects[this.playerIndex].velY = -this.objects[this.playerIndex].velY;
                GameScreen.lives--;
            }
        }


        // This second pass over the same pool pairs index 5 with index 5. It only knocks the
        // player back, setting no blink flag and costing no life.
        for (int s = this.enemy1Start; s <= this.enemy1End; s++) {
            if (this.objects[s].alive && this.world.checkHit(s, 5, this.playerIndex, 5, true)) {
                if (GameScreen.lives > 3) {
                    this.objects[this.playerIndex].setAction(6, 0);
                } else {
                    this.objects[this.playerIndex].setAction(6, 0);
                }

                this.objects[this.playerIndex].setFacing((byte) 2);
                this.objects[this.playerIndex].velX = -this.objects[this.playerIndex].velX;
                this.objects[this.playerIndex].velY = -this.objects[this.playerIndex].velY;
            }
        }

        for (int s = this.enemy3Start; s <= this.enemy3End; s++) {
            if (this.objects[s].alive && this.world.checkHit(s, 4, this.playerIndex, 1, false)) {
                if (GameScreen.lives > 3) {
                    this.objects[this.playerIndex].setAction(6, 0);
                } else {
                    this.objects[this.playerIndex].setAction(6, 0);
                }

                this.objects[this.playerIndex].setFacing((byte) 2);
                this.objects[this.playerIndex].states[2] = 1;
                this.objects[this.playerIndex].velX = -this.objects[this.playerIndex].velX;
                this.objects[this.playerIndex].velY = -this.objects[this.playerIndex].velY;
                GameScreen.lives--;
            }
        }

        // The boss uses the same index pair and the same penalty as enemy0.
        if (this.world.checkHit(this.bossIndex, 4, this.playerIndex, 1, false)) {
            if (GameScreen.lives > 3) {
                this.objects[this.playerIndex].setAction(6, 0);
            } else {
                this.objects[this.playerIndex].setAction(6, 0);
            }

            this.objects[this.playerIndex].setFacing((byte) 2);
            this.objects[this.playerIndex].states[2] = 1;
            this.objects[this.playerIndex].velX = -this.objects[this.playerIndex].velX;
            this.objects[this.playerIndex].velY = -this.objects[this.playerIndex].velY;
            GameScreen.lives--;
        }
        // The method is only called while the flag is 0, so it returns 1 exactly when some
        // damaging hit happened during this call.
        return this.objects[this.playerIndex].states[2];
    }


    /**
     * Clamps lives to 0..6 and keeps bombs in 0..99 before drawing. Icons sit 16 pixels apart
     * starting at x + 16. A collected kind uses frame index + 5 (5..9); an uncollected one uses
     * frame index (0..4).
     */
    private void drawChaosIcons(Graphics g) {
        if (lives > 6) lives = 6;
        if (lives < 0) lives = 0;
        if (bombs > 99) bombs = 99;
        if (bombs < 0) bombs = 0;
        // chaosFlags must already be allocated by initObjects when the first render arrives. Each
        // flag is read independently.
        if (GameScreen.chaosFlags[0]) {
            GameScreen.uiSheet.drawFrame(g, 5, this.screenX + 16, this.screenY + 10);
        } else {
            GameScreen.uiSheet.drawFrame(g, 0, this.screenX + 16, this.screenY + 10);
        }
        if (GameScreen.chaosFlags[1]) {
            GameScreen.uiSheet.drawFrame(g, 6, this.screenX + 32, this.screenY + 10);
        } else {
            GameScreen.uiSheet.drawFrame(g, 1, this.screenX + 32, this.screenY + 10);
        }
        if (GameScreen.chaosFlags[2]) {
            GameScreen.uiSheet.drawFrame(g, 7, this.screenX + 48, this.screenY + 10);
        } else {
            GameScreen.uiSheet.drawFrame(g, 2, this.screenX + 48, this.screenY + 10);
        }
        if (GameScreen.chaosFlags[3]) {
            GameScreen.uiSheet.drawFrame(g, 8, this.screenX + 64, this.screenY + 10);
        } else {
            GameScreen.uiSheet.drawFrame(g, 3, this.screenX + 64, this.screenY + 10);
        }
        if (GameScreen.chaosFlags[4]) {
            GameScreen.uiSheet.drawFrame(g, 9, this.screenX + 80, this.screenY + 10);
        } else {
            GameScreen.uiSheet.drawFrame(g, 4, this.screenX + 80, this.screenY + 10);
        }
    }


    /**
     * Puts both layers at the play-area origin and chooses frames for the stage. Stage 0 gives the
     * overlay frames 0..4 in mode 0, and stage 1 gives frames 5..8 in mode 1. Stages 2 and 3 set
     * only a background frame. Every case leaves the overlay hidden, so updateLayers and
     * drawLayers return at once while it stays false.
     */
    private void initLayers() {
        this.layerX[0] = this.screenX;
        this.layerX[1] = this.screenX;
        this.layerScrollX[0] = this.screenX * 256;
        this.layerScrollX[1] = this.screenX * 256;
        switch (GameScreen.stage) {
            case 0: {
                this.layerFrame[0] = 0;
                this.layerFrameCount[1] = 5;
                this.layerFrame[1] = 0;
                this.layerFrameBase[1] = 0;
                this.layerMode[1] = 0;
                this.layerVisible[1] = false;
                break;
            }
            case 1: {
                this.layerFrame[0] = 1;
                this.layerFrameCount[1] = 4;
                this.layerFrame[1] = 5;
                this.layerFrameBase[1] = 5;
                this.layerMode[1] = 1;
                this.layerVisible[1] = false;
                break;
            }
            case 2: {
                this.layerFrame[0] = 2;
                this.layerVisible[1] = false;
                break;
            }
            case 3: {
                this.layerFrame[0] = 3;
                this.layerVisible[1] = false;
                break;
            }
        }
        // Needs bg2Sheet from loadSheets. For stages outside 0..3, layerFrame[1] stays 0 and the
        // size is taken from frame 0.
        this.layerW[1] = bg2Sheet.getFrameWidth(this.layerFrame[1]);
        this.layerH[1] = bg2Sheet.getFrameHeight(this.layerFrame[1]);
    }

    /**
     * Draws the overlay frame four times in a 2 by 2 grid starting at layerX and layerY, which
     * updateLayers keeps within one frame size before the play-area origin. The grid covers the
     * 176 by 208 view when the frame is at least as large as the view.
     */
    private void drawLayers(Graphics g) {
        if (!this.layerVisible[1]) {
            return;
        }
        // The clip keeps all four draws inside the play area.
        g.setClip(this.screenX, this.screenY, 176, 208);
        bg2Sheet.drawFrame(g, this.layerFrame[1], this.layerX[1], this.layerY[1]);
        bg2Sheet.drawFrame(g, this.layerFrame[1], this.layerX[1] + this.layerW[1], this.layerY[1]);
        bg2Sheet.drawFrame(g, this.layerFrame[1], this.layerX[1], this.layerY[1] + this.layerH[1]);
        bg2Sheet.drawFrame(g, this.layerFrame[1], this.layerX[1] + this.layerW[1], this.layerY[1] + this.layerH[1]);
    }


    private void updateLayers() {
        if (!this.layerVisible[1]) {
            return;
        }
        this.layerW[1] = GameScreen.bg2Sheet.getFrameWidth(this.layerFrame[1]);
        this.layerH[1] = GameScreen.bg2Sheet.getFrameHeight(this.layerFrame[1]);
        // The horizontal offset is the camera x modulo the frame width, subtracted from screenX.
        // For example, camera x 300 with a 128-wide frame gives 300 % 128 = 44, so the layer
        // starts 44 pixels left of the play area.
        this.layerX[1] = ((this.cameras[0].x > 0) ? (this.cameras[0].x % this.layerW[1]) : (this.cameras[0].x % this.layerW[1]));
        this.layerX[1] = -this.layerX[1] + this.screenX;
        switch (this.layerMode[1]) {
            case 0: {
                // Mode 0 frame is tick / 20 % count + base. With count 5, base 0 and tick 130,
                // this gives 6 % 5 = 1.
                this.layerFrame[1] = this.world.tick / 20 % this.layerFrameCount[1] + this.layerFrameBase[1];
                // Subtracting tick / 4 makes the pattern drift one pixel every four ticks. Values
                // above zero wrap into 0..h-1 and values at or below zero into 1..h, and the
                // result is subtracted from screenY. For example, camera y 0, tick 40 and h 64
                // give -10, then -10 % 64 + 64 = 54, so layerY = screenY - 54.
                this.layerY[1] = this.cameras[0].y - this.world.tick / 4;
                this.layerY[1] = ((this.layerY[1] > 0) ? (this.layerY[1] % this.layerH[1]) : (this.layerY[1] % this.layerH[1] + this.layerH[1]));
                this.layerY[1] = -this.layerY[1] + this.screenY;
                // The size is read again after the frame changes, since frames in a sequence may
                // differ in size.
                this.layerW[1] = GameScreen.bg2Sheet.getFrameWidth(this.layerFrame[1]);
                this.layerH[1] = GameScreen.bg2Sheet.getFrameHeight(this.layerFrame[1]);
                break;
            }
            case 1: {
                // Mode 1 advances one frame per tick. With count 4 and base 5 it cycles through 5,
                // 6, 7 and 8.
                this.layerFrame[1] = this.world.tick % this.layerFrameCount[1] + this.layerFrameBase[1];
                this.layerY[1] = this.cameras[0].y;
                this.layerY[1] = ((this.layerY[1] > 0) ? (this.layerY[1] % this.layerH[1]) : (this.layerY[1] % this.layerH[1] + this.layerH[1]));
                this.layerY[1] = -this.layerY[1] + this.screenY;
                break;
            }
        }
    }

    /**
     * Draws back to front inside the 176 by 208 clip: the stage background frame, tiles, world
     * sprites together with the effect pool, and the overlay layer. Any text overlay and the
     * pickup icons come last so they sit on top.
     */
    @Override
    public final void render(Graphics g) {
        GameCore.setMode(0);
        g.setClip(this.screenX, this.screenY, 176, 208);
        GameScreen.bg0Sheet.drawFrame(g, this.layerFrame[0], this.screenX, this.screenY);
        this.world.drawTiles(g, 0);
        this.world.drawSprites(g, 0, this.effects);
        this.drawLayers(g);
        this.drawOverlay(g);
        this.drawChaosIcons(g);
    }

    /**
     * Shows at most one overlay, in priority order: game over, then menu, then pause. Each centres
     * a blinking title at x = screenX + (176 - width) / 2, so a width of 80 lands at screenX + 48.
     * Labels go in the bottom corners. The left label answers to key 0x10000 in update and the
     * right label to 0x20000.
     */
    private void drawOverlay(Graphics g) {
        if (this.gameOver) {
            GameCore.flush();
            // The title switches between two colours on even and odd frameCount values, so it
            // blinks at half the frame rate.
            TextDraw.drawText(GameCore.graphics, "游戏结束！", this.screenX + (176 - TextDraw.textWidth("游戏结束！")) / 2, this.screenY + (208 - TextDraw.lineHeight) / 2, (GameCore.frameCount % 2 == 0) ? ((0xFF << 24) + (0xFF << 16) + (0xFF << 8) + 255) : ((0xFF << 24) + (0 << 16) + (0xFF << 8) + 0), (0xFF << 24) + (0 << 16) + (0 << 8) + 0, 253456);
            TextDraw.drawText(g, "重来", this.screenX, this.screenY + 208 - TextDraw.lineHeight,
                    (0xFF << 24) + (0xFF << 16) + (0xFF << 8) + 255, (0xFF << 24) + (0 << 16) + (0 << 8) + 0,
                    253456);
            TextDraw.drawText(g, "返回",
                    this.screenX + 176 - TextDraw.textWidth("返回"),
                    this.screenY + 208 - TextDraw.lineHeight,
                    (0xFF << 24) + (0xFF << 16) + (0xFF << 8) + 255,
                    (0xFF << 24) + (0 << 16) + (0 << 8) + 0,
                    253456);
        } else if (this.menuOpen) {
            GameCore.flush();
            TextDraw.drawText(GameCore.graphics, "返回菜单？", this.screenX + (176 - TextDraw.textWidth("返回菜单？")) / 2, this.screenY + (208 - TextDraw.lineHeight) / 2, (GameCore.frameCount % 2 == 0) ? ((0xFF << 24) + (0xFF << 16) + (0xFF << 8) + 255) : ((0xFF << 24) + (0 << 16) + (0xFF << 8) + 0), (0xFF << 24) + (0 << 16) + (0 << 8) + 0, 253456);
            TextDraw.drawText(g, "是", this.screenX, this.screenY + 208 - TextDraw.lineHeight, (0xFF << 24) + (0xFF << 16) + (0xFF << 8) + 255, (0xFF << 24) + (0 << 16) + (0 << 8) + 0, 253456);
            TextDraw.drawText(g, "否", this.screenX + 176 - TextDraw.textWidth("否"), this.screenY + 208 - TextDraw.lineHeight, (0xFF << 24) + (0xFF << 16) + (0xFF << 8) + 255, (0xFF << 24) + (0 << 16) + (0 << 8) + 0, 253456);
        } else if (GameCore.paused) {
            GameCore.flush();
            TextDraw.drawText(GameCore.graphics, "暂停", this.screenX + (176 - TextDraw.textWidth("暂停")) / 2, this.screenY + (208 - TextDraw.lineHeight) / 2, (GameCore.frameCount % 2 == 0) ? ((0xFF << 24) + (0xFF << 16) + (0xFF << 8) + 255) : ((0xFF << 24) + (0 << 16) + (0xFF << 8) + 0), (0xFF << 24) + (0 << 16) + (0 << 8) + 0, 253456);
            TextDraw.drawText(g, "继续游戏", this.screenX, this.screenY + 208 - TextDraw.lineHeight, (0xFF << 24) + (0xFF << 16) + (0xFF << 8) + 255, (0xFF << 24) + (0 << 16) + (0 << 8) + 0, 253456);
        }
    }


    /**
     * Order matters. loadMap sets the map size and the spawn list that initObjects reads.
     * initCamera needs levels[0]. initWorld needs the camera, the map and a placed player to
     * centre on. initLayers then reads the stage and bg2Sheet.
     */
    private void initGame() {
        this.loadMap();
        this.initObjects();
        this.initCamera();
        this.initWorld();
        this.initLayers();
        // Progress 40 is reported once the map, objects, camera and world are ready.
        GameMIDlet.loadProgress = 40;
        GameUtil.log("Map Data Init Ends !");
        GameUtil.log(
                new StringBuffer().append("MapData End : Free Memory = ")
                        .append(Runtime.getRuntime().freeMemory() / 1024L)
                        .append("(K byte)")
                        .toString()
        );
        GameUtil.log("INIT OK!!");
    }

    /**
     * Parses the stage entry: four unsigned header bytes (map width, map height, tile width, tile
     * height), then width * height tile ids row by row, one unit-count byte, and nine bytes per
     * unit. The entry therefore holds 4 + w*h + 1 + 9*count bytes. A 20 by 15 map with 3 units
     * uses 4 + 300 + 1 + 27 = 332.
     */
    private void loadMap() {
        this.levels = new TileMap[1];

        // Per-stage tile flags, indexed by tile id
        byte[][] lookups = new byte[][]{
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1},
                {0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
        };


        // The entry name comes from mapFiles[stage], inside the same pack whose list was read when
        // the class loaded.
        byte[] mapDataRaw = GameUtil.readEntry("/n_mapdata.pak", GameScreen.mapFiles[GameScreen.stage]);
        int offset = 0;

        // & 0xFF reads each byte as unsigned, so a stored 0xC8 gives 200 instead of -56.
        this.mapWidth = (short) (mapDataRaw[offset++] & 0xFF);
        this.mapHeight = (short) (mapDataRaw[offset++] & 0xFF);
        this.tileWidth = (short) (mapDataRaw[offset++] & 0xFF);
        this.tileHeight = (short) (mapDataRaw[offset++] & 0xFF);

        // mapA holds the raw tile ids and mapB the per-tile flag from the lookup table. Both are
        // indexed [row][column].
        byte[][] mapA = new byte[this.mapHeight][this.mapWidth];
        byte[][] mapB = new byte[this.mapHeight][this.mapWidth];

        GameUtil.log(
                new StringBuffer().append("Creat Map ")
                        .append(this.mapWidth)
                        .append("x")
                        .append(this.mapHeight)
                        .toString()
        );

        for (int y = 0; y < this.mapHeight; y++) {
            for (int x = 0; x < this.mapWidth; x++) {
                mapA[y][x] = mapDataRaw[offset++];
                // The row is chosen by stage and the column by the unsigned tile id. Each row has
                // 25 entries, so ids must stay below 25 and stage below 4, or Java throws
                // ArrayIndexOutOfBoundsException.
                mapB[y][x] = lookups[GameScreen.stage][0xFF & mapA[y][x]];
            }
        }
        // The unit count is a single unsigned byte, so a map lists at most 255 spawn points.
        this.unitCount = (short) (mapDataRaw[offset++] & 0xFF);
        GameUtil.log(
                new StringBuffer().append("UnitCout = ").append(this.unitCount).toString()
        );
        this.unitTypes = new short[this.unitCount];
        this.unitX = new int[this.unitCount];
        this.unitY = new int[this.unitCount];
        this.unitDataA = new int[this.unitCount];
        this.unitDataB = new int[this.unitCount];
        this.unitSlot = new int[this.unitCount];
        this.unitActive = new boolean[this.unitCount];
        for (int unit = 0; unit < this.unitCount; unit++) {
            this.unitTypes[unit] = (short) (mapDataRaw[offset++] & 0xFF);
            // Each value is two bytes, low byte first, read as unsigned. The left operand is read
            // first, << binds before &, and & binds before |. Bytes 0x34 then 0x12 give 0x34 |
            // 0x1200 = 0x1234 (4660), so values lie in 0..65535.
            this.unitX[unit] = (mapDataRaw[offset++] & 0xFF | 0xFF00 & mapDataRaw[offset++] << 8);
            this.unitY[unit] = (mapDataRaw[offset++] & 0xFF | 0xFF00 & mapDataRaw[offset++] << 8);
            this.unitDataA[unit] = (mapDataRaw[offset++] & 0xFF | 0xFF00 & mapDataRaw[offset++] << 8);
            this.unitDataB[unit] = (mapDataRaw[offset++] & 0xFF | 0xFF00 & mapDataRaw[offset++] << 8);
            // Every spawn point starts armed.
            this.unitActive[unit] = true;
            GameUtil.log(
                    new StringBuffer().append("UnitType = ")
                            .append(this.unitTypes[unit])
                            .append(" UnitX =")
                            .append(this.unitX[unit])
                            .append(" UintY= ")
                            .append(this.unitY[unit])
                            .toString());
        }

        // Cells come from an 80 by 80 pixel region, so the count is (80 / tileWidth) * (80 /
        // tileHeight). 16-pixel tiles give 5 * 5 = 25 cells, matching the 25-entry lookup rows.
        // Tile sizes must lie in 1..80: a size above 80 yields zero cells, and a size of 0 throws
        // ArithmeticException.
        GameScreen.tileSheet = new SpriteSheet(GameUtil.readImage("/maptile.pak", new StringBuffer().append("maptile").append(GameScreen.stage).append(".png").toString()),
                80 / this.tileWidth * (80 / this.tileHeight));
        GameScreen.tileSheet.setCells(0, 0, 80, 80, this.tileWidth, this.tileHeight);
        GameScreen.tileSheet.build();
        // Asks the VM to collect garbage once the previous stage's tile sheet reference has been
        // replaced.
        System.gc();
        this.levels[0] = new TileMap(GameScreen.tileSheet, mapA, mapB, this.tileWidth, this.tileHeight, 0, 0, this.tileWidth, 1, 0);
        GameUtil.log("void init_map() \\(-0-)/ OK!!");
    }

    /**
     * If the map is wider than 176 pixels, the viewport is 176 wide at screenX. Otherwise it is as
     * wide as the map and centred at (176 - width) >> 1; since - binds before >>, a 128-pixel map
     * sits 24 pixels in. Height works the same way against 208.
     */
    private void initCamera() {
        this.cameras = new Viewport[1];
        this.cameras[0] = new Viewport(176 < this.levels[0].getWidth() ? this.screenX : this.screenX + (176 - this.levels[0].getWidth() >> 1),
                208 < this.levels[0].getHeight() ? this.screenY : this.screenY + (208 - this.levels[0].getHeight() >> 1),
                176 < this.levels[0].getWidth() ? 176 : this.levels[0].getWidth(),
                208 < this.levels[0].getHeight() ? 208 : this.levels[0].getHeight(),
                this.tileWidth, this.tileHeight, 0, false);
    }

    /**
     * world.cameras, maps and objects are this screen's own arrays, so later writes into objects
     * are seen by the world. init runs only after all three are set. setCamera then centres the
     * view on the player: a player centre x of 400 with width 176 starts the camera at x 312.
     */
    private void initWorld() {
        (this.world = new TileWorld()).lockCamera = false;
        this.world.cameras = this.cameras;
        this.world.maps = this.levels;
        this.world.objects = this.objects;
        this.world.init();
        this.world.setCamera(0, 0, this.objects[this.playerIndex].getCenterX() - (this.cameras[0].width >> 1), this.objects[this.playerIndex].getCenterY() - (this.cameras[0].height >> 1));
    }


    /**
     * Sizes both arrays from the slot layout. Each pool is built by configuring its first slot as
     * a template and filling the rest with copy(), so every template setting must come before its
     * copy loop.
     */
    private void initObjects() {

        this.objects = new GameObject[this.objectCount];

        this.effects = new GameObject[this.effectEnd];
        /////////////////////////// UI
        this.objects[this.leftEdge] = new GameObject(GameScreen.uiSheet, "/ui/ui.spt");
        this.objects[this.leftEdge].setPos(0, 0);
        this.objects[this.leftEdge].parts[1].visible = true;
        this.objects[this.leftEdge].visible = false;
        this.objects[this.leftEdge].setHitbox(1, 65535, 0, 0, 2, this.mapHeight * this.tileHeight);
        //
        this.objects[this.topEdge] = new GameObject(GameScreen.uiSheet, "/ui/ui.spt");
        this.objects[this.topEdge].setPos(0, -5);
        this.objects[this.topEdge].parts[1].visible = true;
        this.objects[this.topEdge].visible = false;
        this.objects[this.topEdge].setHitbox(1, 65535, 0, 0, this.mapWidth * this.tileWidth, 2);
        /////////////////////////// PLAYER

        this.objects[this.playerIndex] = new GameObject(GameScreen.actorSheet, "/actor/actor.spt");

        // The player gets five states and five timers: states[1] for movement, states[2] for the
        // hurt flag and timers[2] for the blink count. It starts in airborne state 9, so it falls
        // until moveObject finds ground.
        this.objects[this.playerIndex].states = new int[5];
        this.objects[this.playerIndex].timers = new int[5];
        this.objects[this.playerIndex].timers[0] = 0;
        this.objects[this.playerIndex].states[1] = 9;
        this.objects[this.playerIndex].states[2] = 0;
        this.objects[this.playerIndex].centerAt(this.objects[this.playerIndex].parts[1].x + this.objects[this.playerIndex].parts[1].width / 2, this.objects[this.playerIndex].parts[1].y + this.objects[this.playerIndex].parts[1].height / 2);
        this.objects[this.playerIndex].parts[5].visible = true;
        this.objects[this.playerIndex].parts[4].visible = true;
        this.objects[this.playerIndex].parts[3].visible = true;
        this.objects[this.playerIndex].parts[2].visible = true;
        this.objects[this.playerIndex].parts[1].visible = true;
        this.objects[this.playerIndex].parts[0].visible = true;
        // The player is placed at the first spawn point of type 5. If there is none, it keeps the
        // position set by centerAt. Type-5 points stay in the spawn list, but spawnEnemy has no
        // case for type 5 and returns false.
        int unit = 0;
        while (unit < this.unitCount) {
            if (this.unitTypes[unit] == 5) {
                this.objects[this.playerIndex].setPos(this.unitX[unit], this.unitY[unit]);
                GameUtil.separator();
                GameUtil.log(
                        new StringBuffer().append("Set Actor X =")
                                .append(this.unitX[unit])
                                .append(" Y= ")
                                .append(this.unitY[unit])
                                .toString()
                );
                GameUtil.separator();
                break;
            }
            unit++;
        }
        /////////////////////////////// CHAOS OBJECTS
        GameScreen.chaosFlags = new boolean[5];
        /////////////////////////// ENEMY0
        this.objects[this.enemy0Start] = new GameObject(GameScreen.enemy0Sheet, "/enemy0/enemy0.spt");
        // Each enemy template gets four states, four timers and two counters: counters[0] holds
        // remaining hits and counters[1] the owning spawn point. The template starts dead and
        // hidden, so every slot begins free for spawnEnemy.
        this.objects[this.enemy0Start].states = new int[4];
        this.objects[this.enemy0Start].timers = new int[4];
        this.objects[this.enemy0Start].counters = new int[2];
        this.objects[this.enemy0Start].centerAt(this.objects[this.enemy0Start].parts[1].x + this.objects[this.enemy0Start].parts[1].width / 2, this.objects[this.enemy0Start].parts[1].y + this.objects[this.enemy0Start].parts[1].height / 2);
        this.objects[this.enemy0Start].alive = false;
        this.objects[this.enemy0Start].visible = false;
        // Fills slots enemy0Start + 1 through enemy0End, inclusive, from the template. The other
        // pools use the same pattern.
        int enemy0s = this.enemy0Start + 1;
        while (enemy0s <= this.enemy0End) {
            this.objects[enemy0s] = this.objects[this.enemy0Start].copy();
            enemy0s++;
        }
        /////////////////////////// ENEMY1
        this.objects[this.enemy1Start] = new GameObject(GameScreen.enemy1Sheet, "/enemy1_2/enemy1_2.spt");
        this.objects[this.enemy1Start].states = new int[4];
        this.objects[this.enemy1Start].timers = new int[4];
        this.objects[this.enemy1Start].counters = new int[2];
        this.objects[this.enemy1Start].centerAt(this.objects[this.enemy1Start].parts[1].x + this.objects[this.enemy1Start].parts[1].width / 2, this.objects[this.enemy1Start].parts[1].y + this.objects[this.enemy1Start].parts[1].height / 2);
        this.objects[this.enemy1Start].alive = false;
        this.objects[this.enemy1Start].visible = false;

        int enemy1s = this.enemy1Start + 1;

        while (enemy1s <= this.enemy1End) {
            this.objects[enemy1s] = this.objects[this.enemy1Start].copy();
            enemy1s++;
        }
        /////////////////////////// ENEMY3

        this.objects[this.enemy3Start] = new GameObject(GameScreen.enemy3Sheet, "/enemy3_4/enemy3_4.spt");

        this.objects[this.enemy3Start].states = new int[4];
        this.objects[this.enemy3Start].timers = new int[4];
        this.objects[this.enemy3Start].counters = new int[2];
        this.objects[this.enemy3Start].centerAt(this.objects[this.enemy3Start].parts[1].x + this.objects[this.enemy3Start].parts[1].width / 2, this.objects[this.enemy3Start].parts[1].y + this.objects[this.enemy3Start].parts[1].height / 2);
        this.objects[this.enemy3Start].alive = false;
        this.objects[this.enemy3Start].visible = false;
        int enemy3s = this.enemy3Start + 1;
        while (enemy3s <= this.enemy3End) {
            this.objects[enemy3s] = this.objects[this.enemy3Start].copy();
            enemy3s++;
        }
        /////////////////////////// CHAOS
        this.objects[this.chaosStart] = new GameObject(GameScreen.uiSheet, "/ui/ui.spt");
        // The pickup template gets two states, one timer and one counter. spawnChaos replaces the
        // placeholder position (50, 50) and sets the kind and action. The template starts dead,
        // disabled and non-solid.
        this.objects[this.chaosStart].states = new int[2];
        this.objects[this.chaosStart].timers = new int[1];
        this.objects[this.chaosStart].counters = new int[1];
        this.objects[this.chaosStart].setPos(50, 50);
        this.objects[this.chaosStart].kind = 0;
        this.objects[this.chaosStart].states[0] = 0;
        this.objects[this.chaosStart].states[1] = 0;
        this.objects[this.chaosStart].solid = false;
        this.objects[this.chaosStart].ready = false;
        this.objects[this.chaosStart].enabled = false;
        this.objects[this.chaosStart].alive = false;
        this.objects[this.chaosStart].visible = false;
        int chaoss = this.chaosStart + 1;
        while (chaoss <= this.chaosEnd) {
            this.objects[chaoss] = this.objects[this.chaosStart].copy();
            chaoss++;
        }
        /////////////////////////// BOSS

        this.objects[this.bossIndex] = new GameObject(GameScreen.bossSheet, "/boss/boss.spt");
        // The boss starts dead and hidden, and spawnBoss brings it to life in boss stages.
        // counters[0] holds its remaining hits.
        this.objects[this.bossIndex].alive = false;
        this.objects[this.bossIndex].visible = false;
        this.objects[this.bossIndex].setPos(0, 0);
        this.objects[this.bossIndex].states = new int[5];
        this.objects[this.bossIndex].timers = new int[5];
        this.objects[this.bossIndex].counters = new int[1];
        this.objects[this.bossIndex].timers[0] = 0;
        this.objects[this.bossIndex].states[1] = 9;
        this.objects[this.bossIndex].states[2] = 0;
        this.objects[this.bossIndex].centerAt(0, 0);
        this.objects[this.bossIndex].parts[5].visible = true;
        this.objects[this.bossIndex].parts[4].visible = true;
        this.objects[this.bossIndex].parts[3].visible = true;
        this.objects[this.bossIndex].parts[2].visible = true;
        this.objects[this.bossIndex].parts[1].visible = true;
        this.objects[this.bossIndex].parts[0].visible = true;

        ////////////////////////// EFFECTS
        this.effects[this.effectStart] = new GameObject(GameScreen.objSheet, 0, GameScreen.objSheet.frameCount, 1);
        this.effects[this.effectStart].setSheet(GameScreen.objSheet, true);
        this.effects[this.effectStart].setPos(0, 0);
        this.effects[this.effectStart].enabled = false;
        this.effects[this.effectStart].alive = false;
        this.effects[this.effectStart].visible = false;

        GameObject effect = this.effects[this.effectStart];
        effect.setFrames(0, new byte[]{0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 3});
        effect.addFrames(new byte[]{4, 4, 4, 5, 5, 5, 6, 6, 6, 7, 7, 7, 7});
        effect.addFrames(new byte[]{8, 9, 10, 11, 12, 13, 14, 15, 16, 16});
        effect.addFrames(new byte[]{17, 17, 18, 18, 19, 19, 20, 20, 21, 21, 21});
        effect.addFrames(new byte[]{22, 22, 23, 23, 24, 24, 25, 25, 26, 26, 26});
        effect.addFrames(new byte[]{27, 27, 28, 28, 29, 29, 30, 30, 31, 31, 31});
        effect.addFrames(
                new byte[]{32, 33, 34, 35, 36, 37, 38, 39, 38, 37, 36, 35, 34, 33, 32, 32});
        // Effect slots 1 through effectEnd - 1 (19) are filled with copies of the template.
        int effecs = this.effectStart + 1;
        while (effecs < this.effectEnd) {
            this.effects[effecs] = this.effects[this.effectStart].copy();
            effecs++;
        }
        GameUtil.separator();
        GameUtil.log("void initObj(void) OK! \\(^0^)/");
    }


    /**
     * Loads every shared sprite sheet for load flag 0; any other value only logs. Each sheet is
     * sized by the number of entries its pack lists, then loaded and built. It must run before a
     * GameScreen is constructed, since initLayers calls bg2Sheet.getFrameWidth and would throw
     * NullPointerException on a null sheet.
     */
    public static void loadSheets(int loadFlag) {
        switch (loadFlag) {
            case 0: {
                GameScreen.bossSheet = new SpriteSheet(null, GameUtil.readList("/boss/boss.pak").length);
                GameScreen.bossSheet.load("/boss/boss.pak");
                GameScreen.bossSheet.build();
                GameScreen.actorSheet = new SpriteSheet(null, GameUtil.readList("/actor/actor.pak").length);
                GameScreen.actorSheet.load("/actor/actor.pak");
                GameScreen.actorSheet.build();
                GameScreen.bg2Sheet = new SpriteSheet(null, GameUtil.readList("/bg2.pak").length);
                GameScreen.bg2Sheet.load("/bg2.pak");
                GameScreen.bg2Sheet.build();
                GameScreen.bg0Sheet = new SpriteSheet(null, GameUtil.readList("/bg0.pak").length);
                GameScreen.bg0Sheet.load("/bg0.pak");
                GameScreen.bg0Sheet.build();
                GameScreen.uiSheet = new SpriteSheet(null, GameUtil.readList("/ui/ui.pak").length);
                GameScreen.uiSheet.load("/ui/ui.pak");
                GameScreen.uiSheet.build();
                GameScreen.enemy0Sheet = new SpriteSheet(null, GameUtil.readList("/enemy0/enemy0.pak").length);
                GameScreen.enemy0Sheet.load("/enemy0/enemy0.pak");
                GameScreen.enemy0Sheet.build();
                GameScreen.enemy1Sheet = new SpriteSheet(null, GameUtil.readList("/enemy1_2/enemy1_2.pak").length);
                GameScreen.enemy1Sheet.load("/enemy1_2/enemy1_2.pak");
                GameScreen.enemy1Sheet.build();
                GameScreen.enemy3Sheet = new SpriteSheet(null, GameUtil.readList("/enemy3_4/enemy3_4.pak").length);
                GameScreen.enemy3Sheet.load("/enemy3_4/enemy3_4.pak");
                GameScreen.enemy3Sheet.build();
                GameScreen.objSheet = new SpriteSheet(null, GameUtil.readList("/objs.pak").length);
                GameScreen.objSheet.load("/objs.pak");
                GameScreen.objSheet.build();
                break;
            }
        }
        GameUtil.log("Load OK!! \\(^o^)/");
    }


    /**
     * Overlay input comes first. On game over, key 0x10000 changes to screen 10006 with the
     * current stage, and key 0x20000 resets the saved stage and goes to screen 2. Both keys stop
     * the music and reset lives. This branch does not return, so the world keeps updating under
     * the overlay.
     */
    @Override
    public final void update() {
        if (this.gameOver) {
            if (GameCore.isPressed(0x10000)) {
                GameCore.music.stop();
                GameCore.music = null;
                GameCore.changeScreen(10006);
                resetLives();
            } else if (GameCore.isPressed(0x20000)) {
                GameCore.music.stop();
                GameCore.music = null;
                SaveData.stage = 0;
                GameCore.changeScreen(2);
                resetLives();
            }
        } else {
            // The menu and pause branches return early, so nothing moves while either overlay is
            // shown. In the menu, confirm leaves for screen 2 and cancel closes it. Key 0x10000
            // ends a pause.
            if (this.menuOpen) {
                if (GameCore.isPressed(0x10000)) {
                    this.menuOpen = false;
                    GameCore.music.stop();
                    GameCore.music = null;
                    SaveData.stage = 0;
                    GameCore.changeScreen(2);
                    resetLives();
                }
                if (GameCore.isPressed(0x20000)) {
                    GameCore.setMode(0);
                    this.menuOpen = false;
                }
                return;
            }
            if (GameCore.paused) {
                if (GameCore.isPressed(0x10000)) {
                    GameCore.setMode(0);
                    GameCore.paused = false;
                }
                return;
            }
            // Both keys are read in the same frame, so pressing both sets pause and menu together.
            // On the next frame the menu branch runs first.
            if (GameCore.isPressed(0x20000)) {
                GameCore.paused = true;
            }
            if (GameCore.isPressed(0x10000)) {
                this.menuOpen = true;
            }
        }

        if (!this.gameOver) {
            // The camera moves half of the player's offset from its centre each frame: a 100-pixel
            // offset scrolls 50, then 25, then 12. Division truncates, so a 1-pixel offset is
            // never closed.
            int dx = this.objects[this.playerIndex].getCenterX() - (this.cameras[0].x + (this.cameras[0].width >> 1));
            int dy = this.objects[this.playerIndex].getCenterY() - (this.cameras[0].y + (this.cameras[0].height >> 1));
            this.world.scroll(0, 0, dx / 2, dy / 2);
        }
        // Order: pickups, player, then enemies. Outside boss stages updateUnits runs after
        // updateEnemies, so a newly spawned enemy first updates on the next frame. In boss stages,
        // enemies summoned by updateBoss update in the same frame. world.update runs last.
        this.updateChaos();

        this.updatePlayer();

        if (!this.bossStage) {
            this.updateEnemies();
            this.updateUnits();
        } else {
            this.updateBoss();
            this.updateEnemies();
        }
        this.updateLayers();
        this.updateEffects();
        this.world.update();
    }

    /**
     * Gives the boss five hits and idle state 0, and places it at (150, 150) in world pixels.
     * Called from the constructor after initGame has built the boss slot.
     */
    private void spawnBoss() {
        this.objects[this.bossIndex].alive = true;
        this.objects[this.bossIndex].visible = true;
        this.objects[this.bossIndex].states[0] = 0;
        this.objects[this.bossIndex].counters[0] = 5;
        this.objects[this.bossIndex].setPos(150, 150);
    }


    private void updateBoss() {
        // Behaviour choice and hit tests run only while hits remain and the boss is neither hurt
        // (4) nor sinking (5). A knocked-back boss therefore cannot be hit again until it
        // recovers.
        if (this.objects[this.bossIndex].counters[0] > 0 && this.objects[this.bossIndex].states[0] != 4 && this.objects[this.bossIndex].states[0] != 5) {
            // timers[0] is compared before its decrement. From 0 it becomes -1 without a choice,
            // and on the next frame the -1 triggers a new delay of 0..79 and a new move. Case 3
            // and the default both pick summoning, so it comes up two times in five and each other
            // move once in five.
            if (this.objects[this.bossIndex].timers[0]-- < 0) {
                this.objects[this.bossIndex].timers[0] = Math.abs(this.random.nextInt() % 80);
                switch (Math.abs(this.random.nextInt()) % 5) {
                    case 0: {
                        this.objects[this.bossIndex].states[0] = 0;
                        break;
                    }
                    case 1: {
                        this.objects[this.bossIndex].states[0] = 1;
                        break;
                    }
                    case 2: {
                        this.objects[this.bossIndex].states[0] = 2;
                        break;
                    }
                    case 3: {
                        this.objects[this.bossIndex].states[0] = 3;
                        break;
                    }
                    default: {
                        this.objects[this.bossIndex].states[0] = 3;
                        break;
                    }
                }
            }
            // checkHit pairs index 4 of each living enemy with index 5 of the boss. A hit spawns
            // sparks, knocks the boss up and sideways by 1024 (4 pixels per frame) with the sign
            // set by its facing, and removes one hit. With hits left the boss enters state 4,
            // otherwise state 5. The loop stops at the first hit, so at most one lands per frame.
            for (int s = this.enemyStart; s <= this.enemyEnd; s++) {
                if (this.objects[s].alive && this.world.checkHit(s, 4, this.bossIndex, 5, true)) {
                    this.spawnEffect(40, this.objects[this.bossIndex].getCenterX(), this.objects[this.bossIndex].getCenterY());
                    this.spawnEffect(42, this.objects[this.bossIndex].getCenterX(), this.objects[this.bossIndex].getCenterY());
                    this.objects[this.bossIndex].velY = -4 * 256;
                    this.objects[this.bossIndex].velX = ((this.objects[this.bossIndex].facing == 0) ? (4 * 256) : (-4 * 256));
                    this.objects[this.bossIndex].counters[0]--;
                    if (this.objects[this.bossIndex].counters[0] > 0) {
                        this.objects[this.bossIndex].setAction(3);
                        this.objects[this.bossIndex].states[0] = 4;
                        this.objects[this.bossIndex].timers[1] = 0;
                    } else {
                        this.objects[this.bossIndex].setAction(4);
                        this.objects[this.bossIndex].states[0] = 5;
                    }
                    break;
                }
            }
            // Parts 4 and 5, hidden during the hurt state, are shown again on every frame the
            // guard passes.
            this.objects[this.bossIndex].parts[5].visible = true;
            this.objects[this.bossIndex].parts[4].visible = true;
        }
        // Each state applies its own vertical physics. A blocked downward move zeroes velY and
        // shows part 3. A blocked upward move sets velY to maxFall / 2 (600) so the boss drops.
        // Gravity is added up to maxFall whenever hasGround fails.
        switch (this.objects[this.bossIndex].states[0]) {
            // Idle: the boss turns toward the player and moves only vertically.
            case 0: {
                this.objects[this.bossIndex].setAction(0);
                if (this.objects[this.bossIndex].getCenterX() > this.objects[this.playerIndex].getCenterX()) {
                    if (this.objects[this.bossIndex].facing == 2) {
                        this.objects[this.bossIndex].setFacing((byte) 2);
                    }
                } else if (this.objects[this.bossIndex].facing == 0) {
                    this.objects[this.bossIndex].setFacing((byte) 2);
                }
                if (this.objects[this.bossIndex].velY > 0) {
                    if (this.world.tryMove(this.bossIndex, 0, 0, this.objects[this.bossIndex].velY / 256)) {
                        this.objects[this.bossIndex].velY = 0;
                        this.objects[this.bossIndex].parts[3].visible = true;
                    }
                } else if (this.objects[this.bossIndex].velY < 0) {
                    if (this.world.tryMove(this.bossIndex, 0, 0, this.objects[this.bossIndex].velY / 256)) {
                        this.objects[this.bossIndex].velY = this.maxFall / 2;
                    }
                }
                if (!this.world.hasGround(this.bossIndex, 3, 0, true) && this.objects[this.bossIndex].velY < this.maxFall) {
                    this.objects[this.bossIndex].velY += this.gravity;
                }
                break;
            }
            case 1: {
                this.objects[this.bossIndex].setAction(1);
                this.objects[this.bossIndex].animate();
                if (this.objects[this.bossIndex].getCenterX() > this.objects[this.playerIndex].getCenterX()) {
                    if (this.objects[this.bossIndex].facing == 2) {
                        this.objects[this.bossIndex].setFacing((byte) 2);
                    }
                } else if (this.objects[this.bossIndex].facing == 0) {
                    this.objects[this.bossIndex].setFacing((byte) 2);
                }
                // The boss walks 2 pixels per frame toward negative x (velX -512) whichever side
                // the player is on. State 2 below uses +512.
                this.objects[this.bossIndex].velX = -2 * 256;
                this.world.tryMove(this.bossIndex, 0, this.objects[this.bossIndex].velX / 256, 0);
                if (this.objects[this.bossIndex].velY > 0) {
                    if (this.world.tryMove(this.bossIndex, 0, 0, this.objects[this.bossIndex].velY / 256)) {
                        this.objects[this.bossIndex].velY = 0;
                        this.objects[this.bossIndex].parts[3].visible = true;
                    }
                } else if (this.objects[this.bossIndex].velY < 0) {
                    if (this.world.tryMove(this.bossIndex, 0, 0, this.objects[this.bossIndex].velY / 256)) {
                        this.objects[this.bossIndex].velY = this.maxFall / 2;
                    }
                }
                if (!this.world.hasGround(this.bossIndex, 3, 0, true) && this.objects[this.bossIndex].velY < this.maxFall) {
                    this.objects[this.bossIndex].velY += this.gravity;
                    return;
                }
                break;
            }
            case 2: {
                this.objects[this.bossIndex].setAction(1);
                this.objects[this.bossIndex].animate();
                if (this.objects[this.bossIndex].getCenterX() > this.objects[this.playerIndex].getCenterX()) {
                    if (this.objects[this.bossIndex].facing == 2) {
                        this.objects[this.bossIndex].setFacing((byte) 2);
                    }
                } else if (this.objects[this.bossIndex].facing == 0) {
                    this.objects[this.bossIndex].setFacing((byte) 2);
                }
                this.objects[this.bossIndex].velX = 2 * 256;
                this.world.tryMove(this.bossIndex, 0, this.objects[this.bossIndex].velX / 256, 0);
                if (this.objects[this.bossIndex].velY > 0) {
                    if (this.world.tryMove(this.bossIndex, 0, 0, this.objects[this.bossIndex].velY / 256)) {
                        this.objects[this.bossIndex].velY = 0;
                        this.objects[this.bossIndex].parts[3].visible = true;
                    }
                } else if (this.objects[this.bossIndex].velY < 0) {
                    if (this.world.tryMove(this.bossIndex, 0, 0, this.objects[this.bossIndex].velY / 256)) {
                        this.objects[this.bossIndex].velY = this.maxFall / 2;
                    }
                }
                if (!this.world.hasGround(this.bossIndex, 3, 0, true) && this.objects[this.bossIndex].velY < this.maxFall) {
                    this.objects[this.bossIndex].velY += this.gravity;
                    return;
                }
                break;
            }
            case 3: {
                this.objects[this.bossIndex].setAction(2);
                if (this.objects[this.bossIndex].isAnimDone()) {
                    // Each time the summon animation finishes, one enemy of random type 1..3
                    // appears at a random point inside the map and the animation restarts. Spawn
                    // point 0 is passed, so spawnEnemy writes unitSlot[0], and the boss map needs
                    // at least one unit.
                    this.spawnEnemy(0, Math.abs(this.random.nextInt()) % 3 + 1, Math.abs(this.random.nextInt()) % this.levels[0].getWidth(), Math.abs(this.random.nextInt()) % this.levels[0].getHeight());
                    this.objects[this.bossIndex].setAction(2, 0);
                }
                if (this.objects[this.bossIndex].velY > 0) {
                    if (this.world.tryMove(this.bossIndex, 0, 0, this.objects[this.bossIndex].velY / 256)) {
                        this.objects[this.bossIndex].velY = 0;
                        this.objects[this.bossIndex].parts[3].visible = true;
                    }
                } else if (this.objects[this.bossIndex].velY < 0) {
                    if (this.world.tryMove(this.bossIndex, 0, 0, this.objects[this.bossIndex].velY / 256)) {
                        this.objects[this.bossIndex].velY = this.maxFall / 2;
                    }
                }
                if (!this.world.hasGround(this.bossIndex, 3, 0, true) && this.objects[this.bossIndex].velY < this.maxFall) {
                    this.objects[this.bossIndex].velY += this.gravity;
                    return;
                }
                break;
            }
            case 4: {
                this.objects[this.bossIndex].setAction(3);
                this.objects[this.bossIndex].animate();
                this.objects[this.bossIndex].parts[5].visible = false;
                this.objects[this.bossIndex].parts[4].visible = false;
                // timers[1] is compared before its increment, so state 0 resumes when it reads 61,
                // on the 62nd frame after it was zeroed. Parts 4 and 5 stay hidden until then.
                if (this.objects[this.bossIndex].timers[1]++ > 60) {
                    this.objects[this.bossIndex].states[0] = 0;
                }
                // The knockback velocity carries the boss on each frame, and an axis that is
                // blocked is zeroed.
                if (this.world.tryMove(this.bossIndex, 0, 0, this.objects[this.bossIndex].velY / 256)) {
                    this.objects[this.bossIndex].velY = 0;
                }
                if (this.world.tryMove(this.bossIndex, 0, this.objects[this.bossIndex].velX / 256, 0)) {
                    this.objects[this.bossIndex].velX = 0;
                }
                if (!this.world.hasGround(this.bossIndex, 3, 0, true) && this.objects[this.bossIndex].velY < this.maxFall) {
                    this.objects[this.bossIndex].velY += this.gravity;
                    return;
                }
                break;
            }
            case 5: {
                // Sinking ignores tiles, moving one pixel per frame with sparks, until the boss
                // passes below the map. Then the stage advances with wraparound, cycle grows,
                // progress is saved and screen 7 is shown. With stageCount 4, stage 3 becomes (3 +
                // 1) % 4 = 0.
                this.objects[this.bossIndex].moveBy(0, 1);
                this.spawnEffect(42, this.objects[this.bossIndex].getCenterX() + this.random.nextInt() % 16, this.objects[this.bossIndex].getCenterY() + this.random.nextInt() % 16);
                if (this.objects[this.bossIndex].y > this.levels[0].getHeight()) {
                    this.killObject(this.bossIndex);
                    GameScreen.stage++;
                    GameScreen.cycle++;
                    GameScreen.stage %= GameScreen.stageCount;
                    SaveData.save();
                    GameCore.music.stop();
                    GameCore.music = null;
                    GameCore.changeScreen(7, new String[]{"通关"});
                    System.out.println("BOSS DEAD !s");
                    break;
                }
                break;
            }
        }
    }

    /**
     * Restores lives to 6 and bombs to 10. Called on every exit through the game-over or menu
     * choices.
     */
    private static void resetLives() {
        GameScreen.lives = 6;
        GameScreen.bombs = 10;
    }

    /**
     * Steps every enemy slot from enemyStart to enemyEnd. states[1] is the life phase: 0
     * appearing, 1 active, 2 hurt, 4 dying. kind selects behaviour and matches the spawnEnemy
     * type. After its phase, a slot outside the camera margin (normal stages) or outside the map
     * margin (boss stages) is killed, which frees it for reuse.
     */
    private void updateEnemies() {
        // t is declared once and reused as the inner scan index for every slot.
        for (int s = this.enemyStart, t = 0; s <= this.enemyEnd; s++) {
            if (this.objects[s].alive) {
                switch (this.objects[s].states[1]) {
                    // Appearing: once the spawn animation finishes, the enemy is enabled and
                    // becomes active. Kind 0 shows only parts 4 and 5, kind 2 switches to action
                    // 4, and the other kinds show parts 1 to 5 with action 0.
                    case 0: {
                        switch (this.objects[s].kind) {
                            case 0: {
                                if (this.objects[s].isAnimDone()) {
                                    this.objects[s].enabled = true;
                                    this.objects[s].setAction(0);
                                    this.objects[s].states[1] = 1;
                                    this.objects[s].parts[1].visible = false;
                                    this.objects[s].parts[2].visible = false;
                                    this.objects[s].parts[3].visible = false;
                                    this.objects[s].parts[4].visible = true;
                                    this.objects[s].parts[5].visible = true;
                                    break;
                                }
                                break;
                            }
                            case 1: {
                                if (this.objects[s].isAnimDone()) {
                                    this.objects[s].enabled = true;
                                    this.objects[s].setAction(0);
                                    this.objects[s].states[1] = 1;
                                    this.objects[s].parts[1].visible = true;
                                    this.objects[s].parts[2].visible = true;
                                    this.objects[s].parts[3].visible = true;
                                    this.objects[s].parts[4].visible = true;
                                    this.objects[s].parts[5].visible = true;
                                    break;
                                }
                                break;
                            }
                            case 2: {
                                if (this.objects[s].isAnimDone()) {
                                    this.objects[s].enabled = true;
                                    this.objects[s].setAction(4);
                                    this.objects[s].states[1] = 1;
                                    this.objects[s].parts[1].visible = true;
                                    this.objects[s].parts[2].visible = true;
                                    this.objects[s].parts[3].visible = true;
                                    this.objects[s].parts[4].visible = true;
                                    this.objects[s].parts[5].visible = true;
                                    break;
                                }
                                break;
                            }
                            case 3: {
                                if (this.objects[s].isAnimDone()) {
                                    this.objects[s].enabled = true;
                                    this.objects[s].setAction(0);
                                    this.objects[s].states[1] = 1;
                                    this.objects[s].parts[1].visible = true;
                                    this.objects[s].parts[2].visible = true;
                                    this.objects[s].parts[3].visible = true;
                                    this.objects[s].parts[4].visible = true;
                                    this.objects[s].parts[5].visible = true;
                                    break;
                                }
                                break;
                            }
                            case 4: {
                                if (this.objects[s].isAnimDone()) {
                                    this.objects[s].enabled = true;
                                    this.objects[s].setAction(0);
                                    this.objects[s].states[1] = 1;
                                    this.objects[s].parts[1].visible = true;
                                    this.objects[s].parts[2].visible = true;
                                    this.objects[s].parts[3].visible = true;
                                    this.objects[s].parts[4].visible = true;
                                    this.objects[s].parts[5].visible = true;
                                    break;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 1: {
                        // Kind 0 keeps its own fixed-point position and ignores tiles. Rebuilding
                        // subX/subY from the pixel position each frame drops any fraction, so only
                        // whole-pixel speeds move steadily; spawnEnemy gives kind 0 multiples of
                        // 256.
                        this.objects[s].subY = this.objects[s].y * 256;
                        this.objects[s].subX = this.objects[s].x * 256;
                        // Parts 4 and 5 are forced visible on every active frame.
                        this.objects[s].parts[4].visible = true;
                        this.objects[s].parts[5].visible = true;
                        switch (this.objects[s].kind) {
                            case 0: {
                                // An enemy is hit when another living enemy's index 4 touches its
                                // index 5, so enemies can take each other out. Each hit knocks it
                                // up with velY -1024 and removes one hit. With hits left it enters
                                // state 2, otherwise state 4 with a possible pickup. The loop
                                // breaks on the first hit.
                                for (t = this.enemyStart; t <= this.enemyEnd; t++) {
                                    if (this.objects[t].alive && t != s && this.world.checkHit(t, 4, s, 5, true)) {
                                        this.objects[s].velY = -4 * 256;
                                        this.objects[s].counters[0]--;
                                        if (this.objects[s].counters[0] > 0) {
                                            this.spawnEffect(40, this.objects[s].getCenterX(), this.objects[s].getCenterY());
                                            this.objects[s].setAction(1);
                                            this.objects[s].states[1] = 2;
                                            break;
                                        }
                                        this.spawnEffect(42, this.objects[s].getCenterX(), this.objects[s].getCenterY());
                                        this.objects[s].setAction(2);
                                        this.objects[s].states[1] = 4;
                                        // abs(nextInt() % 10) lies in 0..9, and spawnChaos accepts
                                        // only 0..4, so about half of kind-0 kills drop a pickup.
                                        this.spawnChaos(this.objects[s].x, this.objects[s].y, (byte) Math.abs(this.random.nextInt() % 10));
                                        this.spawnEffect(42, this.objects[s].getCenterX(), this.objects[s].getCenterY());
                                        break;
                                    }
                                }
                                // The player's index 3 on the enemy's index 5 also costs a hit.
                                // Kind 0 has a single hit, so this always moves it to state 4.
                                if (this.world.checkHit(this.playerIndex, 3, s, 5, false)) {
                                    this.objects[s].counters[0]--;
                                    if (this.objects[s].counters[0] > 0) {
                                        this.spawnEffect(40, this.objects[s].getCenterX(), this.objects[s].getCenterY());
                                        this.objects[s].velY = -4 * 256;
                                        this.objects[s].setAction(1, 0);
                                        this.objects[s].states[1] = 2;
                                    } else {
                                        this.spawnEffect(42, this.objects[s].getCenterX(), this.objects[s].getCenterY());
                                        this.objects[s].velY = -4 * 256;
                                        this.objects[s].setAction(2, 0);
                                        this.objects[s].states[1] = 4;
                                        this.spawnEffect(42, this.objects[s].getCenterX(), this.objects[s].getCenterY());
                                    }
                                }
                                if (this.objects[s].states[1] != 1) {
                                    break;
                                }
                                this.objects[s].animate();
                                // Kind 0 flies straight and ignores tiles: velX is added to subX
                                // and x is rebuilt from it. spawnEnemy gives it 3..8 whole pixels
                                // per frame.
                                this.objects[s].subX += this.objects[s].velX;
                                this.objects[s].x = this.objects[s].subX / 256;
                                if (this.objects[s].velX > 0) {
                                    if (this.objects[s].facing == 0) {
                                        this.objects[s].setFacing((byte) 2);
                                        break;
                                    }
                                    break;
                                } else {
                                    if (this.objects[s].velX < 0 && this.objects[s].facing == 2) {
                                        this.objects[s].setFacing((byte) 2);
                                        break;
                                    }
                                    break;
                                }
                            }
                            case 1: {
                                for (t = this.enemyStart; t <= this.enemyEnd; t++) {
                                    if (this.objects[t].alive && t != s && this.world.checkHit(t, 4, s, 5, true)) {
                                        this.objects[s].velY = -4 * 256;
                                        this.objects[s].counters[0]--;
                                        this.spawnEffect(40, this.objects[s].getCenterX(), this.objects[s].getCenterY());
                                        if (this.objects[s].counters[0] > 0) {
                                            this.objects[s].setAction(2);
                                            this.objects[s].states[1] = 2;
                                            break;
                                        }
                                        this.objects[s].setAction(3);
                                        this.objects[s].states[1] = 4;
                                        // Kind 1 draws from 0..14, so about one kill in three
                                        // yields a pickup.
                                        this.spawnChaos(this.objects[s].x, this.objects[s].y, (byte) Math.abs(this.random.nextInt() % 15));
                                        this.spawnEffect(42, this.objects[s].getCenterX(), this.objects[s].getCenterY());
                                        break;
                                    }
                                }
                                // The player's index 5 is paired with the enemy's index 5. The
                                // extra effect 40 plays whether the enemy survives or not.
                                if (this.world.checkHit(this.playerIndex, 5, s, 5, false)) {
                                    this.objects[s].counters[0]--;
                                    if (this.objects[s].counters[0] > 0) {
                                        this.objects[s].velY = -4 * 256;
                                        this.objects[s].setAction(2, 0);
                                        this.objects[s].states[1] = 2;
                                    } else {
                                        this.objects[s].velY = -4 * 256;
                                        this.objects[s].setAction(2, 0);
                                        this.objects[s].states[1] = 4;
                                        this.spawnChaos(this.objects[s].x, this.objects[s].y, (byte) Math.abs(this.random.nextInt() % 15));
                                        this.spawnEffect(42, this.objects[s].getCenterX(), this.objects[s].getCenterY());
                                    }
                                    this.spawnEffect(40, this.objects[s].getCenterX(), this.objects[s].getCenterY());
                                }
                                if (this.objects[s].states[1] != 1) {
                                    break;
                                }
                                // Refreshes the intent bits in states[3] before this frame's
                                // movement.
                                this.updateEnemyAI(s);
                                // Grounded branch. A jump starts while bit 0x2 is set and 0x1 is
                                // clear, adding -120 on each frame the bits hold. Bits 0x4 and 0x8
                                // push velX by 200 toward negative or positive x while under
                                // maxMoveB. A blocked horizontal move zeroes velX, then frictionB
                                // removes 140 and snaps anything smaller to 0, so 300 becomes 160.
                                // Vertical motion and gravityB up to maxFallB follow.
                                if (this.world.hasGround(s, 3, 0, false)) {
                                    this.objects[s].setAction(0);
                                    this.objects[s].animate();
                                    if ((this.objects[s].states[3] & 0x1) != 0x1 && (this.objects[s].states[3] & 0x2) == 0x2) {
                                        this.objects[s].velY += -this.jumpPower;
                                    }
                                    if ((this.objects[s].states[3] & 0x4) == 0x4) {
                                        if (this.objects[s].velX > -this.maxMoveB) {
                                            this.objects[s].velX -= this.moveStepC;
                                        }
                                        if (this.objects[s].facing == 2) {
                                            this.objects[s].setFacing((byte) 2);
                                        }
                                    } else if ((this.objects[s].states[3] & 0x8) == 0x8) {
                                        if (this.objects[s].velX < this.maxMoveB) {
                                            this.objects[s].velX += this.moveStepC;
                                        }
                                        if (this.objects[s].facing == 0) {
                                            this.objects[s].setFacing((byte) 2);
                                        }
                                    }
                                    if (this.world.tryMove(s, 0, this.objects[s].velX / 256, 0)) {
                                        this.objects[s].velX = 0;
                                    }
                                    if (this.objects[s].velX >= this.frictionB) {
                                        this.objects[s].velX -= this.frictionB;
                                    } else if (this.objects[s].velX <= -this.frictionB) {
                                        this.objects[s].velX += this.frictionB;
                                    } else if (this.objects[s].velX < this.frictionB && this.objects[s].velX > -this.frictionB) {
                                        this.objects[s].velX = 0;
                                    }
                                    if (this.objects[s].velY > 0) {
                                        if (this.world.tryMove(s, 0, 0, this.objects[s].velY / 256)) {
                                            this.objects[s].velY = 0;
                                        }
                                    } else if (this.objects[s].velY < 0) {
                                        if (this.world.tryMove(s, 0, 0, this.objects[s].velY / 256)) {
                                            this.objects[s].velY = this.maxFallB / 2;
                                        }
                                    }
                                    if (this.objects[s].velY < this.maxFallB) {
                                        this.objects[s].velY += this.gravityB;
                                        break;
                                    }
                                    break;
                                } else {
                                    // Airborne branch. It uses the same intent bits, but jump lift
                                    // also needs velX above -jumpThreshold (-250). No friction
                                    // applies, and a blocked horizontal move reverses velX instead
                                    // of zeroing it.
                                    this.objects[s].setAction(1);
                                    this.objects[s].animate();
                                    if ((this.objects[s].states[3] & 0x1) != 0x1 && (this.objects[s].states[3] & 0x2) == 0x2 && this.objects[s].velX > -this.jumpThreshold) {
                                        this.objects[s].velY -= this.jumpPower;
                                    }
                                    if ((this.objects[s].states[3] & 0x4) == 0x4) {
                                        if (this.objects[s].velX > -this.maxMoveB) {
                                            this.objects[s].velX -= this.moveStepC;
                                        }
                                        if (this.objects[s].facing == 2) {
                                            this.objects[s].setFacing((byte) 2);
                                        }
                                    } else if ((this.objects[s].states[3] & 0x8) == 0x8) {
                                        if (this.objects[s].velX < this.maxMoveB) {
                                            this.objects[s].velX += this.moveStepC;
                                        }
                                        if (this.objects[s].facing == 0) {
                                            this.objects[s].setFacing((byte) 2);
                                        }
                                    }
                                    if (this.world.tryMove(s, 0, this.objects[s].velX / 256, 0)) {
                                        this.objects[s].velX = -this.objects[s].velX;
                                    }
                                    if (this.objects[s].velY > 0) {
                                        if (this.world.tryMove(s, 0, 0, this.objects[s].velY / 256)) {
                                            this.objects[s].velY = 0;
                                        }
                                    } else if (this.objects[s].velY < 0) {
                                        if (this.world.tryMove(s, 0, 0, this.objects[s].velY / 256)) {
                                            this.objects[s].velY = this.maxFallB / 2;
                                        }
                                    }
                                    if (this.objects[s].velY < this.maxFallB) {
                                        this.objects[s].velY += this.gravityB;
                                        break;
                                    }
                                    break;
                                }
                            }
                            case 2: {
                                for (t = this.enemyStart; t <= this.enemyEnd; t++) {
                                    // Kind 2 starts with two hits. Its first hit sends it to state
                                    // 2, where it later turns into kind 1. This kind drops no
                                    // pickup.
                                    if (this.objects[t].alive && t != s && this.world.checkHit(t, 4, s, 5, true)) {
                                        this.objects[s].velY = -4 * 256;
                                        this.objects[s].counters[0]--;
                                        this.spawnEffect(40, this.objects[s].getCenterX(), this.objects[s].getCenterY());
                                        if (this.objects[s].counters[0] > 0) {
                                            this.objects[s].setAction(6);
                                            this.objects[s].states[1] = 2;
                                            break;
                                        }
                                        this.objects[s].setAction(0);
                                        this.objects[s].states[1] = 4;
                                        break;
                                    }
                                }
                                if (this.world.checkHit(this.playerIndex, 5, s, 5, false)) {
                                    this.objects[s].counters[0]--;
                                    if (this.objects[s].counters[0] > 0) {
                                        this.objects[s].velY = -4 * 256;
                                        this.objects[s].setAction(6, 0);
                                        this.objects[s].states[1] = 2;
                                    } else {
                                        this.objects[s].velY = -4 * 256;
                                        this.objects[s].setAction(6, 0);
                                        this.objects[s].states[1] = 4;
                                    }
                                    this.spawnEffect(40, this.objects[s].getCenterX(), this.objects[s].getCenterY());
                                }
                                if (this.objects[s].states[1] != 1) {
                                    break;
                                }
                                this.updateEnemyAI(s);
                                if (this.world.hasGround(s, 3, 0, false)) {
                                    this.objects[s].setAction(4);
                                    this.objects[s].animate();
                                    if ((this.objects[s].states[3] & 0x1) != 0x1 && (this.objects[s].states[3] & 0x2) == 0x2) {
                                        this.objects[s].velY += -this.jumpPower;
                                    }
                                    if ((this.objects[s].states[3] & 0x4) == 0x4) {
                                        if (this.objects[s].velX > -this.maxMoveB) {
                                            this.objects[s].velX -= this.moveStepC;
                                        }
                                        if (this.objects[s].facing == 2) {
                                            this.objects[s].setFacing((byte) 2);
                                        }
                                    } else if ((this.objects[s].states[3] & 0x8) == 0x8) {
                                        if (this.objects[s].velX < this.maxMoveB) {
                                            this.objects[s].velX += this.moveStepC;
                                        }
                                        if (this.objects[s].facing == 0) {
                                            this.objects[s].setFacing((byte) 2);
                                        }
                                    }
                                    if (this.world.tryMove(s, 0, this.objects[s].velX / 256, 0)) {
                                        this.objects[s].velX = 0;
                                    }
                                    if (this.objects[s].velX >= this.frictionB) {
                                        this.objects[s].velX -= this.frictionB;
                                    } else if (this.objects[s].velX <= -this.frictionB) {
                                        this.objects[s].velX += this.frictionB;
                                    } else if (this.objects[s].velX < this.frictionB && this.objects[s].velX > -this.frictionB) {
                                        this.objects[s].velX = 0;
                                    }
                                    if (this.objects[s].velY > 0) {
                                        if (this.world.tryMove(s, 0, 0, this.objects[s].velY / 256)) {
                                            this.objects[s].velY = 0;
                                        }
                                    } else if (this.objects[s].velY < 0) {
                                        if (this.world.tryMove(s, 0, 0, this.objects[s].velY / 256)) {
                                            this.objects[s].velY = this.maxFallB / 2;
                                        }
                                    }
                                    if (this.objects[s].velY < this.maxFallB) {
                                        this.objects[s].velY += this.gravityB;
                                        break;
                                    }
                                    break;
                                } else {
                                    this.objects[s].setAction(5);
                                    this.objects[s].animate();
                                    if ((this.objects[s].states[3] & 0x1) != 0x1 && (this.objects[s].states[3] & 0x2) == 0x2 && this.objects[s].velX > -this.jumpThreshold) {
                                        this.objects[s].velY -= this.jumpPower;
                                    }
                                    if ((this.objects[s].states[3] & 0x4) == 0x4) {
                                        if (this.objects[s].velX > -this.maxMoveB) {
                                            this.objects[s].velX -= this.moveStepC;
                                        }
                                        if (this.objects[s].facing == 2) {
                                            this.objects[s].setFacing((byte) 2);
                                        }
                                    } else if ((this.objects[s].states[3] & 0x8) == 0x8) {
                                        if (this.objects[s].velX < this.maxMoveB) {
                                            this.objects[s].velX += this.moveStepC;
                                        }
                                        if (this.objects[s].facing == 0) {
                                            this.objects[s].setFacing((byte) 2);
                                        }
                                    }
                                    if (this.world.tryMove(s, 0, this.objects[s].velX / 256, 0)) {
                                        this.objects[s].velX = -this.objects[s].velX;
                                    }
                                    if (this.objects[s].velY > 0) {
                                        if (this.world.tryMove(s, 0, 0, this.objects[s].velY / 256)) {
                                            this.objects[s].velY = 0;
                                        }
                                    } else if (this.objects[s].velY < 0) {
                                        if (this.world.tryMove(s, 0, 0, this.objects[s].velY / 256)) {
                                            this.objects[s].velY = this.maxFallB / 2;
                                        }
                                    }
                                    if (this.objects[s].velY < this.maxFallB) {
                                        this.objects[s].velY += this.gravityB;
                                        break;
                                    }
                                    break;
                                }
                            }
                            case 3: {
                                // Kind 3 takes the player's index 1 on its index 4. While active
                                // it rises by velY (-256 from spawnEnemy, one pixel per frame)
                                // through moveObjectY. When that move returns true, it switches to
                                // state 4 and is removed on the next frame.
                                for (t = this.enemyStart; t <= this.enemyEnd; t++) {
                                    if (this.objects[t].alive && t != s && this.world.checkHit(t, 4, s, 5, true)) {
                                        this.spawnEffect(40, this.objects[s].getCenterX(), this.objects[s].getCenterY());
                                        this.objects[s].counters[0]--;
                                        if (this.objects[s].counters[0] > 0) {
                                            this.objects[s].setAction(0);
                                            this.objects[s].states[1] = 2;
                                            break;
                                        }
                                        this.objects[s].setAction(0);
                                        this.objects[s].states[1] = 4;
                                        this.spawnChaos(this.objects[s].x, this.objects[s].y, (byte) Math.abs(this.random.nextInt() % 10));
                                        break;
                                    }
                                }
                                if (this.world.checkHit(this.playerIndex, 1, s, 4, false)) {
                                    this.spawnEffect(40, this.objects[s].getCenterX(), this.objects[s].getCenterY());
                                    this.objects[s].counters[0]--;
                                    if (this.objects[s].counters[0] > 0) {
                                        this.objects[s].velY = -4 * 256;
                                        this.objects[s].setAction(0, 0);
                                        this.objects[s].states[1] = 2;
                                    } else {
                                        this.objects[s].velY = -4 * 256;
                                        this.objects[s].setAction(0, 0);
                                        this.objects[s].states[1] = 4;
                                        this.spawnChaos(this.objects[s].x, this.objects[s].y, (byte) Math.abs(this.random.nextInt() % 10));
                                        break;
                                    }
                                }
                                if (this.objects[s].states[1] != 1) {
                                    break;
                                }
                                this.objects[s].animate();
                                if (this.world.moveObjectY(s, 0, 0, this.objects[s].velY / 256)) {
                                    this.objects[s].velY = 0;
                                    this.objects[s].setAction(0, 0);
                                    this.objects[s].states[1] = 4;
                                    break;
                                }
                                break;
                            }
                            case 4: {
                                // Kind 4 takes the player's index 1 on its index 5 and, when
                                // killed by the player, drops from 0..5, a pickup about five times
                                // in six. While active it only animates and does not move.
                                for (t = this.enemyStart; t <= this.enemyEnd; t++) {
                                    if (this.objects[t].alive && t != s && this.world.checkHit(t, 4, s, 5, true)) {
                                        this.spawnEffect(40, this.objects[s].getCenterX(), this.objects[s].getCenterY());
                                        this.objects[s].counters[0]--;
                                        if (this.objects[s].counters[0] > 0) {
                                            this.objects[s].setAction(0);
                                            this.objects[s].states[1] = 2;
                                            break;
                                        }
                                        this.objects[s].setAction(0);
                                        this.objects[s].states[1] = 4;
                                        this.spawnChaos(this.objects[s].x, this.objects[s].y, (byte) Math.abs(this.random.nextInt() % 10));
                                        break;
                                    }
                                }
                                if (this.world.checkHit(this.playerIndex, 1, s, 5, false)) {
                                    this.spawnEffect(40, this.objects[s].getCenterX(), this.objects[s].getCenterY());
                                    this.objects[s].counters[0]--;
                                    if (this.objects[s].counters[0] > 0) {
                                        this.objects[s].velY = -4 * 256;
                                        this.objects[s].setAction(0, 0);
                                        this.objects[s].states[1] = 2;
                                    } else {
                                        this.objects[s].velY = -4 * 256;
                                        this.objects[s].setAction(0, 0);
                                        this.objects[s].states[1] = 4;
                                        this.spawnChaos(this.objects[s].x, this.objects[s].y, (byte) Math.abs(this.random.nextInt() % 6));
                                        break;
                                    }
                                }
                                if (this.objects[s].states[1] != 1) {
                                    break;
                                }
                                this.objects[s].animate();
                                break;
                            }
                        }
                        break;
                    }
                    case 2: {
                        switch (this.objects[s].kind) {
                            // Hurt phase, handled only for kind 2. Parts 4 and 5 hide and the
                            // enemy rises under normal gravity. Once velY is no longer negative,
                            // it becomes kind 1 and active again. From -1024 with gravity 100,
                            // that happens on the 12th hurt frame (-1024 + 11 * 100 = 76).
                            case 2: {
                                this.objects[s].parts[4].visible = false;
                                this.objects[s].parts[5].visible = false;
                                if (this.objects[s].velY >= 0) {
                                    this.objects[s].kind = 1;
                                    this.objects[s].states[1] = 1;
                                } else {
                                    this.objects[s].setAction(1);
                                }
                                if (this.objects[s].velY < this.maxFall) {
                                    this.objects[s].velY += this.gravity;
                                }
                                this.objects[s].animate();
                                this.world.tryMove(s, 0, 0, this.objects[s].velY / 256);
                                break;
                            }
                        }
                        break;
                    }
                    case 4: {
                        switch (this.objects[s].kind) {
                            // Dying kinds 0 and 1 hide their body parts, show part 4 with part 5's
                            // frame and fall through tiles on the sub-pixel position under normal
                            // gravity. They choose the rising or falling action by the sign of
                            // velY, and only the culling check removes them.
                            case 0: {
                                this.objects[s].parts[1].visible = false;
                                this.objects[s].parts[2].visible = false;
                                this.objects[s].parts[3].visible = false;
                                this.objects[s].parts[5].visible = false;
                                // Part 4 takes part 5's frame so the one part still shown carries
                                // that image.
                                this.objects[s].parts[4].frame = this.objects[s].parts[5].frame;
                                if (this.objects[s].velY >= 0) {
                                    this.objects[s].setAction(2);
                                    this.objects[s].parts[4].visible = true;
                                } else {
                                    this.objects[s].parts[4].visible = false;
                                    this.objects[s].setAction(1);
                                }
                                if (this.objects[s].velY < this.maxFall) {
                                    this.objects[s].velY += this.gravity;
                                }
                                this.objects[s].animate();
                                this.objects[s].subY += this.objects[s].velY;
                                this.objects[s].y = this.objects[s].subY / 256;
                                break;
                            }
                            case 1: {
                                this.objects[s].parts[1].visible = false;
                                this.objects[s].parts[2].visible = false;
                                this.objects[s].parts[3].visible = false;
                                this.objects[s].parts[5].visible = false;
                                this.objects[s].parts[4].frame = this.objects[s].parts[5].frame;
                                if (this.objects[s].velY >= 0) {
                                    this.objects[s].setAction(3);
                                    this.objects[s].parts[4].visible = true;
                                } else {
                                    this.objects[s].parts[4].visible = false;
                                    this.objects[s].setAction(2);
                                }
                                if (this.objects[s].velY < this.maxFall) {
                                    this.objects[s].velY += this.gravity;
                                }
                                this.objects[s].animate();
                                this.objects[s].subY += this.objects[s].velY;
                                this.objects[s].y = this.objects[s].subY / 256;

                                break;
                            }
                            // Dying kinds 3 and 4 are removed at once, leaving a burst at their
                            // position.
                            case 3: {
                                this.killObject(s);
                                this.spawnEffect(42, this.objects[s].getCenterX(), this.objects[s].getCenterY());
                                break;
                            }
                            case 4: {
                                this.killObject(s);
                                this.spawnEffect(42, this.objects[s].getCenterX(), this.objects[s].getCenterY());
                                break;
                            }
                        }
                        break;
                    }
                }
                // Culling frees the slot but leaves its spawn point alone; updateUnits decides
                // when that point re-arms.
                if (!this.bossStage) {
                    if (!inCamera(this.objects[s].x, this.objects[s].y)) {
                        this.killObject(s);
                    }
                } else if (!this.inLevel(this.objects[s].x, this.objects[s].y)) {
                    this.killObject(s);
                }
            }
        }
    }

    /**
     * Claims the first free slot in the pool for enemyType; types 1 and 2 share the enemy1 pool,
     * and 3 and 4 share the enemy3 pool. Returns false when the pool is full or the type has no
     * case. The slot and unit are linked both ways, through unitSlot[unit] and counters[1].
     */
    private boolean spawnEnemy(int unit, int enemyType, int x, int y) {
        int s = 0;
        switch (enemyType) {
            case 0: {
                for (s = this.enemy0Start; s <= this.enemy0End; s++) {
                    if (!this.objects[s].alive) {
                        this.unitSlot[unit] = s;
                        this.objects[s].alive = true;
                        this.objects[s].visible = true;
                        this.objects[s].solid = true;
                        this.objects[s].enabled = true;
                        this.objects[s].ready = true;
                        this.objects[s].states[0] = 0;
                        this.objects[s].states[1] = 0;
                        this.objects[s].states[2] = 0;
                        this.objects[s].states[3] = 0;
                        this.objects[s].counters[1] = unit;
                        this.objects[s].x = x;
                        this.objects[s].y = y;
                        this.objects[s].subX = this.objects[s].x * 256;
                        this.objects[s].subY = this.objects[s].y * 256;

                        this.objects[s].parts[1].visible = false;
                        this.objects[s].parts[2].visible = false;
                        this.objects[s].parts[3].visible = false;
                        this.objects[s].parts[4].visible = true;
                        this.objects[s].parts[5].visible = true;
                        this.objects[s].kind = (byte) enemyType;
                        this.objects[s].setAction(0, 0);
                        // Kind 0's speed is 3..8 whole pixels per frame toward negative x, flipped
                        // when the player's centre is to the right, so it heads at the player. A
                        // draw giving 2 yields -1280, which is 5 pixels per frame.
                        this.objects[s].velX = -256 * (Math.abs(this.random.nextInt() % 6) + 3);
                        this.objects[s].timers[0] = 0;
                        this.objects[s].counters[0] = 1;
                        // The new enemy's parts 4 and 5 take the player's current frames for those
                        // parts.
                        this.objects[s].parts[4].frame = this.objects[this.playerIndex].parts[4].frame;
                        this.objects[s].parts[5].frame = this.objects[this.playerIndex].parts[5].frame;
                        if (this.objects[this.playerIndex].getCenterX() > this.objects[s].getCenterX()) {
                            this.objects[s].velX *= -1;
                        }
                        if (this.objects[s].facing == 2) {
                            this.objects[s].setFacing((byte) 2);
                        }

                        // While pushOut reports overlap, the enemy is nudged by a quarter of the
                        // offsets it reports. subX and subY are resynced after every nudge, so
                        // fixed-point motion starts from the corrected spot.
                        while (this.world.pushOut(s, 1, 1, true, 0, true)) {
                            this.objects[s].moveBy(this.objects[s].getOffsetX() >> 2, -this.objects[s].getOffsetY() >> 2);
                            this.objects[s].subX = this.objects[s].x * 256;
                            this.objects[s].subY = this.objects[s].y * 256;
                        }
                        // Effect 46 marks every spawn.
                        this.spawnEffect(46, this.objects[s].getCenterX(), this.objects[s].getCenterY());
                        GameUtil.log("new enemy0 ok!");
                        return true;
                    }
                }
                return false;
            }
            case 1: {
                for (s = this.enemy1Start; s <= this.enemy1End; s++) {
                    if (!this.objects[s].alive) {
                        this.unitSlot[unit] = s;
                        this.objects[s].alive = true;
                        this.objects[s].visible = true;
                        this.objects[s].solid = true;
                        this.objects[s].enabled = true;
                        this.objects[s].ready = true;
                        this.objects[s].states[0] = 0;
                        this.objects[s].states[1] = 0;
                        this.objects[s].states[2] = 0;
                        this.objects[s].states[3] = 0;
                        // Kind 1 has a single hit and starts with no velocity. Kind 2 gets two
                        // hits.
                        this.objects[s].counters[0] = 1;
                        this.objects[s].counters[1] = unit;
                        this.objects[s].x = x;
                        this.objects[s].y = y;
                        this.objects[s].subX = this.objects[s].x * 256;
                        this.objects[s].subY = this.objects[s].y * 256;
                        this.objects[s].parts[1].visible = true;
                        this.objects[s].parts[2].visible = true;
                        this.objects[s].parts[3].visible = true;
                        this.objects[s].parts[4].visible = true;
                        this.objects[s].parts[5].visible = true;
                        this.objects[s].kind = (byte) enemyType;
                        this.objects[s].setAction(0, 0);
                        this.objects[s].parts[4].frame = this.objects[this.playerIndex].parts[4].frame;
                        this.objects[s].parts[5].frame = this.objects[this.playerIndex].parts[5].frame;
                        if (this.objects[s].facing == 2) {
                            this.objects[s].setFacing((byte) 2);
                        }
                        while (this.world.pushOut(s, 1, 1, true, 0, true)) {
                            this.objects[s].moveBy(this.objects[s].getOffsetX() >> 2, -this.objects[s].getOffsetY() >> 2);
                            this.objects[s].subX = this.objects[s].x * 256;
                            this.objects[s].subY = this.objects[s].y * 256;
                        }
                        this.spawnEffect(46, this.objects[s].getCenterX(), this.objects[s].getCenterY());
                        GameUtil.log("new enemy1 ok!");
                        return true;
                    }
                }
                return false;
            }
            case 2: {
                for (s = this.enemy1Start; s <= this.enemy1End; s++) {
                    if (!this.objects[s].alive) {
                        this.unitSlot[unit] = s;
                        this.objects[s].alive = true;
                        this.objects[s].visible = true;
                        this.objects[s].solid = true;
                        this.objects[s].enabled = true;
                        this.objects[s].ready = true;
                        this.objects[s].states[0] = 0;
                        this.objects[s].states[1] = 0;
                        this.objects[s].states[2] = 0;
                        this.objects[s].states[3] = 0;
                        this.objects[s].counters[0] = 2;
                        this.objects[s].counters[1] = unit;
                        this.objects[s].x = x;
                        this.objects[s].y = y;
                        this.objects[s].subX = this.objects[s].x * 256;
                        this.objects[s].subY = this.objects[s].y * 256;
                        this.objects[s].parts[1].visible = true;
                        this.objects[s].parts[2].visible = true;
                        this.objects[s].parts[3].visible = true;
                        this.objects[s].parts[4].visible = true;
                        this.objects[s].parts[5].visible = true;
                        this.objects[s].parts[4].frame = this.objects[this.playerIndex].parts[4].frame;
                        this.objects[s].parts[5].frame = this.objects[this.playerIndex].parts[5].frame;
                        this.objects[s].kind = (byte) enemyType;
                        this.objects[s].setAction(0, 0);
                        if (this.objects[s].facing == 2) {
                            this.objects[s].setFacing((byte) 2);
                        }
                        while (this.world.pushOut(s, 1, 1, true, 0, true)) {
                            this.objects[s].moveBy(this.objects[s].getOffsetX() >> 2, -this.objects[s].getOffsetY() >> 2);
                            this.objects[s].subX = this.objects[s].x * 256;
                            this.objects[s].subY = this.objects[s].y * 256;
                        }
                        this.spawnEffect(46, this.objects[s].getCenterX(), this.objects[s].getCenterY());
                        GameUtil.log("new enemy2 ok!");
                        return true;
                    }
                }
                return false;
            }
            case 3: {
                for (s = this.enemy3Start; s <= this.enemy3End; s++) {
                    if (!this.objects[s].alive) {
                        this.unitSlot[unit] = s;
                        this.objects[s].alive = true;
                        this.objects[s].visible = true;
                        this.objects[s].solid = true;
                        this.objects[s].enabled = true;
                        this.objects[s].ready = true;
                        this.objects[s].states[0] = 0;
                        this.objects[s].states[1] = 0;
                        this.objects[s].states[2] = 0;
                        this.objects[s].states[3] = 0;
                        this.objects[s].counters[1] = unit;
                        this.objects[s].x = x;
                        this.objects[s].y = y;
                        this.objects[s].subX = this.objects[s].x * 256;
                        this.objects[s].subY = this.objects[s].y * 256;
                        this.objects[s].parts[1].visible = true;
                        this.objects[s].parts[2].visible = true;
                        this.objects[s].parts[3].visible = true;
                        this.objects[s].parts[4].visible = true;
                        this.objects[s].parts[5].visible = true;
                        this.objects[s].kind = (byte) enemyType;
                        this.objects[s].setAction(0, 0);
                        // Kind 3 rises at one pixel per frame (-256). Kind 4 is given -768.
                        this.objects[s].velY = -256;
                        this.objects[s].counters[0] = 1;
                        this.objects[s].parts[4].frame = this.objects[this.playerIndex].parts[4].frame;
                        this.objects[s].parts[5].frame = this.objects[this.playerIndex].parts[5].frame;
                        if (this.objects[s].facing == 2) {
                            this.objects[s].setFacing((byte) 2);
                        }
                        while (this.world.pushOut(s, 1, 1, true, 0, true)) {
                            this.objects[s].moveBy(this.objects[s].getOffsetX() >> 2, -this.objects[s].getOffsetY() >> 2);
                            this.objects[s].subX = this.objects[s].x * 256;
                            this.objects[s].subY = this.objects[s].y * 256;
                        }
                        this.spawnEffect(46, this.objects[s].getCenterX(), this.objects[s].getCenterY());
                        GameUtil.log("new enemy3 ok!");
                        return true;
                    }
                }
                return false;
            }
            case 4: {
                for (s = this.enemy3Start; s <= this.enemy3End; s++) {
                    if (!this.objects[s].alive) {
                        this.unitSlot[unit] = s;
                        this.objects[s].alive = true;
                        this.objects[s].visible = true;
                        this.objects[s].solid = true;
                        this.objects[s].enabled = true;
                        this.objects[s].ready = true;
                        this.objects[s].states[0] = 0;
                        this.objects[s].states[1] = 0;
                        this.objects[s].states[2] = 0;
                        this.objects[s].states[3] = 0;
                        this.objects[s].counters[1] = unit;
                        this.objects[s].x = x;
                        this.objects[s].y = y;
                        this.objects[s].subX = this.objects[s].x * 256;
                        this.objects[s].subY = this.objects[s].y * 256;
                        this.objects[s].parts[1].visible = true;
                        this.objects[s].parts[2].visible = true;
                        this.objects[s].parts[3].visible = true;
                        this.objects[s].parts[4].visible = true;
                        this.objects[s].parts[5].visible = true;
                        this.objects[s].kind = (byte) enemyType;
                        this.objects[s].setAction(0, 0);
                        this.objects[s].velY = -768;
                        this.objects[s].counters[0] = 1;
                        this.objects[s].parts[4].frame = this.objects[this.playerIndex].parts[4].frame;
                        this.objects[s].parts[5].frame = this.objects[this.playerIndex].parts[5].frame;
                        if (this.objects[s].facing == 2) {
                            this.objects[s].setFacing((byte) 2);
                        }
                        while (this.world.pushOut(s, 1, 1, true, 0, true)) {
                            this.objects[s].moveBy(this.objects[s].getOffsetX() >> 2, -this.objects[s].getOffsetY() >> 2);
                            this.objects[s].subX = this.objects[s].x * 256;
                            this.objects[s].subY = this.objects[s].y * 256;
                        }
                        this.spawnEffect(46, this.objects[s].getCenterX(), this.objects[s].getCenterY());
                        GameUtil.log("new enemy4 ok!");
                        return true;
                    }
                }
                return false;
            }
        }
        // Any other enemyType, including spawn-point type 5, claims no slot and returns false.
        return false;
    }

    /**
     * Spawn-point cycle. An armed point inside the camera margin is disarmed and spawns once. A
     * disarmed point re-arms when it leaves the margin, so scrolling away and back respawns it.
     * Types 0 and 3 also re-arm while still in view as soon as their last slot has died, then
     * spawn again on the next frame.
     */
    private void updateUnits() {
        for (int unit = 0; unit < this.unitCount; unit++) {
            if (this.unitActive[unit]) {
                if (inCamera(this.unitX[unit], this.unitY[unit])) {

                    GameUtil.log(
                            new StringBuffer().append("unit[").append(unit).append("] in the camera").toString());
                    this.unitActive[unit] = false;
                    // The result is not read, and a full pool leaves unitSlot[unit] at its earlier
                    // value.
                    this.spawnEnemy(unit, this.unitTypes[unit], this.unitX[unit], this.unitY[unit]);
                }
            } else if (!inCamera(this.unitX[unit], this.unitY[unit])) {
                GameUtil.log(
                        new StringBuffer().append("unit[").append(unit).append("] out the camera").toString());
                this.unitActive[unit] = true;
            } else {
                switch (this.unitTypes[unit]) {
                    case 0: {
                        if (!this.objects[this.unitSlot[unit]].alive) {
                            this.unitActive[unit] = true;
                            break;
                        }
                        break;
                    }
                    case 3: {
                        if (!this.objects[this.unitSlot[unit]].alive) {
                            this.unitActive[unit] = true;
                            break;
                        }
                        break;
                    }
                }
            }
        }
    }


    // states[3] holds the AI intent bits: 0x1 and 0x2 vertical, 0x4 left, 0x8 right
    private void updateEnemyAI(int s) {
        // Vertical intent is re-rolled when timers[0], compared before its decrement, is negative,
        // and the next delay is 0..39. The mask 0x9 keeps bits 0x1 and 0x8 and clears 0x2 and 0x4
        // before one bit is ORed in. Rolls 0 and 1 set 0x1 or 0x2, roll 2 adds nothing, and rolls
        // 3..9 set 0x1 if the player's y is greater, otherwise 0x2.
        if (this.objects[s].timers[0]-- < 0) {
            this.objects[s].timers[0] = Math.abs(this.random.nextInt() % 40);
            this.objects[s].states[3] &= 0x9;
            switch (Math.abs(this.random.nextInt()) % 10) {
                case 0: {
                    this.objects[s].states[3] |= 0x1;
                    break;
                }
                case 1: {
                    this.objects[s].states[3] |= 0x2;
                    break;
                }
                case 2: {
                    break;
                }
                default: {
                    if (this.objects[this.playerIndex].y > this.objects[s].y) {
                        this.objects[s].states[3] |= 0x1;
                        break;
                    }
                    this.objects[s].states[3] |= 0x2;
                    break;
                }
            }
        }
        // Horizontal intent uses timers[1] with a delay of 10..19 and the mask 0x6, which keeps
        // 0x2 and 0x4. Roll 1 sets 0x4, roll 2 sets 0x8, roll 3 adds nothing, and the remaining
        // seven rolls head toward the player's x.
        if (this.objects[s].timers[1]-- < 0) {
            this.objects[s].timers[1] = Math.abs(this.random.nextInt() % 10) + 10;
            final int r = Math.abs(this.random.nextInt()) % 10;
            this.objects[s].states[3] &= 0x6;
            switch (r) {
                case 1: {
                    this.objects[s].states[3] |= 0x4;
                    break;
                }
                case 2: {
                    this.objects[s].states[3] |= 0x8;
                    break;
                }
                case 3: {
                    break;
                }
                default: {
                    if (this.objects[this.playerIndex].x < this.objects[s].x) { // LEFT
                        this.objects[s].states[3] |= 0x4;
                        break;
                    }
                    this.objects[s].states[3] |= 0x8;
                    break;
                }
            }
        }
    }


    /**
     * Ignores kinds outside 0..4, which turns the wider random draws in updateEnemies into drop
     * chances. It takes the first free slot of the three pickup slots, and when all are alive the
     * drop is lost. Action kind + 5 shows that kind's sprite, so kind 2 uses action 7.
     */
    private void spawnChaos(int x, int y, byte kind) {
        if (kind >= 5 || kind < 0) {
            return;
        }
        for (int s = this.chaosStart; s <= this.chaosEnd; s++) {
            if (!this.objects[s].alive) {
                this.objects[s].alive = true;
                this.objects[s].visible = true;
                this.objects[s].enabled = true;
                this.objects[s].x = x;
                this.objects[s].y = y;
                this.objects[s].subY = this.objects[s].y * 256;
                this.objects[s].subX = this.objects[s].x * 256;
                this.objects[s].parts[3].visible = true;
                this.objects[s].setAction(kind + 5);
                this.objects[s].kind = kind;
                GameUtil.log("New CHAOS");
                return;
            }
        }
    }

    /**
     * Pickups outside the camera margin are removed. A pickup whose index 3 the player's index 5
     * touches sets the flag for its kind and is removed. Once all five flags are set they are
     * cleared and one life is added, capped at 6. The bitwise & on booleans evaluates all five
     * flags.
     */
    private void updateChaos() {
        for (int s = this.chaosStart; s <= this.chaosEnd; s++) {
            if (this.objects[s].alive) {
                if (!inCamera(this.objects[s].x, this.objects[s].y)) {
                    this.killObject(s);
                }
                if (this.world.checkHit(this.playerIndex, 5, s, 3, false)) {
                    // kind is 0..4 here because only spawnChaos brings a pickup to life, and it
                    // rejects other kinds.
                    GameScreen.chaosFlags[this.objects[s].kind] = true;
                    this.killObject(s);
                }
            }
        }
        if ((GameScreen.chaosFlags[0] & GameScreen.chaosFlags[1] & GameScreen.chaosFlags[2] & GameScreen.chaosFlags[3] & GameScreen.chaosFlags[4])) {
            GameScreen.chaosFlags[4] = false;
            GameScreen.chaosFlags[3] = false;
            GameScreen.chaosFlags[2] = false;
            GameScreen.chaosFlags[1] = false;
            GameScreen.chaosFlags[0] = false;
            GameScreen.lives++;
            if (GameScreen.lives > 6) {
                GameScreen.lives = 6;
            }
        }
    }

    /**
     * Shared vertical step that moves by velY / 256 pixels. When a downward move returns true,
     * part 3 shows and velY becomes 0 on ground, or -maxRise otherwise as a bounce. A blocked
     * upward move sets velY to maxFall / 2. Then states[stateIndex] becomes stateOn with ground
     * below, or stateOff with gravity added while velY is under maxFall.
     */
    private void moveObject(int s, int stateOn, int stateOff, int stateIndex) {
        if (this.objects[s].velY > 0) {
            if (this.world.tryMove(s, 0, 0, this.objects[s].velY / 256)) {
                this.objects[s].parts[3].visible = true;
                if (this.world.hasGround(s, 3, 0, true)) {
                    this.objects[s].velY = 0;
                } else {
                    this.objects[s].velY = -this.maxRise;
                }
            }
        } else if (this.objects[s].velY < 0) {
            if (this.world.tryMove(s, 0, 0, this.objects[s].velY / 256)) {
                this.objects[s].velY = this.maxFall / 2;
            }
        }
        if (this.world.hasGround(s, 3, 0, true)) {
            this.objects[s].states[stateIndex] = stateOn;
        } else {
            this.objects[s].states[stateIndex] = stateOff;
            if (this.objects[s].velY < this.maxFall) {
                this.objects[s].velY += this.gravity;
            }
        }
    }

    /**
     * Clears only alive and visible and keeps every other field. The pool searches reuse the slot
     * as soon as alive is false, and the spawn functions reset the fields they rely on.
     */
    private void killObject(int s) {
        this.objects[s].alive = false;
        this.objects[s].visible = false;
        GameUtil.log(new StringBuffer().append("KILL OBJ ").append(s).toString());
    }

    /**
     * True when the point lies strictly inside the camera rectangle grown by 100 pixels on each
     * side. With camera x 200 and width 176, any x from 101 to 475 passes.
     */
    private boolean inCamera(int x, int y) {
        return y > this.cameras[0].y - 100
                && y < this.cameras[0].y + this.cameras[0].height + 100
                && x > this.cameras[0].x - 100
                && x < this.cameras[0].x + this.cameras[0].width + 100;
    }

    /**
     * True within the map grown by 20 pixels on each side, with strict bounds. It takes the place
     * of the camera margin for culling in boss stages.
     */
    private boolean inLevel(int x, int y) {
        return y > -20
                && y < this.levels[0].getHeight() + 20
                && x > -20
                && x < this.levels[0].getWidth() + 20;
    }

    /**
     * Claims the first free effect slot, places it and restarts one action from frame 0. The
     * mapping is: kind 40 to 1, 41 to 0, 42 to 2, 43 to 3, 44 to 4, 45 to 5, 46 to 6. An unlisted
     * kind keeps the slot's previous action, and with all 20 slots busy the effect is dropped.
     */
    private void spawnEffect(int kind, int x, int y) {
        for (int s = this.effectStart; s < this.effectEnd; s++) {
            if (!this.effects[s].alive) {
                this.effects[s].x = x;
                this.effects[s].y = y;
                switch (kind) {
                    case 40: {
                        this.effects[s].setAction(1, 0);
                        break;
                    }
                    case 41: {
                        this.effects[s].setAction(0, 0);
                        break;
                    }
                    case 42: {
                        this.effects[s].setAction(2, 0);
                        break;
                    }
                    case 43: {
                        this.effects[s].setAction(3, 0);
                        break;
                    }
                    case 44: {
                        this.effects[s].setAction(4, 0);
                        break;
                    }
                    case 45: {
                        this.effects[s].setAction(5, 0);
                        break;
                    }
                    case 46: {
                        this.effects[s].setAction(6, 0);
                        break;
                    }
                }
                this.effects[s].alive = true;
                this.effects[s].visible = true;
                return;
            }
        }
    }

    /**
     * Effects are one-shot. A slot is freed and hidden once its animation reports done, and
     * spawnEffect can claim it from then on.
     */
    private void updateEffects() {
        for (int s = this.effectStart; s < this.effectEnd; s++) {
            if (this.effects[s].alive && this.effects[s].isAnimDone()) {
                this.effects[s].alive = false;
                this.effects[s].visible = false;
            }
        }
    }

}
