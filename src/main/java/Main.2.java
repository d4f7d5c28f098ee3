import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Main extends MIDlet implements PlayerListener, Runnable {
    protected GameCanvas canvas;
    protected Graphics graphics;
    private String text = "";
    private final Object[] objects = new Object[18];
    private int currentIndex = -1;
    private final String[] labels = new String[72];
    protected final byte[] buffer = new byte[23700];
    private byte[] packedData;
    private byte[][] frameData = new byte[41][];
    private Object[] frameImages = new Object[41];
    private int defaultFlags;
    private static byte[][] chunks = new byte[4][];
    private static Font[] fonts = new Font[4];
    private int digitBuffer = -1;
    private long lastTickTime;
    private long deadlineTime;
    private long pressedPos;
    private long lastTick;
    private long elapsed;
    private long pendingReleaseNeg;
    private int counter2;
    private long pressTime;
    private long releaseTime;
    private static int[][] dbTables;
    private static int[] dbWidths;
    private Actor currentSprite;
    private boolean interrupted;
    private int phase;
    int offset;
    static final byte[] bitTable;
    static final short baseSpeed;
    byte kind;
    Actor[] nodeArray;
    int selection;
    short accel;
    byte animPhase;
    int cursor;
    byte[] cmds;
    static int[] outfitIds;
    static int[] xTable;
    static int[] valuesTable;
    byte mode;
    short shortValue;
    private int cameraX;
    private int counter;
    static final short maxSpeed;
    int index;
    private boolean active;
    byte chFlag;
    static final short minSpeed;
    short glow;
    boolean enabled;
    byte animSpeed;
    private boolean leftSide;
    short[][] shortGrid;
    byte flags;
    boolean paused = false;
    int count;
    boolean visible;
    int activeIndex;
    boolean ready;
    int targetIndex = -1;
    private int tick;
    private static final int[] lookupTable;
    String goalText;

    /** Replaces each "$" followed by the hex digit of {@code index} with {@code value}. */
    static final void replacePlaceholder(StringBuffer buffer, int index, String value) {
        // Stops one short of the end so charAt(pos + 1) always exists; a trailing '$' is left as
        // is. Index 0..15 matches '0'..'9' then 'A'..'F', e.g. 11 -> "$B". Lowercase digits never
        // match.
        for (int pos = 0; pos < buffer.length() - 1; pos++) {
            if (buffer.charAt(pos) == '$') {
                char digit = buffer.charAt(pos + 1);
                if (digit >= '0' && digit <= '9' && digit == 48 + index
                        || digit >= 'A' && digit <= 'F' && digit == 65 + index - 10) {
                    buffer.delete(pos, pos + 2);
                    buffer.insert(pos, value);
                    // Skips the inserted text, so a '$' inside value is never substituted.
                    pos += value.length();
                }
            }
        }
    }

    /** Returns the token at {@code index} of {@code s} split by {@code separator}, or null. */
    static final String token(String s, int index, char separator) {
        int length = s.length();
        int end;
        for (int start = 0; start < length - 1; start = end + 1) {
            end = s.indexOf(separator, start);
            if (end == -1) {
                end = length;
            }
            // Empty tokens between adjacent separators still count, and an index past the last
            // token returns null.
            if (index == 0) {
                return s.substring(start, end);
            }
            index--;
        }
        return null;
    }

    static final int oscillate(int time, int period, int amplitude) {
        // Maps the position within one period onto 0..179, e.g. time 150, period 100 -> 90. From
        // 90 on, the result is mirrored as amplitude minus the value.
        int angle = 180 * (time % period) / period;
        if (angle < 90) {
            return sinScaled(angle, amplitude / 2);
        }
        return amplitude - sinScaled(angle, amplitude / 2);
    }

    /**
     * Opposite bits on one axis cancel to 0, e.g. dir 6 -> (+1, +1) and dir 10 -> (0, 0).
     */
    static final int dirX(int dir) { return ((dir & 2) == 0 ? 0 : 1) + ((dir & 8) == 0 ? 0 : -1); }
    static final int dirY(int dir) { return ((dir & 4) == 0 ? 0 : 1) + ((dir & 1) == 0 ? 0 : -1); }

    // A packed value keeps one int in the high and one in the low 32 bits.
    static long pack(int hi, int lo) { return (long) hi << 32 | (long) lo & 0xFFFFFFFFL; }
    static int high(long v) { return (int) (v >> 32); }
    static int low(long v) { return (int) (v & 0xFFFFFFFFL); }
    /**
     * The halves are added separately, so overflow wraps within 32 bits and never carries into the
     * other half.
     */
    static long addPacked(long v, long v1) { return pack(high(v) + high(v1), low(v) + low(v1)); }
    static long subtractPacked(long v, long v1) { return pack(high(v) - high(v1), low(v) - low(v1)); }
    static final boolean withinRange(long v, long v1, int range) { return withinRadius(high(v), low(v), high(v1), low(v1), range); }

    static final int angleOf(long vec) {
        int theta;
        int x = high(vec);
        int y = low(vec);
        if (x == 0)
        {
            // Angles are in degrees, 0..359, with +y at 90. A zero vector falls here and yields
            // 270.
            theta = (y > 0) ? 90 : 270;
        } else if (y == 0)
        {
            theta = (x > 0) ? 0 : 180;
        } else
        {
            int absX = absValue(x);
            int absY = absValue(y);
            if (x > 0)
            {
                if (y > 0)
                {
                    // Each quadrant is folded so the smaller component is passed to ratio first.
                    theta = (absX > absY) ? findTableIndex(ratio(absY, absX)) : 90 - findTableIndex(ratio(absX, absY));
                } else
                {
                    theta = (absX > absY) ? 360 - findTableIndex(ratio(absY, absX)) : 270 + findTableIndex(ratio(absX, absY));
                }
            } else
            {
                if (y > 0)
                {
                    theta = (absX > absY) ? 180 - findTableIndex(ratio(absY, absX)) : 90 + findTableIndex(ratio(absX, absY));
                } else
                {
                    theta = (absX > absY) ? 180 + findTableIndex(ratio(absY, absX)) : 270 - findTableIndex(ratio(absX, absY));
                }
            }
        }
        return theta;
    }

    final Image readImage(DataInputStream inputstream) throws IOException{
        // The image is read into the shared buffer, so its length must fit in 23700 bytes and its
        // bytes are overwritten by the next load.
        int length = inputstream.readUnsignedShort();
        self().readBytes(inputstream, buffer, 0, length);
        return createImageFromBytes(buffer, length);
    }

    private static final int packName(String s) {
        int value = 0;
        for (int i = 0; i < s.length(); ++i)
            value = value << 8 | (s.charAt(i));
        return value;
    }
    
    final int readBytes(DataInputStream in, byte[] buffer, int offset, int numBytes) throws IOException {
        in.readFully(buffer, offset, numBytes);
        return numBytes;
    }

    final int loadResource(String id) {
        int size = 0;
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(id));
            // Only one read is made. The result is that read's byte count, at most the buffer
            // size, -1 for an empty resource, or 0 after an IOException.
            size = in.read(buffer);
            in.close();
        } catch (IOException e) {
        }
        return size;
    }

    final int loadSection(String filename, int index) {
        return loadSectionAt(filename, index, false);
    }

    final int loadSectionAt(String filename, int index, boolean doSkip) {
        int size = 0;
        DataInputStream in = null;
        try {
            in = new DataInputStream(getClass().getResourceAsStream(filename));
            if (doSkip) {
                in.skipBytes(3); 
            }
            // Layout: optional 3 skipped bytes, then sections of [unsigned short length][bytes]; a
            // zero length ends the list. The chosen section is copied to the start of the buffer,
            // and an index past the list returns 0.
            int numParts = in.readUnsignedShort();
            size = numParts;
            for (int i = 0; numParts > 0; ++i) {
                if (i == index) {
                    in.readFully(buffer, 0, numParts);
                    break;
                } else {
                    in.skipBytes(numParts);
                    numParts = in.readUnsignedShort();
                    size = numParts;
                }
            }
            in.close();
        } catch (IOException e) {
        }
        return size;
    }
    

    final void loadTable(String fname, int[] output) {
        DataInputStream stream;
        try {
            stream = new DataInputStream(getClass().getResourceAsStream(fname));
            readTable(stream, output);
            stream.close();
        } catch(IOException ioE) {}
    }

    private final void readTable(DataInputStream stream, int[] output) throws IOException{
        // Three leading header bytes are skipped. Sprite specs, images and then frame entries
        // follow, in that order.
        stream.readUnsignedByte();
        stream.readUnsignedByte();
        stream.readUnsignedByte();

        byte[][] grabberSpecs = readSpriteData(stream);

        Object[] array = readImages(stream, grabberSpecs, output);

        int pos = stream.readUnsignedShort();
        for (int i = 0; i < pos; ++i) {
            readEntry2(stream, array);
        }
    }


    private final void readEntry2(DataInputStream stream, Object data[]) throws IOException{
        int index = stream.readUnsignedShort();
        int length = stream.readUnsignedShort();
        byte[] cmds = new byte[length];
        readBytes(stream, cmds, 0, length);

        // One byte before the image index is skipped. setFrame writes cmds[6], so length must be
        // at least 7.
        stream.readUnsignedByte();
        int imageIndex = stream.readUnsignedShort();
        Object o = data[imageIndex];
        self().setFrame(index, o, cmds);
    }

    private byte[][] readSpriteData(DataInputStream stream) throws IOException{
        int pos = stream.readUnsignedShort();
        byte[][] spriteData = new byte[pos][];
        for (int i = 0; i < pos; i++) {
            int num = stream.readUnsignedShort();
            // Each sprite spec entry is 3 bytes.
            byte[] arr = new byte[num * 3];
            readBytes(stream, arr, 0, num * 3);
            spriteData[i] = arr;
        }
        return spriteData;
    }

    private Object[] readImages(DataInputStream stream, byte[][] imageIds, int[] output) throws IOException{
        int pos = stream.readUnsignedShort();
        if (output != null) {
            // output[0] gets the image total and output[1] counts images read so far.
            output[0] = pos;
            output[1] = 0;
        }
        Object[] images = new Object[pos];
        for (int i = 0; i < images.length; ++i) {
            stream.readUnsignedByte();
            Image image = null;
            if (image == null) {
                stream.readUnsignedByte();
                image = readImage(stream);
            }
            images[i] = image;
            if (output != null) {
                output[1]++;
            }
        }
        packedData = null;
        return images;
    }

    static final int imageWidth(Object image) { return ((Image)image).getWidth(); }
    static final int imageHeight(Object image) { return ((Image)image).getHeight(); }

    public final void paintRegion(Graphics g, int index, int x, int y, int c, int sp, int anchor) {
    }

    final void loadOutfits(int[] outfits) {
        loadTable("outfits", outfits);
    }

    final void setFrame(int index, Object images, byte[] data) {
        int indexData = 0;
        int offset = 6;
        // Byte 6 is overwritten with the slot count. It is stored as a byte but read back with &
        // 255, so it is valid up to 255.
        indexData = frameSlotCount(data, images);
        data[offset] = (byte)indexData;
        frameData[index] = data;
        frameImages[index] = images;
    }

    final void drawFrame(Graphics g, int frameId, int x, int y) {
        drawFrameAligned(g, frameId, x, y, defaultFlags);
    }

    final void drawFrameAligned(Graphics g, int frameId, int x, int y, int anchor) {
        paintFrame(g, frameId, frameData[frameId], frameImages[frameId], x, y, anchor);
    }

    final void drawFrameAnchored(Graphics g, int frameId, int x, int y, int srcx, int srcy, int anchor) {
        byte direction = frameData[frameId][0];
        if ((direction & 8) > 0) {
            x += srcx;
        } else if ((direction & 1) > 0){
            x += srcx / 2;
        }
        if ((direction & 32) > 0) {
            y += srcy;
        } else if ((direction & 2) > 0){
            y += srcy / 2;
        }
        paintFrame(g, frameId, frameData[frameId], frameImages[frameId], x, y, anchor);
    }

    private final void paintFrame(Graphics g, int index, byte[] frameData, Object images, int x, int y, int anchor) {
        int imageRegionID = 0;
        x += frameData[2];
        y += frameData[3];
        int c = ((int)frameData[4]) & 255;
        int sp = ((int)frameData[5]) & 255;
        byte direction = frameData[0];
        int rate = ((int)frameData[6]) & 255;
        int animRate = frameData[1];

        if ((animRate & 128) != 0 ) {
            animRate = (animRate & 127) * 10;
        } else {
            animRate = (int)frameData[1] & 127;
        }

        if (animRate > 0) {
            // The anchor argument works as a time or index here. A rate byte with the high bit set
            // is scaled by 10, e.g. 0x83 -> 30, so anchor 95 with 4 slots gives 95 / 30 % 4 = 3.
            imageRegionID = anchor / animRate % rate;
        } else {
            imageRegionID = 0;
        }
        byte flags = 0;
        if(frameData.length != 7) {
            // Frames longer than 7 bytes carry one 4-byte record per slot: region id, flags, dx
            // and dy.
            int offset = 7 + imageRegionID * 4;
            flags = frameData[1 + offset];
            x += frameData[2 + offset];
            y += frameData[3 + offset];
            imageRegionID = frameData[0 + offset];
        }
        if(c == 0) {
            Object image = null;
            image = selectFrame(images, imageRegionID);
            drawImageRegion(g, image, x, y, direction, flags);
        } else {
            // Bits 8/1 and 32/2 are the Graphics RIGHT/HCENTER and BOTTOM/VCENTER anchors. They
            // shift the origin by the full or half size.
            if ((direction & 8) > 0) {
                x -= c;
            } else if ((direction & 1) > 0) {
                x -= c / 2;
            }

            if ((direction & 32) > 0) {
                y -= sp;
            } else if ((direction & 2) > 0) {
                y -= sp / 2;
            }

            // Odd flags swap width and height, so the region is drawn turned on its side.
            if (flags % 2 == 1) {
                int swap = c;
                c = sp;
                sp = swap;
            }
            Object image = selectFrame(images, 0);
            if(image == null) {
                paintRegion(g, index, x, y, c, sp, anchor);
            } else {
                drawImageFrame(g, x, y, c, sp, image, imageRegionID, flags);
            } 
        } 
    }

    final int frameFlags(int frameId) { 
        return (int)frameData[frameId][6] & 255;    }

    final int frameWidth(int frameId) { 
        int num = (int)frameData[frameId][4] & 255;
        // A stored width or height of 0 means the whole image.
        if (num == 0) {
            return imageWidth(getFrameImage(frameId, 0));
        }
        return num;
    }

    final int frameHeight(int frameId) { 
        int c = (int)frameData[frameId][5] & 255;
        if (c == 0) {
            return imageHeight(getFrameImage(frameId, 0));
        }
        return c;
    }

    final Object getFrameImage(int frameId, int region) { return selectFrame(frameImages[frameId], region); }

    private final Object selectFrame(Object frame, int region) {
        return frame;
    }

    private final int frameSlotCount(byte[] frame, Object images) {
        int result = 0;
        int length = frame.length;
        if (length != 7) {
            // With extra records the count comes from the length, e.g. 19 bytes -> 3 slots.
            // Otherwise the image is cut into a grid, e.g. 64x32 with 16x16 cells -> 8 slots.
            result = (length - 7) / 4;
        } else
        {
            if (images == null) {
                return 1;
            }
            int c = (int)frame[4] & 255;
            int sp = (int)frame[5] & 255;
            if (c == 0) {
                return 1;
            }
            Object image = selectFrame(images, 0);
            int fw = imageWidth(image) / c;
            int fh = imageHeight(image) / sp;
            result = fw * fh;
        }                
        return result;
    }

    protected final void initFonts() {
        loadFonts();
        buildFontCache();
    }

    /**
     * All-zero masks give face SYSTEM, style PLAIN and size MEDIUM.
     */
    final Font defaultFont() { return Font.getFont(0 & 96, 0 & 7, 0 & 24); }

    final int drawText(int fontId, String str, int x, int y, int anchor) {
        return drawTextLine(fontId, graphics, str, x, y, anchor);
    }

    final int drawObject(int fontId, Graphics g, Object obj, int offset, int len, int x, int y, int anchor) {
        int result = 0;
        if(fontKind(fontId) == 1) {
            result = drawTextRun(fontId, g, obj, offset, len, x, y, anchor);
        }
        return result;
    }

    final int drawTextLine(int fontId, Graphics g, String str, int x, int y, int anchor) {
        return drawObject(fontId, g, str, 0, str.length(), x, y, anchor);
    }

    final int charWidth(int fontId, char c) {
        int result = 0;
        if (fontKind(fontId) == 1) {
            result = charAdvance(fontId, c);
        }
        return result;
    }

    final int textWidth(int fontId, Object obj) {
        if (obj instanceof String) {
            return textWidthRange(fontId, obj, 0, ((String)obj).length());
        } else {
            return textWidthRange(fontId, obj, 0, ((char[])obj).length);
        }
    }

    final int textWidthRange(int fontId, Object obj, int offset, int len) {
        int result = 0;
        if (fontKind(fontId) == 1) {
            result = textAdvance(fontId, obj, offset, len);
        }
        return result;
    }

    final int glyphHeight(int fontId) {
        int result = 0;
        if (fontKind(fontId) == 1) {
            result = fontAscentOffset(fontId);
        }
        return result;
    }

    final int glyphHeightPadded(int fontId) {
        int result = 0;
        if (fontKind(fontId) == 1) {
            result = fontHeight(fontId);
        }
        return result;
    }

    private final int drawTextRun(int fontId, Graphics g, Object obj, int offset, int len, int x, int y, int anchor) {
        if (len == 0)
            return 0;
        byte[] data = chunks[fontId];
        boolean text = obj instanceof String;
        int i = y + (int)data[2];
        byte basis = data[6];
        byte overlay = data[8];
        boolean hasOverlay = data[7] != 0;
        boolean kerning = data[9] != 0;
        int offset2 = fontHeight(fontId);
        byte charSpacing = data[1];
        byte dy = data[5];
        if ((anchor & 8) > 0) {
            x -= textAdvance(fontId, obj, offset, len);
        } else if ((anchor & 1) > 0) {
            x -= textAdvance(fontId, obj, offset, len) / 2;
        }
        if ((anchor & 32) > 0) {
            i-= offset2;
        } else if ((anchor & 2) > 0) {
            i -= offset2 / 2;
        } else if ((anchor & 64) > 0) { 
            // The BASELINE anchor (64) lifts the text by its height less byte 3.
            i -= offset2 - (int)data[3];
        } 
        int n = x;
        for (int j = offset; j < offset + len; ++j) {
            char c = text ? ((String)obj).charAt(j) : ((char[])obj)[j];
            int x2 = glyphIndex(fontId, c);
            if (x2 != -1) {
                // The glyph index is passed in the anchor slot; paintFrame divides it by the
                // frame's rate to pick the region, so the glyph is selected there.
                drawFrameAligned(g, basis, x, i, x2);
                if (hasOverlay) {
                    int offset3 = glyphOffset(fontId, c);
                    if (offset3 != -1) {
                        drawFrameAligned(g, overlay, x, i + dy, offset3);
                    }
                }
                if (kerning) {
                    x += glyphAdvance(data, c);
                } else {
                    x += charSpacing;
                }
            } else {
                x += charSpacing;  
            }
        }
        if (len == 0)
            return 0;
        else
            return x - n - (charSpacing - frameWidth(basis));
    }

    private final int glyphAdvance(byte[] data, char ch) {
        return ch >= '!' && ch <= '\u00ff' ? (int)data[456 + ch - 33] : (int)data[1];
    }

    private final int glyphIndex(int fontId, char ch) {
        return ch >= '!' && ch <= '\u00ff' ? (int)chunks[fontId][10 + ch - 33] : -1;
    }

    private final int glyphOffset(int fontId, char ch) {
        return ch >= '!' && ch <= '\u00ff' ? (int)chunks[fontId][233 + ch - 33] : -1;
    }

    private final int charAdvance(int fontId, char ch) {
        byte[] data = chunks[fontId];
        if (data[9] != 0) {
            return glyphAdvance(data, ch);
        } else {
            return frameWidth(data[6]);
        }
    }

    private final int textAdvance(int fontId, Object obj, int offset, int len) {
        byte[] data = chunks[fontId];
        if (len == 0)
            return 0;
        if (data[9] != 0) {
            int result = 0;
            if (obj instanceof String) {
                String text = (String)obj;
                for(int i = len - 1; i >= 0; --i) {
                    result += glyphAdvance(data, text.charAt(offset + i));
                }
            } else {
                char[] text = (char[])obj;
                for (int i = len - 1; i >= 0; --i) {
                    result += glyphAdvance(data, text[offset + i]);
                }
            }
            return result;
        } else {
            return (len - 1) * (int)data[1] + frameWidth(data[6]);
        }
    }

    private final int fontHeight(int fontId) {
        byte[] data = chunks[fontId];
        return frameHeight(data[6]) + data[2] + data[3];
    }

    private final int fontAscentOffset(int fontId) {
        byte[] arr = chunks[fontId];
        return frameHeight(arr[6]) + arr[2] + chunks[fontId][4];
    }
    
    final int fontKind(int fontId) { return (int)chunks[fontId][0]; }

    /**
     * Masks 96, 7 and 24 pick the face, style and size bits out of one packed value.
     */
    private final Font createFont(int style) { return Font.getFont(style & 96, style & 7, style & 24); }

    private final void loadFonts() {
        loadResource("/fnt");
        int pos = 3;
        // "/fnt": 3 skipped bytes, a font count, then per font an unsigned-short size and that
        // many bytes. At most 4 fonts fit in chunks.
        byte numFonts = buffer[pos++];
        for(byte i = 0; i < numFonts; ++i) {
            int size = ((int)buffer[pos++] & 0xFF) << 8 | (int)buffer[pos++] & 0xFF;
            chunks[i] = new byte[size];
            System.arraycopy(buffer, pos, chunks[i], 0, size);
            pos += size;
        }
    }

    private final void buildFontCache() {
        // Reads all four chunks, so all four must have been loaded. Kind 0 means a system font
        // whose style is in byte 1.
        for (int i = 0; i < 4; i++) {
            if (fontKind(i) == 0) {
                fonts[i] = createFont(chunks[i][1]);
            }
        }
    }

    final int directionFromKeys() {
        int direction = 0;
        // Game actions UP(1), DOWN(6), LEFT(2), RIGHT(5) map to the bits that dirX/dirY decode: 1
        // = -y, 4 = +y, 8 = -x, 2 = +x.
        if(isKeyPressed(1)) {    
            direction = 1;
        } else if(isKeyPressed(6)) {
            direction = 4;
        } else if(isKeyPressed(2)) {
            direction = 8;
        } else if(isKeyPressed(5)) {
            direction = 2;
        }
        return direction;
    }

    final boolean isKeyHeld(int key) {
        if (key >= 0)
            return  (pressedPos & 1L << key) > 0L;
        else
            return  (lastTick & 1L << -key) > 0L;
    }

    final boolean isKeyPressed(int key) { return (lastTickTime & 1L << key) > 0L; }

    final void clearPressed() { lastTickTime = 0L; }
    final void clearHeld()
    {
        pressedPos = 0L;
        lastTick = 0L;
    }

    final int getLastKey() {
        return counter2;
    }

    final long getPressTime() {
        return pressTime;
    }

    final void clearReleased()
    {
        // Applies queued releases to all three masks and then empties the queues.
        lastTickTime = lastTickTime & ~deadlineTime;
        deadlineTime = 0L;
        pressedPos = pressedPos & ~elapsed;
        elapsed = 0L;
        lastTick = lastTick & ~pendingReleaseNeg;
        pendingReleaseNeg = 0L;
    }

    final int cycleIndex(int position, int total, boolean wrap) {
        int newPos = position;
        switch (directionFromKeys()) {
        case 1:
            --newPos;
            if (newPos < 0)
                newPos = wrap ? total - 1 : 0;
            // Clearing the pressed bits makes one press move exactly one step. With wrap and total
            // 0, the result is -1.
            clearPressed();
            break;

        case 4:
            ++newPos;
            if (newPos > total - 1)
                newPos = wrap ? 0 : total - 1;
            clearPressed();
            break;
        }
        return newPos;
    }

    final synchronized void onKeyPress(int key) {
    	if (key == 0)
    		return;
        if (self().canStart()) {
            counter2 = key;
            pressTime = GameUtil.currentTime();
            // Raw key bits are set before handleKey runs, so a key consumed there still reads as
            // held. Codes 0..63 go to one mask and -1..-63 to another, as bit -key.
            if (key >= 0 && key <= 63)
                pressedPos |= 1L << key;
            else if (key < 0 && key >= -63)
                lastTick |= 1L << -key;
        }
        if (handleKey(key))
        	return;
        if (!self().isLoaded() && self().handleMenuKey(key))
            return;
        if (!self().canStart())
            return;
        int gk;
        gk = gameActionOf(key);
        if(gk != 0) {
            // The game-action bit must be set before consumeNavigation, because cycleIndex reads
            // it through directionFromKeys.
            lastTickTime |= 1L << gk;
        }
        handleDigit(key);
        if(consumeNavigation(key))
            return;
        if(gk != 0 && GameUtil.handleGameAction(gk))
            return;
        GameUtil.notifyEvent(27);
    }

    final synchronized void onKeyRelease(int key) {
        counter2 = 0; 
    	if (key == 0)
    		return;
        releaseTime = GameUtil.currentTime();
        // Releases are only queued here. clearReleased clears them later, so a press and release
        // within one tick are still seen once.
        if (key >= 0 && key <= 63)
            elapsed |= 1L << key;
        else if (key < 0 && key >= -63)
            pendingReleaseNeg |= 1L << -key;
        int gk = gameActionOf(key);
        if (gk != 0)
            deadlineTime |= 1L << gk;
    }

    private final boolean consumeNavigation(int key) {
        if (GameUtil.menuItemCount() == 0)
            return false;
        int old = GameUtil.menuSelection();
        int cur = cycleIndex(GameUtil.menuSelection(), GameUtil.menuItemCount(), true);
        if (cur != old) {
            GameUtil.setMenuSelection(cur);
            return true;
        } else if (isKeyPressed(8)) {
            GameUtil.activateMenuSelection();
            return true;
        } else {
            return false;
        } 
    }

    final int gameActionOf(int key) {
        if (key == 0) {
            return 8;
        } else if (key == -6 || key == -7) {
            return 0;
        } else {
        	Canvas c = (Canvas)canvas;
            return c.getGameAction(key);
        } 
    }

    final void handleDigit(int key) {

        if (key == 42) {
            digitBuffer = 0;
        } else if (key == 35) {
            self().handleCheatCode(digitBuffer);
            digitBuffer = -1;
        } else if (key >= 48 && key <= 57) {
            // Each digit becomes one hex nibble, so "*123#" hands on 0x123 (291), and more than 8
            // digits push the earliest out. Without a leading '*' the buffer still starts at -1,
            // so the value handed on is negative.
            digitBuffer <<= 4;
            digitBuffer |= key - 48;
        }
    }

    final void loadGameData() {
        try {
            RecordStore store = RecordStore.openRecordStore("gamedata", false);
            if (store == null) {
                resetGameData();
                return;
            }
            if (store.getNumRecords() == 0) {
                resetGameData();
                return;
            }
            // Only record 1 is used. Any failure, including a missing store, resets the data.
            store.getRecord(1, buffer, 0);
            readGameData(buffer, 0);
            store.closeRecordStore();
        } catch (Exception e) {
            resetGameData();
        }
    }

    final void saveGameData() {
        try {
            int length = writeGameData(buffer, 0);
            RecordStore store = RecordStore.openRecordStore("gamedata", true);
            // The first save adds the record, and later saves overwrite record 1. Failures are
            // dropped silently.
            if (store.getNumRecords() == 0) {
                store.addRecord(buffer, 0, length);
            } else {
                store.setRecord(1, buffer, 0, length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    static final int entryCount(int dbId) { return dbTables[dbId].length / dbWidths[dbId]; }
    /**
     * Rows are stored flat, row-major. With width 3, row 2 column 1 is element 7.
     */
    static final int getEntry(int dbId, int index, int offset) { return dbTables[dbId][dbWidths[dbId] * index + offset]; }

    final void loadDatabase() {
        loadResource("/db");
        int pos = 3;
        int dbCount = (int)buffer[pos++];
        dbTables = new int[dbCount][];
        dbWidths = new int[dbCount];
        for (byte i = 0; (int)i < dbCount; ++i) {
            int width = (int)buffer[pos++];
            byte[] size = new byte[width];
            for (byte j = 0; (int)j < width; ++j) {
                size[j] = buffer[pos++];
            }
            int lines = ((int)buffer[pos++] & 0xFF) << 8 | (int)buffer[pos++] & 0xFF;
            int[] tmpTab = new int[width * lines];
            int pos2 = 0;
            for (int k = 0; k < lines; ++k) {
                for (int j = 0; j < width; ++j) {
                    int value = 0;
                    for (int k2 = 0; k2 < size[j]; ++k2) {
                        // the leading byte keeps its sign
                        int part = (int)buffer[pos++];
                        if (k2 > 0) {
                            part &= 0xFF;
                        }
                        value = value << 8 | part;
                    }
                    tmpTab[pos2++] = value;
                }
            }
            dbTables[i] = tmpTab;
            dbWidths[i] = width;
        }
    }

    final Actor getFirstNode()
    {
        return currentSprite;
    }

    final void updateAll() {
        // Cleared before the pass so an update can stop the rest of the pass by setting it.
        interrupted = false;
        for(Actor node = currentSprite; node != null; node = node.next())
        {
            node.update();
            if(interrupted)
                return;
            
        }
    }

    final void disposeAll() {
        // Each remove() must take the head off the list, or this never ends.
        while(currentSprite != null)
            currentSprite.remove();
        
    }
}
