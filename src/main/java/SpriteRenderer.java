/*
 * Draws, measures and searches a sprite built from GameEngine tables. The current animation frame
 * picks a layer set, each layer places a part, and each part lists tiles at packed offsets.
 * processLayers walks every tile and applies the sprite's mirror and axis-swap bits and its
 * offset. It then draws the tile, grows the bounds box, hit-tests it or checks it for the marker
 * tag. Tile ids below 1081 are image cells; higher ids are solid-colour rectangles taken from
 * pointColors.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteRenderer {
  public int groupId;
  public int subId;
  public int transform;
  public int animationId;
  public int offsetX;
  public int offsetY;
  /**
   * When set, hit tests and marker searches consider only tiles whose colour is -1.
   */
  public boolean invisibleTilesOnly;
  /**
   * Created by GameEngine.createState; state[0][8] is the frame index read from sequenceFrames.
   */
  public int[][] state;
  public static Graphics graphics;
  public static int[] hitArea;
  public static int[] bounds;
  public static short[][] scratch;
  public static short[][] tempBuffer;

  /**
   * These buffers are static and shared by all renderers, and each new renderer replaces them.
   * Animation -1 means nothing is drawn or tested.
   */
  public SpriteRenderer() {
    scratch = new short[1][3];
    tempBuffer = new short[2][3];
    hitArea = new int[4];
    bounds = new int[4];
    this.animationId = -1;
    this.state = GameEngine.createState();
  }

  public final SpriteRenderer setAnimation(int animation, int transform, boolean loop) {
    this.animationId = animation;
    this.transform = transform;
    // Animation -1 clears the sprite without starting an animation.
    if (animation != -1) {
      GameEngine.setupState(this.state, GameEngine.sequenceDurations[this.groupId][this.animationId], 1, 1, loop);
    }

    return this;
  }

  public final boolean isLooping() {
    return this.state[0][1] == 1;
  }

  public final void draw(Graphics g) {
    graphics = g;
    this.processLayers(0);
    graphics = null;
  }

  /**
   * bounds holds min x, min y, max x and max y. If no tile is visited, min stays above max.
   */
  public final void computeBounds() {
    bounds[0] = Integer.MAX_VALUE;
    bounds[1] = Integer.MAX_VALUE;
    bounds[2] = Integer.MIN_VALUE;
    bounds[3] = Integer.MIN_VALUE;
    this.processLayers(2);
  }

  /**
   * Each match overwrites the marker fields, so the last matching tile in the walk wins.
   */
  public final boolean findMarker() {
    GameEngine.markerFound = false;
    this.processLayers(3);
    return GameEngine.markerFound;
  }

  /**
   * Example: tile 1085 reads pointColors[4]. Ids below 1081 are never empty.
   */
  private static boolean isEmptyTile(int tile) {
    return tile >= 1081 && GameEngine.pointColors[tile - 1081] == -1;
  }

  public final void advanceTime(int value) {
    if (this.animationId != -1) {
      GameEngine.moveBy(this.state, value);
    }

  }

  public final SpriteRenderer setGroup(int groupId, int subId) {
    this.groupId = groupId;
    this.subId = subId;
    return this;
  }

  public final SpriteRenderer setOffset(int offsetX, int offsetY) {
    this.offsetX = offsetX;
    this.offsetY = offsetY;
    return this;
  }

  public final SpriteRenderer seekStep(int index) {
    GameEngine.advance(this.state, index);
    return this;
  }

  public final boolean isFinished() {
    return GameEngine.isAtEnd(this.state);
  }

  // mode 0 draws, 1 tests against hitArea, 3 looks for the tile tagged GameEngine.markerTag, others grow bounds
  private void processLayers(int mode) {
    if (this.animationId >= 0) {
      short layerSet = GameEngine.sequenceFrames[this.groupId][this.animationId][this.state[0][8]];

      for(int layer = GameEngine.framePartCounts[this.groupId][layerSet] - 1; layer >= 0; --layer) {
        short part = GameEngine.framePartIds[this.groupId][layerSet][layer];
        // Offsets pack x in the high 16 bits and y in the low 16, each read as signed. For
        // example, 0x0003FFFE gives x 3 and y -2.
        short layerX = (short)(GameEngine.framePartOffsets[this.groupId][layerSet][layer] >> 16);
        short layerY = (short)(GameEngine.framePartOffsets[this.groupId][layerSet][layer] & 0xffff);

        for(int tileIndex = GameEngine.partTileCounts[this.groupId][part] - 1; tileIndex >= 0; --tileIndex) {
          short tile = GameEngine.partTileIds[this.groupId][part][tileIndex];
          byte remap;
          short[][] entries;
          // -1 means this group and subId have no remap table. Tiles not found in remapSources keep
          // their own id.
          if ((remap = GameEngine.layerRemaps[this.groupId][this.subId]) == -1) {
            setTriple(scratch[0], tile, (short)0, (short)0);
            entries = scratch;
          } else {
            int found;
            if ((found = indexOf(GameEngine.remapSources[remap], tile)) == -1) {
              setTriple(scratch[0], tile, (short)0, (short)0);
              entries = scratch;
            } else {
              short mapped = GameEngine.remapTargets[remap][found];
              setTriple(scratch[0], mapped, (short)0, (short)0);
              entries = scratch;
            }
          }

          // The scratch list holds one entry with zero extra offset, so this loop runs once per
          // tile.
          for(int entry = 0; entry < entries.length; ++entry) {
            short id = entries[entry][0];
            int offset = GameEngine.partTileOffsets[this.groupId][part][tileIndex];
            int x = layerX + (short)(offset >> 16) + entries[entry][1];
            int y = layerY + (short)(offset & 0xffff) + entries[entry][2];
            int size;
            // The extent packs width in the high 16 bits and height in the low 16.
            int width = (size = GameEngine.getTileExtent(id)) >>> 16;
            int height = size & 0xffff;
            // Bit 2 mirrors across x = 0: a tile at x 5 that is 10 wide moves to x -15 and ends at
            // -5. Bit 1 does the same for y, and bit 4 then swaps the axes and the sizes.
            if ((this.transform & 2) != 0) {
              x = -(x + width);
            }

            if ((this.transform & 1) != 0) {
              y = -(y + height);
            }

            if ((this.transform & 4) != 0) {
              int swap = x;
              x = y;
              y = swap;
              swap = width;
              width = height;
              height = swap;
            }

            int drawX = x + this.offsetX;
            int drawY = y + this.offsetY;
            if (mode == 0) {
              if (id < 1081) {
                byte tileTransform = GameEngine.entryTransforms[id];
                // The sprite's transform is combined with the cell's own stored transform before
                // drawing.
                int flags = GameEngine.combineTransforms(this.transform, tileTransform);
                GameEngine.getCell(id).drawFrame(graphics, drawX, drawY, flags);
              } else {
                int color;
                if ((color = GameEngine.pointColors[id - 1081]) != -1) {
                  graphics.setColor(color);
                  graphics.fillRect(drawX, drawY, width, height);
                }
              }
            } else if (mode == 1) {
              // hitArea gives a centre x, a centre y and a radius. A tile that overlaps that
              // square writes its id to hitArea[3], which is not cleared here, and later tiles in
              // the walk override earlier ones.
              if (!this.invisibleTilesOnly || isEmptyTile(id)) {
                int radius = hitArea[2];
                int areaX = hitArea[0];
                int areaY = hitArea[1];
                if (areaX + radius >= drawX && areaX - radius < drawX + width && areaY + radius >= drawY && areaY - radius < drawY + height) {
                  hitArea[3] = id;
                }
              }
            } else if (mode == 3) {
              // Only solid-colour tiles (from 1081) carry a tag.
              if ((!this.invisibleTilesOnly || isEmptyTile(id)) && id >= 1081 && GameEngine.markerTag == GameEngine.pointTags[id - 1081]) {
                // The marker position is stored relative to the sprite offset.
                GameEngine.markerX = drawX - this.offsetX;
                GameEngine.markerY = drawY - this.offsetY;
                GameEngine.markerWidth = width;
                GameEngine.markerHeight = height;
                GameEngine.markerFound = true;
              }
            } else {
              bounds[0] = drawX < bounds[0] ? drawX : bounds[0];
              bounds[2] = drawX + width < bounds[2] ? bounds[2] : drawX + width;
              bounds[1] = drawY < bounds[1] ? drawY : bounds[1];
              bounds[3] = drawY + height < bounds[3] ? bounds[3] : drawY + height;
            }
          }
        }
      }

    }
  }

  private static void setTriple(short[] target, short first, short second, short third) {
    target[0] = first;
    target[1] = second;
    target[2] = third;
  }

  /**
   * Binary search, so each remapSources row must be sorted ascending; low + high >> 1 parses as
   * (low + high) >> 1. Example: searching 2, 5, 9 for 9, mid 1 holds 5, so low moves to 2, and mid
   * 2 matches.
   */
  private static int indexOf(short[] sorted, int value) {
    int high = sorted.length - 1;
    int low = 0;

    while(low <= high) {
      int mid = low + high >> 1;
      short current;
      if ((current = sorted[mid]) == value) {
        return mid;
      }

      if (value < current) {
        high = mid - 1;
      } else if (value > current) {
        low = mid + 1;
      }
    }

    return -1;
  }
}
