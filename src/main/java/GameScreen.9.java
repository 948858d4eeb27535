import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {
	public static Sprite[] sprites;
	public static int currentZone;
	private static int frameCounter2;
	public static int cursorX2, cursorY2;
	
	private static boolean paused = false;
	private static String languagePath = "/EN";
	
	private static int[] dirOffsets = {
		-1, 0, 
		-1, 0, 0, 1, 0, 1, 0, 
		1, -1, 0, 0, 1, 
		0, 1, -1, 0, -1, 
		0, -1, 0, 0, 1, 0, 
		1
	};
	private static int hudX;
	private static int[] cachedRows;
	private static Image background;
	private static Image[] images;
	private static int bonusCount2;
	static int counter2, flags, counter3;
	private static int[][][] framePixels;
	private static int[][][] backgroundTiles;
	static int[] pixelBuffer;
	public static int activeLayer;
	private static boolean animating2;
	private static String[] levelNames;
	private static byte[] fileBuffer;
	private static int[] layoutTable;
	private static Sprite[] menuSprites;
	private static boolean confirmed;
	public static int stage;
	private static int attempts;
	public static int mode2;
	private static boolean dirty2;
	private static int loadProgress, loadTotal, pendingStep;
	public static int coinCount3;
	private static int[][] gridCells;
	private static int gridRows2;
	static int elapsed;
	public static int minScrollX, cameraTargetX, minScrollY, cameraTargetY;
	public static boolean levelStarted;
	private static int fadeAlpha;
	public static int burstCount;
	public static int baseHp;
	private static long flagBits;
	private static Actor[] actors;
	private static int actorCount;
	private static int idBase;
	public static Player2 player;
	public static Effects anchor;
	public static BossActor altSprite;
	public static BackgroundActor backgroundEntity;
	public static BonusActor activeScene;
	public static boolean bonusStage;
	private static int[][] choiceTable;
	public static boolean godMode;

	private static void buildActors() {
		// initial set of sprite banks the level needs
		if(bonusStage) {
			flagBits = 1271593789161754L;
		} else {
			flagBits = 1289198864302363L;
		}
		actors = new Actor[650];
		actorCount = 0;
		gridCells = new int[30][];
		gridRows2 = 0;

		// Each record is a length byte followed by that many little-endian 16-bit values: type,
		// id, x, y, flags, then an optional initial state and extra data.
		int pos = 0;
		while(pos < fileBuffer.length) {
			int entryLen = fileBuffer[pos++];
			short[] entry = new short[entryLen];
			for(int i = 0; i < entryLen; i++) {
				entry[i] = (short)((fileBuffer[pos++] & 0xFF) + (fileBuffer[pos++] << 8));
			}
			Actor a;
			switch(entry[0]) {
				case 13:
				case 16:
				case 32:
				case 43:
				case 53:
				case 60:
				case 62:
				case 69:
					// Counts toward baseHp unless flag bit 0x20 is set. Stage 0 with mode2 1 never
					// counts.
					if(stage != 0 || mode2 != 1) {
						if((entry[4] & 0x20) == 0) {
							++baseHp;
						}
					}
					a = new Effects();
					break;
				default:
					a = new Actor();
					break;
				case 1:
					a = player = new Player2();
					player.maxHealth = player.health = 100;

					if(GameCanvas.state != 1) {
						setCameraTarget(a, true, 0);
					}

					break;
				case 63:
					if(stage != 0 || mode2 != 1) {
						if((entry[4] & 0x20) == 0) {
							++baseHp;
						}
					}
					// Bit 48 makes command 60 load sprite bank 48.
					flagBits |= 0x1000000000000L;
					a = anchor = new Effects();
					anchor.linkId = -1;
					break;
				case 29:
					a = altSprite = new BossActor();
					break;
				case 46:
					a = activeScene = new BonusActor();
					break;
				case 47:
					a = backgroundEntity = new BackgroundActor();
					break;
			}
			a.type = entry[0];
			a.id = entry[1];
			a.data = entry;
			a.x = GameCanvas.toPixels(a.data[2]);
			a.y = GameCanvas.toPixels(a.data[3]);
			a.spriteFlags |= a.data[4] & 0xFFFF;
			bindSprite(entry[0], a);
			if(a.data.length > 5 && a.sprite != null) {
				a.setState(a.data[5], -1);
			}

			if(GameCanvas.state != 1) {
				a.checkpoint = getTileAt(GameCanvas.toTile(a.x), GameCanvas.toTile(a.y));
			}

			// Type 4 records become rectangles (x, y, x + width, y + height) rather than actors,
			// and type 7 records are dropped. gridCells holds at most 30 rectangles and actors
			// holds at most 650.
			if(a.type == 4) {
				gridCells[gridRows2] = new int[5];
				gridCells[gridRows2][0] = a.x;
				gridCells[gridRows2][1] = a.y;
				gridCells[gridRows2][2] = a.x + GameCanvas.toPixels(a.data[5]);
				gridCells[gridRows2][3] = a.y + GameCanvas.toPixels(a.data[6]);
				++gridRows2;
			} else if(a.type != 7) {
				actors[actorCount++] = a;
			}
		}
		sortActors(0);
		new StringBuffer().append("actor count:").append(actorCount);
	}

	/**
	 * Expects actors sorted by ascending, distinct, positive ids, with idBase as left by
	 * sortActors. Index i can then hold an id no larger than idBase + i, and no smaller than i +
	 * 1. That bounds the search to between targetId - idBase and targetId. Returns null for ids of
	 * zero or below.
	 */
	public static Actor findActor(int targetId) {
		if(targetId <= 0) {
			return null;
		}
		int hi = Math.min(actorCount - 1, targetId);
		int lo = Math.max(0, targetId - idBase - 1);
		int mid = hi;
		while(lo <= hi) {
			int midId;
			if((midId = actors[mid].id) > targetId) {
				hi = mid;
			} else if(midId < targetId) {
				lo = mid;
			} else {
				return actors[mid];
			}
			int newMid = (lo + hi) / 2;
			if(mid == newMid) {
				break;
			}
			mid = newMid;
		}
		return null;
	}

	public static void removeActor(Actor a) {
		// Fills the hole with the last actor, then re-sorts from the slot before it so findActor
		// keeps working.
		for(int i = actorCount; --i > 0; ) {
			if(actors[i] == a) {
				actorCount--;
				actors[i] = actors[actorCount];
				actors[actorCount] = null;
				sortActors(i - 1);
				return;
			}
		}
	}

	private static void sortActors(int startIdx) {
		for(int i = startIdx; i < actorCount - 1; i++) {
			for(int j = i; j < actorCount; j++) {
				if(actors[i].id > actors[j].id) {
					Actor temp = actors[i];
					actors[i] = actors[j];
					actors[j] = temp;
				}
			}
		}
		// idBase is the id the first actor would have if ids had no gaps. For example, ids 3, 4, 5
		// give 5 - 3 + 1 = 3.
		idBase = actors[actorCount - 1].id - actorCount + 1;
	}
	private static void setStage(int s) {
		stage = s;
		if(s == 8 || s == 10) {
			bonusStage = true;
		} else {
			bonusStage = false;
		}
	}

	/**
	 * Runs one loading step per call and returns true only once cmd passes 75. The order that
	 * works is 9 (level bytes), 10 (actors and flagBits), 12 to 71 (sprite banks), 72, 73, 74
	 * (bind sprites and camera), then 75 (start). Commands 0 or below, and 7, do nothing beyond
	 * returning false.
	 */
	private static boolean handleCommand(int cmd) {
		Sprite sprite;
		if(cmd == 1) {
			if(GameCanvas.state == 9) {
				resetCounters(true);
			}
		} else if(cmd == 2) {
			GameCanvas.openScreen(languagePath, 1, 2 + stage);
		} else if(cmd < 3 || cmd >= 8) {
			if(cmd >= 8 && cmd < 9) {
				// levelNames holds two names per stage, and only the even one is used here.
				GameCanvas.loadResource(levelNames[stage << 1]);
				if(bonusStage) {
					loadLayerImage(4, 3, menuSprites[3], 3, false);
					loadLayerImage(2, 0, menuSprites[3], -1, true);
				} else {
					// Each stage has three layoutTable slots, for menuSprites 1, 2 and 3, and -1
					// marks an absent layer. The layer set chosen here depends on whether slot 3
					// exists.
					if(layoutTable[stage * 3 + 2] == -1) {
						loadLayerImage(4, 1, menuSprites[1], 1, false);
						loadLayerImage(2, 0, menuSprites[1], 1, true);
						loadLayerImage(7, 2, menuSprites[2], 1, false);
					} else {
						loadLayerImage(10, 3, menuSprites[3], 3, false);
						loadLayerImage(4, 1, menuSprites[1], -1, false);
						loadLayerImage(2, 0, menuSprites[1], -1, true);
						loadLayerImage(7, 2, menuSprites[2], -1, false);
					}
				}

				GameCanvas.resetLoad();
				currentZone = AnimatedActor.getZoneWidth(0);
				frameCounter2 = AnimatedActor.getZoneHeight(0);
				cursorX2 = AnimatedActor.getZoneX(0);
				cursorY2 = AnimatedActor.getZoneY(0);
			} else if(cmd == 9) {
				GameCanvas.loadResource(levelNames[stage << 1]);
				byte[] levelBytes = GameCanvas.loadBytes(0);
				byte[] layoutBytes = GameCanvas.loadBytes(1);
				GameCanvas.resetLoad();
				fileBuffer = levelBytes;
				loadCinematics(layoutBytes);
			} else if(cmd == 11) {
				GameCanvas.loadResource("/6");
			} else if(cmd < 72 && cmd > 11) {
				int spriteIdx = cmd - 12;
				// Bank i is loaded by command 12 + i only if bit i of flagBits is set. Those bits
				// come from buildActors and bindSprite, so command 10 must run before these
				// commands.
				if(spriteIdx < 52 && (flagBits & 1L << spriteIdx) != 0L && (spriteIdx != 21 || stage != 0)) {
					initSprite(spriteIdx);
				}
			} else if(cmd == 72) {
				GameCanvas.resetLoad();
				// Bit 14 means bank 14 is loaded, which these frames are taken from.
				if(!bonusStage && (flagBits & 0x4000L) != 0L) {
					for(int frame = 44; frame <= 46; frame++) {
						int tint = 0x3D8BC4;
						sprite = sprites[14];
						Image image = sprite.frameImages[0][frame];
						int imgW = image.getWidth();
						int imgH = image.getHeight();
						int[] rgbData = new int[imgW * imgH];
						image.getRGB(rgbData, 0, imgW, 0, 0, imgW, imgH);

						// the blue channel becomes the alpha over a fixed colour
						for(int row = 0; row < imgH; row++) {
							for(int col = 0; col < imgW; col++) {
								rgbData[row * imgW + col] = (rgbData[row * imgW + col] & 0xFF) << 24 | tint;
							}
						}
						sprite.frameImages[0][frame] = Image.createRGBImage(rgbData, imgW, imgH, true);
					}
				}
			} else if(cmd == 73) {
				if(bonusStage) {
					GameCanvas.loadResource("/7");
					background = createImage(0);
					images = new Image[79];
					GameCanvas.resetLoad();
					cachedRows = new int[87 * 79];
					pixelBuffer = new int[5000 * 3];
					if(background != null) {
						shiftRows(background, cachedRows, 0, 87, 0, 0, 87, 79);
						background = null;
						GameCanvas.flushLoad();
						int[] srcPixels = cachedRows;
						Image[] dstImages = images;
						int dstIdx = 0;
						bonusCount2 = 0;
						// one-pixel-high images of growing width, each a source row of 87 pixels
						// stretched to dstW / 2 pixels with linear filtering in 8.8 fixed point
						for(int dstW = 20; dstW <= 332; dstW += 4) {
							// There are 79 widths (20 to 332 in steps of 4), one per source row
							// and one per slot of images. The modulo keeps srcRow below 79, so the
							// while loop below never runs.
							int srcRow = ((dstW - 20) / 4) % 79;
							int[] dstRow = Sprite.sharedPixels;
							// 44544 is 174 * 256. Over dstW / 2 output columns this advances
							// exactly 87 source pixels, one full row. For example, at dstW = 20
							// the step is 2227 and 10 columns cover about 87 pixels.
							int step = 44544 / dstW;
							while(srcRow >= 79) {
								srcRow -= 79;
							}
							int srcPos = srcRow * 87 << 8;
							for(int col = 0; col < dstW >> 1; col++) {
								int color = srcPixels[srcPos >> 8];
								// Skips blending on the last pixel of a row so it never reads the
								// first pixel of the next row.
								if(((srcPos >> 8) + 1) % 87 != 0) {
									int next = srcPixels[(srcPos >> 8) + 1];
									// frac is always 0 to 255. Red, green and blue are mixed by it
									// and alpha is forced opaque.
									int frac = srcPos & 0xFF;
									int blended;
									if(frac <= 0) {
										blended = color;
									} else if(frac >= 256) {
										blended = next;
									} else {
										blended = 0xFF000000;
										for(int mask = 0xFF0000; mask > 0; mask >>= 8) {
											blended |= (next & mask) * frac + (color & mask) * (256 - frac) >> 8 & mask;
										}
									}
									color = blended;
								}
								dstRow[col] = color;
								srcPos += step;
							}
							dstImages[dstIdx++] = Image.createRGBImage(Sprite.sharedPixels, dstW >> 1, 1, false);
						}
					}

					framePixels = new int[8][][];
					backgroundTiles = new int[8][][];
					// Bits 43 and 18 guard sprites[43] and sprites[18], which exist only if their
					// bank was loaded.
					if((flagBits & 0x80000000000L) != 0L) {
						int frameCount = sprites[43].frameRows.length;
						framePixels[6] = new int[frameCount][];
						backgroundTiles[6] = new int[frameCount][];

						for(int frame = 0; frame < frameCount; frame++) {
							// renderToPixels leaves its pixels in Sprite.sharedPixels, and its
							// result holds width and height at [1] and [2]. The copy must happen
							// before the next render overwrites the shared buffer.
							backgroundTiles[6][frame] = renderToPixels(62, sprites[43], frame, 0);
							framePixels[6][frame] = new int[backgroundTiles[6][frame][1] * backgroundTiles[6][frame][2]];
							System.arraycopy(Sprite.sharedPixels, 0, framePixels[6][frame], 0, framePixels[6][frame].length);
						}

						sprites[43].refresh();
						sprites[43].setFrame(0, -1);
					}
					framePixels[5] = new int[1][];
					backgroundTiles[5] = new int[1][];

					backgroundTiles[5][0] = renderToPixels(24, sprites[17], 0, 6);
					framePixels[5][0] = new int[backgroundTiles[5][0][1] * backgroundTiles[5][0][2]];
					System.arraycopy(Sprite.sharedPixels, 0, framePixels[5][0], 0, framePixels[5][0].length);

					int frame2;
					if((flagBits & 0x40000L) != 0L) {
						frame2 = sprites[18].countFrames(9);
						framePixels[2] = new int[frame2][];
						backgroundTiles[2] = new int[frame2][];

						for(int frame = 0; frame < frame2; frame++) {
							backgroundTiles[2][frame] = renderToPixels(25, sprites[18], 9, frame);
							framePixels[2][frame] = new int[backgroundTiles[2][frame][1] * backgroundTiles[2][frame][2]];
							System.arraycopy(Sprite.sharedPixels, 0, framePixels[2][frame], 0, framePixels[2][frame].length);
						}

						sprites[18].refresh();
						sprites[18].setFrame(0, -1);
					}
					frame2 = sprites[8].countFrames(42);
					framePixels[3] = new int[frame2][];
					backgroundTiles[3] = new int[frame2][];

					for(int frame = 0; frame < frame2; frame++) {
						backgroundTiles[3][frame] = renderToPixels(94, sprites[8], 42, frame);
						framePixels[3][frame] = new int[backgroundTiles[3][frame][1] * backgroundTiles[3][frame][2]];
						System.arraycopy(Sprite.sharedPixels, 0, framePixels[3][frame], 0, framePixels[3][frame].length);
					}

					frame2 = sprites[8].countFrames(57);
					framePixels[7] = new int[frame2][];
					backgroundTiles[7] = new int[frame2][];

					for(int frame = 0; frame < frame2; frame++) {
						backgroundTiles[7][frame] = renderToPixels(94, sprites[8], 57, frame);
						framePixels[7][frame] = new int[backgroundTiles[7][frame][1] * backgroundTiles[7][frame][2]];
						System.arraycopy(Sprite.sharedPixels, 0, framePixels[7][frame], 0, framePixels[7][frame].length);
					}

					framePixels[4] = new int[6][];
					backgroundTiles[4] = new int[6][];

					for(int frame = 0; frame < 6; frame++) {
						backgroundTiles[4][frame] = renderToPixels(93, sprites[8], frame + 36, 0);
						framePixels[4][frame] = new int[backgroundTiles[4][frame][1] * backgroundTiles[4][frame][2]];
						System.arraycopy(Sprite.sharedPixels, 0, framePixels[4][frame], 0, framePixels[4][frame].length);
					}

					sprites[8].refresh();
					GameCanvas.flushLoad();
					BackgroundActor.viewWidth = 320;
					cachedRows = null;
					GameCanvas.flushLoad();
				}
			} else if(cmd == 10) {
				buildActors();
			} else if(cmd == 74) {
				for(int i = 0; i < actorCount; i++) {
					if(getPairValue(actors[i].type, 0) >= 0) {
						actors[i].sprite = sprites[getPairValue(actors[i].type, 0)];
					}
					bindSprite(actors[i].type, actors[i]);
					if(actors[i].data.length > 5 && actors[i].sprite != null) {
						actors[i].setState(actors[i].data[5], -1);
					}
					actors[i].reset();
				}

				minScrollX = 0;
				// Scroll limits assume 20-pixel tiles and a 240 by 432 view. For example, a zone
				// 40 tiles wide gives a limit of 800 - 240 = 560.
				cameraTargetX = AnimatedActor.getZoneWidth(0) * 20 - 240;
				minScrollY = 0;
				cameraTargetY = AnimatedActor.getZoneHeight(0) * 20 - 432;
				// A saved tile position is applied only when both parts are positive. It is then
				// cleared so it is used once.
				if(loadProgress > 0 && loadTotal > 0) {

					player.moveTo(GameCanvas.toPixels(loadProgress), GameCanvas.toPixels(loadTotal), 0);
					loadProgress = loadTotal = 0;
					if(pendingStep >= 0) {
						player.stepCount = pendingStep;
						player.applyStep(0);
					}
				}
			} else if(cmd == 75) {
				loadState();
				if(mode2 != 1) {
					// dirOffsets holds a pair per stage, Y first and then X.
					Player2.facingX = dirOffsets[(stage << 1) + 1];
					Player2.facingY = dirOffsets[stage << 1];
				}

				if(GameCanvas.state == 9) {
					resetCounters(false);
					saveState(0);
					fadeAlpha = burstCount;
				}

				updateCamera();
				updateEntities(true);
				updateOverlay();
				levelStarted = true;
				if(godMode) {
				}
			} else if(cmd > 75) {
				return true;
			}
		} else {
			int menuIdx = cmd - 3;
			if(menuIdx == 0) {
				GameCanvas.loadResource("/9");
			} else if(menuIdx == 1 && layoutTable[stage * 3] != -1) {
				menuSprites[1] = new Sprite();
				menuSprites[1].load(GameCanvas.loadBytes(layoutTable[stage * 3]), 0);
				menuSprites[1].setBounds(0, 0, -1, -1);
				releaseSprite(menuSprites[1]);
				menuSprites[1].refresh();
			} else if(menuIdx == 2 && layoutTable[stage * 3 + 1] != -1) {
				menuSprites[2] = new Sprite();
				menuSprites[2].load(GameCanvas.loadBytes(layoutTable[stage * 3 + 1]), 0);
				menuSprites[2].setBounds(0, 0, -1, -1);
				releaseSprite(menuSprites[2]);
				menuSprites[2].refresh();
			} else if(menuIdx == 3) {
				if(layoutTable[stage * 3 + 2] != -1) {
					menuSprites[3] = new Sprite();
					menuSprites[3].load(GameCanvas.loadBytes(layoutTable[stage * 3 + 2]), 0);
					menuSprites[3].setBounds(0, 0, -1, -1);
					releaseSprite(menuSprites[3]);
					menuSprites[3].refresh();
				}

				GameCanvas.resetLoad();
			}

			System.gc();
		}
		return false;
	}

	/**
	 * Counts cells row by row. An index past the end gives 0.
	 */
	private static int tileAt(int idx) {
		int count = 0;
		for(int row = 0; row < choiceTable.length; row++) {
			for(int col = 0; col < choiceTable[row].length; col++) {
				if(count == idx) {
					return choiceTable[row][col];
				}
				count++;
			}
		}
		return 0;
	}

	/**
	 * Returns the row of the first match, or 0 when val is absent, which cannot be told apart from
	 * row 0.
	 */
	private static int rowIndexOf(int val) {
		int count = 0;
		for(int row = 0; row < choiceTable.length; row++) {
			for(int col = 0; col < choiceTable[row].length; col++) {
				if(choiceTable[row][col] == val) {
					return count;
				}
			}
			count++;
		}
		return 0;
	}

	private static int columnIndexOf(int val) {
		int result = 0;
		for(int row = 0; row < choiceTable.length; row++) {
			for(int col = 0; col < choiceTable[row].length; col++) {
				if(choiceTable[row][col] == val) {
					return col;
				}
			}
		}
		return result;
	}

	private static int getHealthLevel() {
		// Row 0 is skipped, so attempts 0 reads row 1.
		return choiceTable[attempts + 1][0];
	}

	private static int rowOf(int val) {
		int result = 0;
		for(int row = 0; row < choiceTable.length; row++) {
			for(int col = 0; col < choiceTable[row].length; col++) {
				if(choiceTable[row][col] == val) {
					return row;
				}
			}
		}
		return result;
	}

	/**
	 * Every actor passed in must be an AnimatedActor, or the cast throws. Type 1 always gets bank
	 * 0. Otherwise a negative getPairValue means no sprite.
	 */
	private static void bindSprite(int type, Actor a) {
		((AnimatedActor) a).sprite = null;
		if(1 == type) {
			((AnimatedActor) a).sprite = sprites[0];
		}

		int spriteType = getPairValue(a.type, 0);
		if(((AnimatedActor) a).sprite == null && spriteType >= 0) {
			((AnimatedActor) a).sprite = sprites[spriteType];
			// Records the bank so its load command will run. Banks 12, 25 and 37 also request
			// companion banks 35 and 36.
			flagBits |= 1L << spriteType;
			if(spriteType == 25 || spriteType == 12) {
				flagBits |= 0x800000000L;
			}

			if(spriteType == 37) {
				flagBits |= 0x1000000000L;
			}
		}
	}

	/**
	 * The player (type 1) and type 3 are ordered by depth when they overlap at different depths.
	 * Everything else is ordered by y, with depth breaking ties.
	 */
	private static boolean isBehind(Actor a, Actor b) {
		if((a.type == 3 && b.type == 1) || (b.type == 3 && a.type == 1)) {
			if(a.depth != b.depth && a.overlaps(b.bounds)) {
				if(a.depth < b.depth) {
					return true;
				}
			} else {
				if(a.y < b.y) {
					return true;
				}
				if(a.y == b.y && a.depth < b.depth) {
					return true;
				}
			}
		} else {
			if(a.y < b.y) {
				return true;
			}
			if(a.y == b.y && a.depth < b.depth) {
				return true;
			}
		}
		return false;
	}
}
