package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {
	volatile int runState;
	public static final short[] SOUND_TABLE_A;
	private static int selectedIndex = -1;
	private static int activeCount;
	public static int cameraY2;
	public static short[] layoutIndices;
	public static int[] bulletX;
	public static int[] checkpointTimes2;
	public static int currentScore;
	public static int cameraY3 = 20480;
	static int cameraShift;
	static int auCamera;
	static int viewSize;
	protected int cameraX;
	protected int cameraY;
	protected int[][] grid;
	protected short[] carRank;
	protected boolean paused;
	protected char[] label;
	protected boolean enabled;
	protected int[] bandColors;
	private int counter;
	private int[] segmentLengths;
	private short[] segmentData;
	private int[] triggerOffsets;
	private Entity font2;
	private int tickCount;
	private int phase;
	private int[] checkpointCount;
	private int elapsedTime;
	private int baseY;
	private Vector effects;
	private Vector pending;
	private boolean boosting;
	private int hudTimer;
	private byte[] ringBuffer;
	private int accum;
	private int centerLine;
	private boolean turning;
	private int defaultCamera;
	private short[] depths;
	private int spriteDistance;
	private byte[] carLapFlags;
	private int spriteOffset;
	private short[] carPositions;
	private int capacity;
	private byte[] carGrid;
	private byte[] bonusData;
	private int spriteDistanceStart;
	private int[] eventMarkers;
	private int[] eventOffsets;
	private int spriteScale;
	private byte[] eventTypes;
	private int drift;
	private int[] eventTimes;
	private int offsetX;
	private short[] firstEvent;
	private int currentTurn;
	private Entity[] riderSprites;
	private short[] ammo;
	private int roadLength;
	private String[] labels;
	private byte[] aiSegments;
	private int eventCount;
	private int checkTimer;
	private short[] gearRatios;
	private short[] gearEnds;
	private short[] gearStarts;
	private short[] gearLimits;
	private int hIndex;
	private byte[] carTypes;
	private int cursor;
	public boolean ready;
	public int baseWidth;
	public Entity focusEntity;
	public int screenWidth;
	public int[] distances;
	public Entity[] riderModels;
	public Entity currentScreen;
	public int activeIndex2;
	public int selection;
	int carCount;
	int[][] laneSegments;
	int[] bestScores;
	int sway;
	int ringIndex;
	int segmentProgress;
	int nextZone;
	int[] riderOrder;
	int riderIndex;
	int gameMode;

	/**
	 * The game pauses whenever the canvas is hidden and resumes when it is shown again.
	 */
	public final void hideNotify() {
		pauseGame();
	}

	public final void showNotify() {
		resumeGame();
	}

	// Fires the triggers passed by the given car since its last lane position.
	private void placeEvents(int ignoredValue, int carIdx) {
		// -1 selects car 0, the player.
		if (carIdx == -1) {
			carIdx = 0;
		}
		int carCnt = carTypes.length;
		int ringLength = ringBuffer.length;
		int scaled1 = getRow(carIdx)[1] % capacity;
		int scaled2 = laneSegments[carIdx][1] % capacity;
		// scaled1 is moved a full lap ahead when it has wrapped past scaled2, so the range from
		// scaled2 to scaled1 is never negative.
		if (scaled1 < scaled2) {
			scaled1 += capacity;
		}
		int segIndex = 0;
		int offset = 0;
		int relSegmentSize = getRow(carIdx)[1] - laneSegments[carIdx][1];
		// This finds the segment containing scaled2, and offset ends as that segment's start. If
		// no segment is found, segIndex stays 0.
		for (int ai = 0; ai < ringLength; ai++) {
			byte seg = ringBuffer[ai];
			offset += segmentLengths[seg];
			if (offset > scaled2) {
				byte previous = ringBuffer[ai];
				offset -= segmentLengths[previous];
				segIndex = ai;
				break;
			}
		}
		int length = scaled2 - offset;
		byte segment = ringBuffer[segIndex];
		int segmentSize2 = segmentLengths[segment];
		// A non-player car ranked 0 that crosses the end of the last ring segment fires event 6.
		if (carIdx != 0 && carRank[carIdx] == 0 && segIndex == ringLength - 1 && scaled2 + relSegmentSize >= segmentSize2) {
			updateTimestamps(6, 0, carIdx);
		}
		for (; length >= segmentSize2; segmentSize2 = segmentLengths[segment]) {
			segIndex = (segIndex + 1) % ringLength;
			length -= segmentSize2;
			segment = ringBuffer[segIndex];
		}
		int l = scaled1 - offset;
		while (segIndex < ringLength && l > 0) {
			int o2 = Math.min(segmentSize2, l);
			for (int q = 0; q < carCnt; q++) {
				if (aiSegments[q] == segment) {
					int triggerAt = triggerOffsets[q];
					// A trigger fires only when its offset lies between the entry point and the
					// covered length within this segment.
					if (triggerAt >= length && triggerAt <= o2) {
						updateTimestamps(carTypes[q], q + 1, carIdx);
					}
				}
			}
			l -= segmentSize2;
			length = 0;
			if (++segIndex == ringLength) {
				break;
			}
			segment = ringBuffer[segIndex];
			segmentSize2 = segmentLengths[segment];
		}
	}

	// Advances the road and projects its rows and events; values are fixed point with 12 fractional bits.
	protected void update(int millis) {
		placeEvents(cameraY, -1);
		// In mode 1, the nearest neighbour's triggers are also fired unless it is the player's
		// ranked car.
		if (gameMode == 1) {
			int carIdx = findNeighborSlot(0, false, false);
			if (carIdx != -1 && carIdx != carRank[0]) {
				placeEvents(0, carIdx);
			}
		}
		this.segmentProgress += cameraY;
		// Whole segments are carried out of segmentProgress into ringIndex, which wraps at the
		// ring length.
		for (int segSize = getSlotIndex(); this.segmentProgress >= segSize; segSize = getSlotIndex()) {
			int step = 0;
			this.segmentProgress -= segSize;
			for (; step < 1; step++) {
				this.ringIndex++;
				if (this.ringIndex == ringBuffer.length) {
					this.ringIndex = 0;
				}
			}
		}
		cameraY2 += cameraY;
		cameraShift = getFirstRow()[0];
		// A value within ±1024 (±0.25) snaps to zero. Otherwise multiplying by -4096 (-1.0) only
		// flips its sign.
		if (-1024 < elapsedTime && elapsedTime < 1024) {
			elapsedTime = 0;
		} else {
			elapsedTime = Entity.mul(elapsedTime, -4096);
		}
		// Each update multiplies sway by -2867 (about -0.7), so it alternates sign and shrinks
		// until it falls within ±0.25.
		if (-1024 < sway && sway < 1024) {
			sway = 0;
		} else {
			sway = Entity.mul(sway, -2867);
		}
		if (boosting) {
			// 3686 is about 0.9. baseY shrinks by that factor while baseY >> 12 is nonzero, then
			// snaps to 0.
			if (baseY >> 12 != 0) {
				baseY = Entity.mul(baseY, 3686);
			} else {
				baseY = 0;
			}
		}
		if (turning) {
			// While turning, hudTimer grows by 5120 (1.25) only while it lies between 0 and
			// centerLine on the same side.
			if (hudTimer <= centerLine && hudTimer > 0 || hudTimer >= centerLine && hudTimer < 0) {
				hudTimer = Entity.mul(hudTimer, 5120);
			}
		} else if (hudTimer >> 12 != 0) {
			hudTimer = Entity.mul(hudTimer, 3686);
		} else {
			hudTimer = 0;
		}
		if (accum >> 12 != 0) {
			accum = Entity.mul(accum, 3686);
		} else {
			accum = 0;
		}
		int ringIdx = this.ringIndex + 1;
		if (ringIdx < ringBuffer.length) {
			nextZone = zoneCategory(ringBuffer[ringIdx]);
		}
		eventCount = 0;
		checkTimer = 0;
		// The axes start as unit vectors (4096 = 1.0), and the road starts at depth 16384 (4.0).
		int[] rotX = Entity.vector(4096, 0, 0);
		int[] rotY = Entity.vector(0, 4096, 0);
		int[] rotZ = Entity.vector(0, 0, 4096);
		int[] pos = Entity.allocVector();
		pos[0] = 0;
		pos[1] = 0;
		pos[2] = 16384;
		int iSeg = this.ringIndex;
		int remainingZ = viewSize;
		int camY = this.segmentProgress;
		byte eventSegment = ringBuffer[iSeg];
		byte segment = eventSegment;
		int leftProjectionZ = 16384;
		byte firstSegment = ringBuffer[iSeg];
		int segLength = segmentLengths[firstSegment] - this.segmentProgress;
		int segmentsDone = 0;
		int eventBase = -this.segmentProgress;
		int clamped = 0;
		int endOfARoad = 0;
		int eventSegIndex = this.ringIndex;
		int eventIndex = firstEvent[eventSegment];
		int startMarked = 0;
		int prevDistance = 0;
		int offset = 0;
		while (true) {
			int distance = prevDistance;
			// This stops at the end of the road, at depth 221184 (54.0), after five segments, or
			// when no screen rows remain.
			if (endOfARoad != 0 || leftProjectionZ >= 221184 || segmentsDone >= 5 || remainingZ <= 0) {
				break;
			}
			int curvature = Math.abs(this.checkpointCount[segment]);
			int z1 = Entity.mul(25735, curvature);
			int z2 = Entity.mul(curvature, curvature);
			int[] mat = Entity.vector(0, 0, 0);
			int angle = scaleSlot(segment, segLength, z1, false);
			int[] forward = Entity.vector(0, 0, 0);
			Entity.scale(rotZ, angle, forward);
			int[] mat2 = forward;
			int side = computeSlotDelta(segment, angle, z2);
			int[] dReg = Entity.vector(0, 0, 0);
			Entity.scale(rotX, side, dReg);
			int[] up = Entity.vector(0, 0, 0);
			Entity.scale(rotY, 0, up);
			int[] x2 = up;
			Entity.add(mat2, dReg, mat);
			Entity.add(mat, x2, mat);
			Entity.add(pos, mat, mat);
			Entity.freeVector(mat2);
			Entity.freeVector(dReg);
			Entity.freeVector(x2);
			// A row is never placed nearer than the segment's start point.
			int leftZ3 = rowDepth(remainingZ);
			if (leftZ3 < pos[2]) {
				leftZ3 = pos[2];
			}
			int rowProgress;
			if (leftZ3 >= 0) {
				rowProgress = camY;
			} else {
				endOfARoad = 1;
				rowProgress = camY;
			}
			while (true) {
				int prevDepth = leftProjectionZ;
				prevDistance = distance;
				leftProjectionZ = leftZ3;
				int lastProgress = rowProgress;
				// The inner loop emits rows while their depth lies within this segment, from the
				// start point's z up to but excluding the end point's z.
				if (endOfARoad != 0 || leftProjectionZ >= 221184 || leftProjectionZ < pos[2] || leftProjectionZ >= mat[2] || remainingZ <= 0) {
					break;
				}
				int leftX2 = viewSize - remainingZ;
				int e0 = leftProjectionZ - pos[2];
				int b = 0;
				int e = mat[2] - pos[2];
				if (e != 0) {
					// This is the row's distance into the segment: the depth fraction e0/e times
					// segLength.
					b = Entity.mul(Entity.div(e0, e), segLength);
				}
				rowProgress = camY + b;
				distance = prevDistance + (rowProgress - lastProgress);
				depths[leftX2] = (short) (offset + rowProgress >> 12);
				carLapFlags[leftX2] = segment;
				short[] positions = this.carPositions;
				int localHeightOffset;
				if (this.checkpointCount[segment] != 0) {
					int angle2 = scaleSlot(segment, b, z1, true);
					int anglePlusOffset = computeSlotDelta(segment, angle2, z2);
					// -1412584499 means the slot has no valid offset; such rows are marked with -21555
					if (anglePlusOffset != -1412584499) {
						int[] vec = Entity.allocVector();
						Entity.scale(rotZ, angle2, vec);
						int[] mat4 = vec;
						int[] mat5 = Entity.allocVector();
						Entity.scale(rotX, anglePlusOffset, mat5);
						Entity.add(mat4, mat5, mat4);
						int[] spare = mat5;
						Entity.add(mat4, pos, mat4);
						localHeightOffset = projectX(mat4[0], mat4[2]);
						Entity.freeVector(mat4);
						Entity.freeVector(spare);
					} else {
						localHeightOffset = -21555;
					}
				} else {
					int[] vec = Entity.allocVector();
					Entity.scale(rotZ, b, vec);
					int[] mat4 = vec;
					Entity.add(mat4, pos, mat4);
					localHeightOffset = projectX(mat4[0], leftProjectionZ);
					Entity.freeVector(mat4);
				}
				positions[leftX2] = (short) localHeightOffset;
				carGrid[leftX2] = (byte) ((rowProgress % 40960 + 40960) % 40960 / 40960);
				bonusData[leftX2] = (byte) clampedRemaining(leftProjectionZ);
				int nextEventX2 = -1;
				if (eventIndex != -1) {
					nextEventX2 = eventBase + eventOffsets[eventIndex];
				}
				// This consumes every event up to this row's distance. Only events beyond the
				// previous row and on a row with a valid offset are added; the rest are skipped
				// for this frame.
				while (nextEventX2 <= distance) {
					if (nextEventX2 > prevDistance && this.carPositions[leftX2] != -21555) {
						int leftProjectionZ2;
						if (distance != prevDistance) {
							// This interpolates the depth at the event's distance between the
							// previous and current row. The long cast keeps the product from
							// overflowing before the division.
							leftProjectionZ2 = prevDepth + (int) ((long) (leftProjectionZ - prevDepth) * (nextEventX2 - prevDistance) / (distance - prevDistance));
						} else {
							leftProjectionZ2 = prevDepth;
						}
						byte c2 = eventTypes[eventIndex];
						int val = eventTimes[eventIndex];
						if (c2 >= 0) {
							int eventX;
							if (this.checkpointCount[segment] != 0) {
								int hci;
								if (eventSegment == ringBuffer[this.ringIndex]) {
									hci = eventOffsets[eventIndex] - this.segmentProgress;
								} else {
									hci = eventOffsets[eventIndex];
								}
								if (segment <= eventSegment) {
									if (segment < eventSegment) {
										hci = segmentLengths[segment];
									}
								} else {
									hci = 0;
								}
								int localDensity = this.checkpointCount[segment];
								int dIdx = Entity.div(hci, Math.abs(localDensity));
								int angle2 = scaleSlot(segment, b, z1, true);
								int adjustedHolder = localDensity - ((localDensity - val) * Entity.blend(dIdx) >> 12);
								int[] vec = Entity.allocVector();
								Entity.scale(rotZ, angle2, vec);
								int[] mat4 = vec;
								int[] mat5 = Entity.allocVector();
								Entity.scale(rotX, adjustedHolder, mat5);
								Entity.add(mat4, mat5, mat4);
								int[] spare = mat5;
								Entity.add(mat4, pos, mat4);
								eventX = projectX(mat4[0], leftProjectionZ2);
								Entity.freeVector(mat4);
								Entity.freeVector(spare);
							} else {
								eventX = this.carPositions[leftX2] - (viewSize >> 1) + projectX(cameraShift + val, leftProjectionZ2);
							}
							int gVal = mapXFromEnd(16384 - auCamera, leftProjectionZ2);
							eventMarkers[0] = -21555;
							boolean tFix;
							if (c2 != 88 && c2 != 89) {
								tFix = false;
							} else {
								tFix = true;
							}
							addEvent(eventX, gVal, leftProjectionZ2, 0, c2, val, tFix);
						}
					}
					eventIndex++;
					// ammo holds the last event index of a segment. Past it, the walk moves to the
					// next ring segment, and eventBase grows by that segment's length so offsets
					// stay relative to the camera.
					if (eventIndex > ammo[eventSegment]) {
						eventSegIndex++;
						eventBase += segmentLengths[eventSegment];
						if (eventSegIndex == ringBuffer.length) {
							eventSegIndex = 0;
						}
						eventSegment = ringBuffer[eventSegIndex];
						eventIndex = firstEvent[eventSegment];
					}
					if (eventIndex != -1) {
						nextEventX2 = eventBase + eventOffsets[eventIndex];
						continue;
					}
					nextEventX2 = -1;
				}
				if (startMarked == 0 && this.carPositions[leftX2] != -21555) {
					// The start marker sits 16384 before cameraY3. Once it has been added,
					// startMarked stops further checks this frame.
					int z = cameraY3 - 16384;
					startMarked = 0;
					if (z >= prevDistance && z < distance) {
						startMarked = 1;
						addEvent(viewSize >> 1, mapXFromEnd(cameraX, cameraY3), z, z, 1, 0, false);
					}
				}
				if (this.carPositions[leftX2] != -21555) {
					short conv = this.carPositions[leftX2];
					for (int o = 1; o < carCount; o++) {
						// Opponent cars are placed when their distance, minus the 16384 start
						// depth, falls inside this row's distance span.
						int z = getRow(o)[1] - cameraY2 - 16384;
						if (z >= prevDistance && z < distance) {
							int carX = conv - (viewSize >> 1) + projectX(getRow(o)[0] + cameraShift, leftProjectionZ);
							int rz;
							int b4;
							if (auCamera > 16384) {
								rz = getRow(o)[1] - cameraY2;
								b4 = mapXFromEnd(0, rz);
							} else {
								b4 = remainingZ;
								rz = leftProjectionZ;
							}
							addEvent(carX, b4, rz, 0, 3 + o, 0, false);
						}
					}
				}
				int nextRemaining;
				// Rows beyond the gearRatios table advance by 2.
				if (leftX2 < gearRatios.length) {
					nextRemaining = remainingZ - gearRatios[leftX2];
				} else {
					nextRemaining = remainingZ - 2;
				}
				leftZ3 = rowDepth(nextRemaining);
				if (leftZ3 < 0) {
					endOfARoad = 1;
				}
				// The first time a row would reach the far limit, its depth is pinned to 221183
				// once and the loop goes round again without consuming the row. The same row is
				// then reprojected just inside the limit, so the road ends at the far plane
				// instead of short of it.
				if (leftZ3 >= 221184 && clamped == 0) {
					leftZ3 = 221183;
					clamped = 1;
					continue;
				}
				remainingZ = nextRemaining;
			}
			// a curved segment turns the axes for the segments after it
			if (this.checkpointCount[segment] != 0) {
				int cpDen = this.checkpointCount[segment];
				int scaledVal = Entity.mulDiv(segLength, 25735, Entity.mul(Math.abs(cpDen), 25735));
				if (cpDen < 0) {
					scaledVal = -scaledVal;
				}
				// currentTurn keeps the turn of the segment the camera is in.
				if (segment == getSlotIndex_fix()) {
					currentTurn = scaledVal;
				}
				int[] saved = Entity.allocVector();
				saved[0] = rotZ[0];
				saved[1] = rotZ[1];
				saved[2] = rotZ[2];
				Entity.rotate(saved, scaledVal, rotZ);
				Entity.copy(rotX, saved);
				Entity.rotate(saved, scaledVal, rotX);
				Entity.freeVector(saved);
			}
			Entity.copy(mat, pos);
			offset += segmentLengths[segment];
			iSeg++;
			if (iSeg == ringBuffer.length) {
				iSeg = 0;
			}
			segment = ringBuffer[iSeg];
			segmentsDone++;
			segLength = segmentLengths[segment];
			camY = 0;
			Entity.freeVector(mat);
		}
		roadLength = viewSize - remainingZ;
		Entity.freeVector(pos);
		Entity.freeVector(rotX);
		Entity.freeVector(rotY);
		Entity.freeVector(rotZ);
		// rows without a gear ratio are interpolated between their neighbours
		int rowCount = Math.min(roadLength, gearRatios.length);
		for (int ai = 0; ai < rowCount; ai += 2) {
			if (gearRatios[ai] == 0) {
				short so = gearStarts[ai];
				short eo = gearEnds[ai];
				if (eo != roadLength) {
					depths[ai] = (short) (((depths[eo] - depths[so]) * gearLimits[ai] >> 12) + depths[so]);
					carLapFlags[ai] = (byte) (((carLapFlags[eo] - carLapFlags[so]) * gearLimits[ai] >> 12) + carLapFlags[so]);
					this.carPositions[ai] = (short) (((this.carPositions[eo] - this.carPositions[so]) * gearLimits[ai] >> 12) + this.carPositions[so]);
					carGrid[ai] = (byte) (((carGrid[eo] - carGrid[so]) * gearLimits[ai] >> 12) + carGrid[so]);
					bonusData[ai] = (byte) (((bonusData[eo] - bonusData[so]) * gearLimits[ai] >> 12) + bonusData[so]);
				} else {
					depths[ai] = depths[so];
					carLapFlags[ai] = carLapFlags[so];
					this.carPositions[ai] = this.carPositions[so];
					carGrid[ai] = carGrid[so];
					int o8 = depths[so] - (this.segmentProgress >> 12);
					bonusData[ai] = (byte) clampedRemaining(Entity.interpolateDepth(o8, 54, so, ai, eo));
				}
			}
		}
		int zero = Entity.mul(0, 0);
		int fin = 54 * Entity.mul(Entity.mul(Entity.mul(832, zero) + 1300, zero) + 4096, 0);
		defaultCamera = getPixelX() + mapXFromEnd(fin, 221184);
		if (this.checkpointCount[getSlotIndex_fix()] != 0) {
			int hrA = steerAmount(cameraY) * -20;
			if (hrA != 0) {
				hIndex += hrA / 2;
				drift += hrA;
			}
		}
	}

	public void initLanes(int cScore, int[] nLanes) {
		// Rider order is rebuilt when cScore is -1, when lanes are given, or when none are given
		// and activeIndex2 is -1. Otherwise only checkpoint times are reset.
		if (cScore == -1 || nLanes == null && activeIndex2 == -1 || nLanes != null) {
			int li = 0;
			riderOrder = new int[18];
			for (; li < 18; li++) {
				riderOrder[li] = -1;
			}
			if (nLanes == null) {
				int ri1 = 0;
				// Each layout has three table entries, which fix the first three positions. The
				// three values must differ, or 16 riders compete for 15 free slots and the loop
				// below never ends.
				int haveTab = layoutIndices[cScore] * 3;
				riderOrder[0] = SOUND_TABLE_A[haveTab];
				riderOrder[1] = SOUND_TABLE_A[haveTab + 1];
				riderOrder[2] = SOUND_TABLE_A[haveTab + 2];
				int[] vR = new int[18];
				for (; ri1 < 18; ri1++) {
					vR[ri1] = ri1;
				}
				vR[riderOrder[0]] = -1;
				vR[riderOrder[1]] = -1;
				vR[riderOrder[2]] = -1;
				// the remaining riders are placed on random free positions
				for (int rider = 0; rider < 18; rider++) {
					if (vR[rider] != -1) {
						int lx;
						// The loop redraws until it hits an empty position, so it ends only while
						// a free slot remains in the drawn range.
						do {
							lx = Entity.randomRange(2, 18);
						} while (riderOrder[lx] != -1);
						riderOrder[lx] = rider;
						vR[rider] = -1;
					}
				}
			} else {
				for (int ri = 0; ri < 18; ri++) {
					riderOrder[ri] = nLanes[ri];
				}
			}
			currentScore = 0;
		}
		checkpointTimes2 = new int[18];
		if (cScore >= 0) {
			int li = 1;
			checkpointTimes2[0] = bestScores[cScore] * 100 / 100;
			for (; li < 18; li++) {
				// Each later position's time is 2000 more than the one before it.
				checkpointTimes2[li] = checkpointTimes2[li - 1] + 2000;
			}
		}
	}

	/**
	 * Flag 6 creates the sprite arrays, flags 7 to 17 load the rider sprite
	 * for one rider index, and flag 18 builds the rider models from the
	 * loaded sprites.
	 */
	protected void loadRiderSprites(int flag) {
		int playerIdx = getEntryField(riderIndex, 1);
		if (flag != 6) {
			if (flag >= 7 && flag <= 17) {
				int preselectMap = 0;
				for (int i = 0; i < carCount; i++) {
					int idx;
					if (i != 0) {
						idx = bulletX[i];
					} else {
						idx = riderIndex;
					}
					// This is a bit mask of the rider types in the race. Only types present are
					// loaded, and the mask needs type values below 32.
					preselectMap |= 1 << getEntryField(idx, 1);
				}
				int idx = flag - 7;
				if (idx < 11) {
					String label = "";
					if ((preselectMap & 1 << idx) != 0) {
						if (idx < 10) {
							if (idx < 9) {
								if (idx < 8) {
									if (idx < 7) {
										if (idx < 6) {
											if (idx < 5) {
												if (idx < 4) {
													if (idx < 3) {
														if (idx < 2) {
															if (idx < 1) {
																if (idx >= 0) {
																	label = "/rider.png";
																}
															} else {
																label = "/rider2.png";
															}
														} else {
															label = "/rider4.png";
														}
													} else {
														label = "/rider.png";
													}
												} else {
													label = "/rider.png";
												}
											} else {
												label = "/rider4.png";
											}
										} else {
											label = "/rider2.png";
										}
									} else {
										label = "/rider2.png";
									}
								} else {
									label = "/rider4.png";
								}
							} else {
								label = "/rider2.png";
							}
						} else {
							label = "/rider2.png";
						}
						String label2;
						int i;
						// The player uses sprite slot 0. Every other rider shares slot 1, loaded
						// from "/rider3.png".
						if (idx == playerIdx) {
							label2 = label;
							i = 0;
						} else {
							label2 = "/rider3.png";
							i = 1;
						}
						int mode = Options.mode;
						if (riderSprites[i] == null) {
							String[] names = this.labels;
							if (i != 0) {
								label = label2;
							}
							names[i] = label;
							// A sprite already loaded under the same label is reused instead of
							// loaded again.
							for (int k = 0; k < i; k++) {
								if (this.labels[k] != null && this.labels[k].compareTo(this.labels[i]) == 0) {
									riderSprites[i] = riderSprites[k];
									break;
								}
							}
							if (riderSprites[i] == null) {
								riderSprites[i] = new Entity("/rider.uspac", this.labels[i], 8192, 4096, 4096, 4);
							}
							// Each call loads at most one sprite, so the flags 7 to 17 spread
							// loading over several calls.
							return;
						}
					}
				}
			} else if (flag == 18) {
				int k;
				if (playerIdx == 0) {
					k = 1;
				} else {
					k = 0;
				}
				// The remaining sprite slots share data from the first non-player slot, but not
				// the player's own slot.
				for (int j = k + 1; j < riderSprites.length; j++) {
					if (riderSprites[j] != null && riderSprites[k] != null && j != playerIdx) {
						riderSprites[j].shareFrom(riderSprites[k]);
					}
				}
				for (int i = 0; i < carCount; i++) {
					int j;
					if (i == 0) {
						j = 0;
					} else {
						j = 1;
					}
					riderModels[i] = new Entity(null, riderSprites[j], 0, true);
				}
				// The sprite and label arrays are dropped once the models hold them, so flags 7 to
				// 18 need flag 6 again afterwards.
				riderSprites = null;
				spriteScale = 40960;
				spriteOffset = -61440;
				spriteDistance = 245760;
				spriteDistanceStart = spriteDistance;
				this.labels = null;
				return;
			}
			return;
		}
		riderModels = new Entity[carCount];
		riderSprites = new Entity[2];
		this.labels = new String[2];
	}

	public final void buildMenuSprite(int tabValue, int mloffset,
			char[] mlist, int gaValue, int heightFlag, char[] charHolder1,
			char[] charHolder2, Entity source) {
		font2 = new Entity(false);
		font2.getPosition()[0] = tabValue;
		font2.getPosition()[1] = mloffset;
		char[][] arr1;
		if (mlist != null) {
			// A tenth of the screen width is reserved; for example, 240 leaves 216 for the text.
			int p6 = screenWidth / 10;
			arr1 = expandTemplate(source, mlist, screenWidth - p6, null);
		} else {
			arr1 = null;
		}
		font2.slots[6] = arr1;
		// -3 means no left entry, which is passed on as -2 with no characters.
		if (gaValue == -3) {
			font2.setLeft((char[]) null, -2);
		} else {
			font2.setLeft(charHolder1, gaValue);
		}
		if (heightFlag == -3) {
			font2.setRight(null, -2);
		} else {
			font2.setRight(charHolder2, heightFlag);
		}
		font2.setLeftIndex(-1);
		font2.setRightIndex(-1);
		font2.layout();
		font2.slots[7] = null;
	}

	public final Entity takeResult() {
		if (effects != null) {
			Entity menu = this.font2;
			// effects holds pairs of a page and an int[] {id, link}. Its size must be even, or
			// elementAt(i + 1) fails on the last page.
			int originalEffectsSize = effects.size() / 2;
			char[][][] pages = new char[originalEffectsSize][0][0];
			menu.slots[1] = pages;
			int[] uniqueIds = new int[originalEffectsSize];
			menu.slots[2] = uniqueIds;
			int[] uniqueIdHelper = new int[originalEffectsSize];
			for (int i = 0; i < originalEffectsSize; i++) {
				uniqueIdHelper[i] = -1;
			}
			menu.slots[3] = uniqueIdHelper;
			for (int i = 0; i < effects.size(); i += 2) {
				int[] arr = (int[]) effects.elementAt(i + 1);
				Entity pageTarget = this.font2;
				char[][] page = (char[][]) effects.elementAt(i);
				int id = arr[0];
				char[][][] allPages = (char[][][]) pageTarget.slots[1];
				int index = i / 2;
				allPages[index] = page;
				((int[]) pageTarget.slots[2])[index] = id;
				Entity linkTarget = this.font2;
				int link = arr[1];
				((int[]) linkTarget.slots[3])[i / 2] = link;
			}
			effects = null;
		}
		currentScreen = this.font2;
		// font2 is cleared, so the built menu is handed out once. A later call returns null, or
		// fails if effects was refilled without calling buildMenuSprite.
		this.font2 = null;
		return currentScreen;
	}
}
