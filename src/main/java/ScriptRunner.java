/*
 * Interprets a line-based scene script and keeps all of its state in static GameData fields that
 * other classes share. loadScript indexes the length-prefixed chunks in GameData.savedData and
 * reads the header from chunk 0, which lists resource names. resetGameState loads the script chunk
 * named "10000" into GameData.scriptLines. runScript then executes lines from GameData.scriptLine
 * until a command must wait, and returns a code that tells the caller why. Commands load PNG
 * images into fixed slots, play MIDI music, change flags and jump. saveGame and loadGame write and
 * read a fixed little-endian layout in the "qsave" record store, so their field orders and widths
 * must match exactly.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Apart from the SaveManager handle, instances hold no state. Instance methods read and write the
 * static GameData fields, so any ScriptRunner sees the same script position, images and flags.
 */
public final class ScriptRunner
{
    /**
     * Replaced by a fresh SaveManager on each loadGame call; the record bytes themselves come from
     * the static SaveManager.readRecord.
     */
    private SaveManager loader;


    /**
     * Only the byte value 1 reads as true; 0 and every other byte read as false. This matches
     * writeBoolean, which stores only 1 or 0.
     */
    private static boolean readBoolean(byte[] data, int offset)
    {
        int value = data[offset] & 0xFF;
        return value == 1;
    }

    /**
     * Decodes four bytes in little-endian order, with the byte at offset as the least significant.
     * For example, bytes 0x01 0x00 0x00 0x80 give 0x80000001, a negative int. Masking each byte
     * with 0xFF stops sign extension from filling the higher bits with ones before the OR.
     */
    public static int readInt(byte[] data, int offset)
    {
        int v = 0;
        v = (data[offset + 3] & 0xFF) << 24;
        v |= (data[offset + 2] & 0xFF) << 16;
        v |= (data[offset + 1] & 0xFF) << 8;
        v |= data[offset] & 0xFF;
        return v;
    }

    /**
     * Little-endian 16-bit read whose short cast keeps the sign, so bytes 0xFF 0xFF give -1. The
     * save layout reserves four bytes for each short field, and this reads only the first two.
     */
    private static short readShort(byte[] data, int offset)
    {
        short v = 0;
        v = (short)(data[offset + 1] & 0xFF);
        v = (short)(v << 8);
        v = (short)(v | (data[offset] & 0xFF));
        return v;
    }

    /**
     * Writes exactly one byte, 1 for true and 0 for false, which is the pair readBoolean expects.
     */
    private static void writeBoolean(byte[] data, int offset, boolean value)
    {
        data[offset] = (byte)(value ? 1 : 0);
    }

    /**
     * Inverse of readInt: the low byte goes first. The unsigned shift for the top byte and the
     * signed shifts for the rest store the same bytes, because the byte cast keeps only the low
     * eight bits.
     */
    public static void writeInt(byte[] data,int offset, int value)
    {
        data[offset + 3] = (byte)(value >>> 24);
        data[offset + 2] = (byte)(value >> 16);
        data[offset + 1] = (byte)(value >> 8);
        data[offset] = (byte)value;
    }

    /**
     * Keeps only the low 16 bits of value. For example, 70000 (0x11170) is stored as 0x1170, and
     * readShort reads that back as 4464.
     */
    private static void writeShort(byte[] data, int offset, int value)
    {
        data[offset + 1] = (byte)(value >> 8);
        data[offset] = (byte)value;
    }

    /**
     * Copies the UTF-8 bytes of str to data at offset, then writes one zero byte after them, so a
     * slot must hold the encoded length plus one. The return value is the encoded length without
     * the terminator. If encoding fails, for example on a null str, it prints the trace and
     * returns 0. If data is too short, it returns the full encoded length after a partial copy.
     */
    public static int writeUtf8String(byte[] data, int offset, String str)
    {
        int utf8_size = 0;

        try {
            byte[] utf8_bytes = str.getBytes("UTF-8");
            utf8_size = utf8_bytes.length;

            int i;
            for (i = 0; i < utf8_size; i++) {
                data[offset + i] = utf8_bytes[i];
            }

            // The zero byte lets readUtf8String find where a shorter string ends inside a
            // fixed-size slot.
            data[offset + i] = 0;
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
        return utf8_size;
    }

    /**
     * Reads at most utf8_string_max_size bytes and stops at the first zero byte. For example, a
     * 36-byte slot holding "abc" and a terminator yields "abc", and a slot with no zero byte is
     * decoded in full. A non-positive size, or a platform without UTF-8, gives an empty string.
     */
    public static String readUtf8String(byte[] data, int offset, int utf8_string_max_size)
    {
        if (utf8_string_max_size <= 0) {
            return "";
        }

        int utf8_size;
        for (utf8_size = 0; utf8_size < utf8_string_max_size; utf8_size++)
        {
            if (data[offset + utf8_size] == 0) {
                break;
            }
        }

        int n = utf8_size;
        byte[] utf8_bytes = new byte[utf8_size];

        for (int i = 0; i < n; i++)
        {
            if (data[offset + i] == 0) {
                break;
            }
            utf8_bytes[i] = data[offset + i];
        }

        try {
            return new String(utf8_bytes, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Keeps a single record per store. If any record exists, record ID 1 is overwritten; otherwise
     * a new record is added, and in a new store RMS gives it ID 1. Only the first length bytes of
     * saveData are stored. Any exception is printed and returns false.
     */
    public static boolean saveToRecordStore(byte[] saveData, int length, String recordName)
    {
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore(recordName, true);

            if (recordstore.getNumRecords() > 0) {
                recordstore.setRecord(1, saveData, 0, length);
            } else {
                recordstore.addRecord(saveData, 0, length);
            }

            recordstore.closeRecordStore();
        }
        catch (Throwable e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Multiplies vol by 20 before VolumeControl.setLevel, whose range is 0 to 100. So vol 5 gives
     * full volume and vol 3 gives level 60. It does nothing without a player. The control is
     * fetched again on each call and cached in GameData.volumeControl.
     */
    public static void setVolume(int vol)
    {
        if (GameData.player == null) {
            return;
        }
        try {
            GameData.volumeControl = (VolumeControl)GameData.player.getControl("VolumeControl");
            int nVol = vol * 20;
            GameData.volumeControl.setLevel(nVol);
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops and closes the current player, then clears GameData.player so setVolume and stopMusic
     * become no-ops until playMusic creates a new one. If stop throws MediaException, close and
     * the clearing step are skipped and the reference stays.
     */
    public static void stopMusic()
    {
        if (GameData.player == null) {
            return;
        }
        try
        {
            GameData.player.stop();
            GameData.player.close();
            GameData.player = null;
        }
        catch (MediaException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads "/<name>.png" from the application resources and asks for a garbage collection after
     * each load. On any failure, a missing file included, it prints the trace and returns null.
     */
    public static Image loadImage(String imagename)
    {
        try
        {
            Image image = Image.createImage("/" + imagename + ".png");
            System.gc(); 
            return image;
        }
        catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Replaces the image in GameData.images[slotpos] and records its numeric ID, width and height.
     * findResourceIndex is called only for its side effect: a name missing from the resource list
     * sets errorCode and state[5]. The old reference is dropped and a collection requested before
     * the new image is decoded, so the old and new images need not be in memory together.
     */
    public final void loadSlotImage(String filename, int slotpos)
    {
        findResourceIndex(filename);

        if (GameData.images[slotpos] != null) {
            GameData.images[slotpos] = null;
        }
        System.gc();
        try
        {
            GameData.images[slotpos] = Image.createImage("/" + filename + ".png");
            // If createImage throws, the slot stays null and slotImageIds keeps its previous
            // value. If only the number parse fails, the ID is left at -1 while the image stays
            // loaded. Errors are swallowed without a trace.
            GameData.slotImageIds[slotpos] = -1;
            GameData.slotImageIds[slotpos] = Integer.parseInt(filename.trim());
            GameData.slotImageWidths[slotpos] = GameData.images[slotpos].getWidth();
            GameData.slotImageHeights[slotpos] = GameData.images[slotpos].getHeight();
        }
        catch (Throwable e) {
        }
    }

    /**
     * ID -1 marks the slot as empty. saveGame stores that value, and the restore in runScript
     * reloads only IDs above 0, so a cleared slot stays empty after a restore.
     */
    public static void clearSlotImage(int slot)
    {
        if (GameData.images[slot] != null) {
            GameData.images[slot] = null;
        }

        GameData.slotImageIds[slot] = -1;
        System.gc();
    }

    /**
     * Same as clearSlotImage for one part of one character sprite; the ID -1 also stops the
     * restore in runScript from reloading that part.
     */
    private static void clearSpriteImage(int slot, int pos)
    {
        if (GameData.charaImages[slot][pos] != null) {
            GameData.charaImages[slot][pos] = null;
        }
        GameData.charaImageIds[slot][pos] = -1;
        System.gc();
    }

    /**
     * Searches GameData.resourceNames, the lines of chunk 0, for an entry equal to filename after
     * both are trimmed. Each entry it passes is trimmed in place. Entry 0 is the header line, so
     * the index of a match is also the chunk number that readChunk expects. On no match it puts
     * the name into errorCode, sets state[5] to 27 and returns -1.
     */
    private int findResourceIndex(String filename)
    {
        for (int i = 0; i < GameData.resourceNames.length; i++)
        {
            GameData.resourceNames[i] = GameData.resourceNames[i].trim();
            if (GameData.resourceNames[i].equals(filename.trim())) {
                return i;
            }
        }

        GameData.errorCode = new StringBuffer("strResget error:").append(filename).toString();
        GameData.state[5] = 27;

        return -1;
    }

    /**
     * Reads a whole resource into memory in 256-byte pieces and returns a new array, never null.
     * If the resource is missing, getResourceAsStream returns null and the first read throws. The
     * trace is printed and an empty array comes back.
     */
    public static byte[] readResource(String filename)
    {
        InputStream is = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try
        {
            is = Class.class.getResourceAsStream("/" + filename);
            byte[] buf = new byte[256];
            int len;
            // read returns -1 only at end of stream, so a zero-length read simply loops again.
            while ((len = is.read(buf)) >= 0) {
                bos.write(buf, 0, len);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        try {
            if (is != null)
                is.close();
        }
        catch (Throwable e) {
            e.printStackTrace();
        }

        return bos.toByteArray();
    }

    /**
     * Builds the chunk index for GameData.savedData and parses the header. Afterwards
     * chunkOffsets[n] is the byte offset of chunk n's 4-byte length prefix, so chunk n's data runs
     * from chunkOffsets[n]+4 up to chunkOffsets[n+1]. It returns true once six header numbers are
     * parsed. Any exception, such as a null blob or a header with fewer than six fields, is
     * printed and returns false.
     */
    public final boolean loadScript()
    {
        try{
            // Clearing all 256 entries leaves chunkOffsets[0] at 0, the start of the first chunk,
            // which each later entry builds on.
            for (int i = 0; i < 256; i++)
            {
                GameData.chunkOffsets[i] = 0;
            }

            byte[] tmp = GameData.savedData;

            // each chunk is a 4-byte length followed by its data; a zero length ends the list
            int i = 0;
            // addr starts at 1 because each pass records where one chunk ends, which is where the
            // next one starts. For example, a first chunk of size 10 sets chunkOffsets[1] to 14
            // and i to 14.
            int addr = 1;
            do{
                // Reaching the end of the blob records the final offset and stops, so a blob
                // without a zero-length terminator is still indexed up to its end.
                if (tmp.length <= i) {
                    GameData.chunkOffsets[addr] = i;
                    break;

                }
                int size = readInt(tmp, i);
                // Copying the previous entry and adding 4 plus size keeps chunkOffsets[addr] equal
                // to i after the increment below.
                GameData.chunkOffsets[addr] = GameData.chunkOffsets[(addr - 1)];
                GameData.chunkOffsets[addr] += 4 + size;
                i += 4 + size;
                addr++;

                // By this point addr is at least 2, so any zero size ends the scan after the empty
                // chunk's end offset has been recorded.
                if ((size == 0) && 
                    (addr > 1)) {
                    break;
                }

            }
            while (true);
            // Chunk 0 holds the resource names one per line, with a space-separated header on its
            // first line. This new String uses the platform default charset, while resetGameState
            // decodes the script chunk as UTF-8.
            String strMapScript = new String(readChunk(tmp, 0));
            GameData.resourceNames = null;
            GameData.resourceNames = splitString(strMapScript, '\n');
            String[] header = splitString(GameData.resourceNames[0], ' ');
            // The first six header fields must be integers. A missing or non-numeric one throws to
            // the outer catch and makes loadScript return false.
            for (int j = 0; j < 6; j++)
            {
                GameData.headerValues[j] = Integer.parseInt(header[j].trim());
            }

            // The seventh header field is optional; if it is absent or not a number, state[29]
            // falls back to 1 and loading still succeeds.
            try
            {
                int num = Integer.parseInt(header[6].trim());
                GameData.state[29] = num;
            }
            catch (Throwable e)
            {
                GameData.state[29] = 1;
                e.printStackTrace();
            }
            return true;
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        
        return false;
    }

    /**
     * Copies chunk idx's data without its 4-byte length prefix. For example, with chunkOffsets[2]
     * = 14 and chunkOffsets[3] = 30, chunk 2 is the 12 bytes starting at 18. The offsets are read
     * before the try, so an idx outside the table, such as -1, throws to the caller. A negative
     * length returns null, and a copy outside tmp returns the unfilled buffer.
     */
    private static byte[] readChunk(byte[] tmp, int idx)
    {
        int startAddr = GameData.chunkOffsets[idx];
        int startPos = startAddr + 4;
        byte[] buf = null;
        try {
            buf = new byte[GameData.chunkOffsets[(idx + 1)] - GameData.chunkOffsets[idx] - 4];
            System.arraycopy(tmp, startPos, buf, 0, buf.length);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return buf;
    }

    /**
     * Splits content on a single character and trims each piece. If content does not end with the
     * token, one is appended, so "a b" and "a b " both give two pieces and an empty string gives
     * one empty piece. Adjacent tokens give an empty piece, so "a  b" yields "a", "", "b". The
     * first loop counts tokens to size the array and the second loop fills it.
     */
    public final String[] splitString(String content, char token)
    {
        if (content.length() == 0 || content.charAt(content.length() - 1) != token) {
            content = new StringBuffer(content).append(token).toString();
        }
        int vecSize = 0;

        for (int pos = indexOfChar(content, token); pos >= 0; 
            pos = indexOfCharFrom(content, token, pos + 1)) {
            vecSize++;
        }
        String[] str1 = new String[vecSize];
        int idx = 0;
        int j = 0;

        // The filling loop resumes at idx, one past the previous token, which is the same pos + 1
        // the counting loop used. So both loops find the same tokens and j never passes vecSize.
        for (int pos = indexOfChar(content, token); pos >= 0; 
            pos = indexOfCharFrom(content, token, idx))
        {
            str1[(j++)] = content.substring(idx, pos).trim();
            idx = pos + 1;
        }

        return str1;
    }

    /**
     * Returns the first index of token, or -1, the same result as String.indexOf(char).
     */
    private static int indexOfChar(String content, char token)
    {
        for (int i = 0; i < content.length(); i++)
        {
            if (content.charAt(i) == token) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Like indexOfChar but starts at fromIndex. A fromIndex at or past the end returns -1, which
     * is what ends both loops in splitString.
     */
    private static int indexOfCharFrom(String content, char token, int fromIndex)
    {
        for (int i = fromIndex; i < content.length(); i++) {
            if (content.charAt(i) == token) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Prepares a fresh run of the main script. It clears image slots 0 to 14 and all 66 character
     * sprite parts, reloads the script from the resource named "10000", and resets text, effect,
     * log and menu state. Slot 15 is skipped and keeps its image. It must run after loadScript,
     * because it relies on chunkOffsets and resourceNames.
     */
    public final void resetGameState()
    {
        for (int i = 0; i < 16; i++) {
            if (i != 15) {
                clearSlotImage(i);
            }
        }
        
        for (int i = 0; i < 6; i++)
        {
            GameData.charaVisible[i] = false;
            for (int j = 0; j < 11; j++) {
                clearSpriteImage(i, j);
            }
        }
        
        // Flags 0 to 50 are cleared only when no restore line is pending; after loadGame has set
        // resumeLine, the restored flag values survive the reset.
        if (GameData.resumeLine == 0) {
            for(int i = 0; i < 51; i++) {
                GameData.flags[i] = 0;
            }
        }
        
        GameData.scriptLines = null;
        try {
            // The script is the chunk whose resource name is "10000". readAllBytes returns a copy
            // of its bytes, which are decoded as UTF-8 and split into the lines that runScript
            // steps through with scriptLine.
            byte[] data = readAllBytes(readChunk(GameData.savedData, findResourceIndex("10000")));
            GameData.scriptLines = splitString(new String(data, "UTF-8"), '\n');
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        // state[9] is also saved and restored; after a restore, the /jp handler checks it for 1
        // and 2.
        GameData.state[9] = 0;
        GameData.scriptLine = 0;
        GameData.textTick = 0;
        GameData.textPos = 0;
        GameData.bgTransition = false;
        GameData.bgEffect = 0;
        GameData.bgEffectSteps = 0;
        GameData.messageMode = 0;
        GameData.waitTime = 0;
        GameData.drawStrength = 0;
        GameData.drawRate = 0;
        GameData.drawStyle = 0;
        GameData.fadeMode = 0;
        GameData.spotMode = 0;
        GameData.drawTime = 0;
        GameData.blendMode = 0;
        GameData.blendRed = 0;
        GameData.blendGreen = 0;
        GameData.blendBlue = 0;
        GameData.blinkOn = false;
        GameData.oldStyle = false;
        GameData.backScrollMode = 0;
        // Resets seenFlags 0 to 99 and the 101 log entries that addMessage fills. logCount and
        // eventIndex go back to 0, so the next message is stored at entry 0.
        for (int i = 0; i < 100; i++) {
            GameData.seenFlags[i] = false;
        }
        for (int i = 0; i < 101; i++) {
            GameData.messageLog[i] = "";
        }
        GameData.eventIndex = 0;
        GameData.logCount = 0;
        for (int i = 0; i < 10; i++)
        {
            GameData.menuLabels[i] = "";
            GameData.menuTargets[i] = "";
        }
        GameData.keyTexts[0] = "";
        GameData.keyTexts[1] = "";
        GameData.textX = 0;
        GameData.textCentered = 0;
        GameData.textY = 0;
        GameData.overlayText = "";
        // Text-box geometry survives a reset unless it is zero or negative, in which case it
        // returns to 5, 152, 230 and 94. The /ti command uses the same defaults but replaces only
        // negative values, so a 0 set by /ti is kept there and replaced here.
        if (GameData.textBoxX <= 0) {
            GameData.textBoxX = 5;
        }

        if (GameData.textBoxY <= 0) {
            GameData.textBoxY = 152;
        }

        if (GameData.textBoxWidth <= 0) {
            GameData.textBoxWidth = 230;
        }

        if (GameData.textBoxHeight <= 0) {
            GameData.textBoxHeight = 94;
        }
        GameData.state[8] = 0;
    }

    /**
     * When on is true and state[31] is non-zero, it vibrates for a fixed 500 ms and stores time in
     * vibrateCountdown. Otherwise it only sets the countdown to 0. The vibration length does not
     * depend on time.
     */
    public static void vibrate(boolean on, int time)
    {
        if ((GameData.state[31] != 0) && (on)) {
            Renai_MIDlet.display.vibrate(500);
            GameData.vibrateCountdown = time;
        }
        else {
            GameData.vibrateCountdown = 0;
        }
    }

    /**
     * Reads the "qsave" record written by saveGame. With checkExistBlockFlag set, it only reports
     * whether byte 0 is the marker 1; eraseSave writes all zero bytes, so an erased save reads as
     * absent. Without the flag, it restores the fields in the same order and widths saveGame
     * writes them, without checking the marker. A layout change in either method must be made in
     * both.
     */
    final boolean loadGame(boolean checkExistBlockFlag)
    {
        loader = new SaveManager();
        byte[] data = null;
        // A null result from SaveManager.readRecord means there is nothing to load, and no
        // GameData field is changed.
        if ((data = SaveManager.readRecord(10240, "qsave")) == null) {
            return false;
        }
        
        int addr = 0;

        boolean isExist = readBoolean(data, addr);
        addr++;

        if (checkExistBlockFlag)
        {
            if (!isExist) {
                return false;
            }
            return true;
        }
        GameData.state[9] = readInt(data, addr);
        addr += 4;
        GameData.state[16] = readInt(data, addr);
        addr += 4;
        // The saved line moves to resumeLine and scriptLine becomes -1. The /jp restore path then
        // sets scriptLine to resumeLine - 1 and steps once, which lands exactly on the saved line.
        GameData.scriptLine = readInt(data, addr);
        GameData.resumeLine = GameData.scriptLine;
        GameData.scriptLine = -1;
        addr += 4;
        GameData.sceneState = readInt(data, addr);
        addr += 4;
        GameData.waitTime = readInt(data, addr);
        addr += 4;
        GameData.bgX = readInt(data, addr);
        addr += 4;
        GameData.bgY = readInt(data, addr);
        addr += 4;
        GameData.bgEffectSteps = readInt(data, addr);
        addr += 4;

        // All 155 flags are restored at four bytes each, although resetGameState and clearState
        // zero only the first 51.
        for (int j = 0; j < 155; j++)
        {
            GameData.flags[j] = readInt(data, addr);
            addr += 4;
        }

        for (int j = 0; j < 6; j++)
        {
            GameData.portraitX[j] = readInt(data, addr);
            addr += 4;
            GameData.portraitY[j] = readInt(data, addr);
            addr += 4;
        }

        for (int j = 0; j < 16; j++)
        {
            GameData.slotImageIds[j] = readInt(data, addr);
            addr += 4;
            GameData.slotImageWidths[j] = readInt(data, addr);
            addr += 4;
            GameData.slotImageHeights[j] = readInt(data, addr);
            addr += 4;
        }
        // Strings sit in fixed slots of 36 or 256 bytes holding zero-terminated UTF-8. The offset
        // therefore moves by the slot size, whatever the text length.
        for (int j = 0; j < 10; j++)
        {
            GameData.menuLabels[j] = readUtf8String(data, addr, 36);
            addr += 36;
            GameData.menuTargets[j] = readUtf8String(data, addr, 36);
            addr += 36;
        }
        GameData.message = readUtf8String(data, addr, 256);
        addr += 256;

        GameData.overlayText = readUtf8String(data, addr, 256);
        addr += 256;

        GameData.macroText1 = readUtf8String(data, addr, 36);
        addr += 36;

        GameData.macroText2 = readUtf8String(data, addr, 36);
        addr += 36;

        GameData.macroText3 = readUtf8String(data, addr, 36);
        addr += 36;

        GameData.speakerX = readInt(data, addr);
        addr += 4;
        GameData.speakerY = readInt(data, addr);
        addr += 4;
        GameData.nameBoxX = readInt(data, addr);
        addr += 4;
        GameData.nameBoxY = readInt(data, addr);
        addr += 4;

        GameData.speakerName = readUtf8String(data, addr, 256);
        addr += 256;

        // Each character takes 253 bytes: one visibility byte, 11 parts of five 4-byte values, the
        // face value, then seven 4-byte walk and move values. The six characters use 1518 bytes.
        for (int j = 0; j < 6; j++)
        {
            GameData.charaVisible[j] = readBoolean(data, addr);
            addr++;

            for (int k = 0; k < 11; k++)
            {
                // Each sprite value has a four-byte slot, but only its low two bytes are read,
                // matching writeShort in saveGame.
                GameData.charaX[j][k] = readShort(data, addr);
                addr += 4;

                GameData.charaY[j][k] = readShort(data, addr);
                addr += 4;

                GameData.charaOffsetX[j][k] = readShort(data, addr);
                addr += 4;

                GameData.charaOffsetY[j][k] = readShort(data, addr);
                addr += 4;

                GameData.charaImageIds[j][k] = readShort(data, addr);
                addr += 4;
            }

            GameData.charaFace[j] = readShort(data, addr);
            addr += 4;

            GameData.charaWalkDir[j] = readInt(data, addr);
            addr += 4;

            GameData.charaWalkSteps[j] = readInt(data, addr);
            addr += 4;
            GameData.charaWalkCount[j] = readInt(data, addr);
            addr += 4;
            GameData.charaState[j] = readInt(data, addr);
            addr += 4;
            GameData.charaMoveX[j] = readInt(data, addr);
            addr += 4;
            GameData.charaMoveY[j] = readInt(data, addr);
            addr += 4;
            GameData.charaMoveSpeed[j] = readInt(data, addr);
            addr += 4;
        }
        GameData.drawRate = readInt(data, addr);
        addr += 4;
        GameData.blendRed = readInt(data, addr);
        addr += 4;
        GameData.blendGreen = readInt(data, addr);
        addr += 4;
        GameData.blendBlue = readInt(data, addr);
        addr += 4;
        GameData.blinkOn = readBoolean(data, addr);
        addr++;
        GameData.blinkColor = readInt(data, addr);
        addr += 4;
        GameData.blinkSpeed = readInt(data, addr);
        addr += 4;
        GameData.blinkDepth = readInt(data, addr);
        addr += 4;
        GameData.blendMode = readInt(data, addr);
        addr += 4;
        GameData.drawStrength = readInt(data, addr);
        addr += 4;
        GameData.drawTime = readInt(data, addr);
        addr += 4;
        GameData.fadeCount = readInt(data, addr);
        addr += 4;
        GameData.fadeMode = readInt(data, addr);
        addr += 4;
        GameData.fadeStep = readInt(data, addr);
        addr += 4;
        GameData.spotMode = readInt(data, addr);
        addr += 4;
        GameData.spotX = readInt(data, addr);
        addr += 4;
        GameData.spotY = readInt(data, addr);
        addr += 4;
        GameData.spotWidth = readInt(data, addr);
        addr += 4;
        GameData.spotHeight = readInt(data, addr);
        addr += 4;
        GameData.oldStyle = readBoolean(data, addr);
        addr++;
        GameData.effectCounter = readInt(data, addr);
        addr += 4;
        GameData.backScrollX = readInt(data, addr);
        addr += 4;
        GameData.backScrollY = readInt(data, addr);
        addr += 4;
        GameData.backScrollMode = readInt(data, addr);
        addr += 4;
        GameData.drawStyle = readInt(data, addr);
        addr += 4;
        GameData.messageMode = readInt(data, addr);
        addr += 4;
        GameData.textX = readInt(data, addr);
        addr += 4;
        GameData.textY = readInt(data, addr);
        addr += 4;
        GameData.textCentered = readInt(data, addr);
        addr += 4;

        // The 29 key parameters match the indices 0 to 28 that the /key command fills.
        for (int j = 0; j < 29; j++)
        {
            GameData.keyParams[j] = readInt(data, addr);
            addr += 4;
        }

        GameData.keyTexts[0] = readUtf8String(data, addr, 36);
        addr += 36;

        GameData.keyTexts[1] = readUtf8String(data, addr, 36);
        // The last string needs no offset step because nothing follows it. Counting every field,
        // the layout ends at byte 4321, well inside the 10240-byte record.
        return true;
    }

    /**
     * Writes the same fields in the same order as loadGame into a zero-filled 10240-byte buffer,
     * with byte 0 set to 1 as the existence marker, and replaces the "qsave" record. It returns
     * false without writing unless state[5] is 13 or 24. It returns true whatever
     * saveToRecordStore reports.
     */
    public final boolean saveGame()
    {
        if ((GameData.state[5] != 13) && (GameData.state[5] != 24)) {
            return false;
        }
        byte[] data = new byte[10240];

        int addr = 0;
        writeBoolean(data, addr, true);
        addr++;
        writeInt(data, addr, GameData.state[9]);
        addr += 4;
        writeInt(data, addr, GameData.state[16]);
        addr += 4;
        // The current scriptLine is stored here; loadGame moves it into resumeLine on restore.
        writeInt(data, addr, GameData.scriptLine);
        addr += 4;
        writeInt(data, addr, GameData.sceneState);
        addr += 4;
        writeInt(data, addr, GameData.waitTime);
        addr += 4;
        writeInt(data, addr, GameData.bgX);
        addr += 4;
        writeInt(data, addr, GameData.bgY);
        addr += 4;
        writeInt(data, addr, GameData.bgEffectSteps);
        addr += 4;
        for (int j = 0; j < 155; j++)
        {
            writeInt(data, addr, GameData.flags[j]);
            addr += 4;
        }
        for (int j = 0; j < 6; j++)
        {
            writeInt(data, addr, GameData.portraitX[j]);
            addr += 4;

            writeInt(data, addr, GameData.portraitY[j]);
            addr += 4;
        }
        for (int j = 0; j < 16; j++)
        {
            writeInt(data, addr, GameData.slotImageIds[j]);
            addr += 4;

            writeInt(data, addr, GameData.slotImageWidths[j]);
            addr += 4;

            writeInt(data, addr, GameData.slotImageHeights[j]);
            addr += 4;
        }

        for (int j = 0; j < 10; j++)
        {
            // The offset moves by the full 36-byte slot, not by writeUtf8String's result, so
            // offsets stay fixed. Each menu text must encode to at most 35 bytes so that its
            // terminator stays inside the slot.
            writeUtf8String(data, addr, GameData.menuLabels[j]);
            addr += 36;

            writeUtf8String(data, addr, GameData.menuTargets[j]);
            addr += 36;
        }
        // The 256-byte slots for message, overlay text and speaker name hold at most 255 encoded
        // bytes plus the terminator.
        writeUtf8String(data, addr, GameData.message);
        addr += 256;

        writeUtf8String(data, addr, GameData.overlayText);
        addr += 256;

        writeUtf8String(data, addr, GameData.macroText1);
        addr += 36;

        writeUtf8String(data, addr, GameData.macroText2);
        addr += 36;

        writeUtf8String(data, addr, GameData.macroText3);
        addr += 36;

        writeInt(data, addr, GameData.speakerX);
        addr += 4;
        writeInt(data, addr, GameData.speakerY);
        addr += 4;
        writeInt(data, addr, GameData.nameBoxX);
        addr += 4;
        writeInt(data, addr, GameData.nameBoxY);
        addr += 4;

        writeUtf8String(data, addr, GameData.speakerName);
        addr += 256;
        for (int j = 0; j < 6; j++)
        {
            writeBoolean(data, addr, GameData.charaVisible[j]);
            addr++;
            for (int k = 0; k < 11; k++)
            {
                // writeShort fills two bytes of each four-byte slot; the other two stay zero from
                // the new buffer, which is the padding readShort skips.
                writeShort(data, addr, GameData.charaX[j][k]);
                addr += 4;
                writeShort(data, addr, GameData.charaY[j][k]);
                addr += 4;
                writeShort(data, addr, GameData.charaOffsetX[j][k]);
                addr += 4;
                writeShort(data, addr, GameData.charaOffsetY[j][k]);
                addr += 4;
                writeShort(data, addr, GameData.charaImageIds[j][k]);
                addr += 4;
            }
            writeShort(data, addr, GameData.charaFace[j]);
            addr += 4;
            writeInt(data, addr, GameData.charaWalkDir[j]);
            addr += 4;

            writeInt(data, addr, GameData.charaWalkSteps[j]);
            addr += 4;
            writeInt(data, addr, GameData.charaWalkCount[j]);
            addr += 4;
            writeInt(data, addr, GameData.charaState[j]);
            addr += 4;
            writeInt(data, addr, GameData.charaMoveX[j]);
            addr += 4;
            writeInt(data, addr, GameData.charaMoveY[j]);
            addr += 4;
            writeInt(data, addr, GameData.charaMoveSpeed[j]);
            addr += 4;
        }
        writeInt(data, addr, GameData.drawRate);
        addr += 4;
        writeInt(data, addr, GameData.blendRed);
        addr += 4;
        writeInt(data, addr, GameData.blendGreen);
        addr += 4;
        writeInt(data, addr, GameData.blendBlue);
        addr += 4;
        writeBoolean(data, addr, GameData.blinkOn);
        addr++;
        writeInt(data, addr, GameData.blinkColor);
        addr += 4;
        writeInt(data, addr, GameData.blinkSpeed);
        addr += 4;
        writeInt(data, addr, GameData.blinkDepth);
        addr += 4;
        writeInt(data, addr, GameData.blendMode);
        addr += 4;
        writeInt(data, addr, GameData.drawStrength);
        addr += 4;
        writeInt(data, addr, GameData.drawTime);
        addr += 4;
        writeInt(data, addr, GameData.fadeCount);
        addr += 4;
        writeInt(data, addr, GameData.fadeMode);
        addr += 4;
        writeInt(data, addr, GameData.fadeStep);
        addr += 4;
        writeInt(data, addr, GameData.spotMode);
        addr += 4;
        writeInt(data, addr, GameData.spotX);
        addr += 4;
        writeInt(data, addr, GameData.spotY);
        addr += 4;
        writeInt(data, addr, GameData.spotWidth);
        addr += 4;
        writeInt(data, addr, GameData.spotHeight);
        addr += 4;
        writeBoolean(data, addr, GameData.oldStyle);
        addr++;
        writeInt(data, addr, GameData.effectCounter);
        addr += 4;
        writeInt(data, addr, GameData.backScrollX);
        addr += 4;
        writeInt(data, addr, GameData.backScrollY);
        addr += 4;
        writeInt(data, addr, GameData.backScrollMode);
        addr += 4;
        writeInt(data, addr, GameData.drawStyle);
        addr += 4;
        writeInt(data, addr, GameData.messageMode);
        addr += 4;
        writeInt(data, addr, GameData.textX);
        addr += 4;
        writeInt(data, addr, GameData.textY);
        addr += 4;
        writeInt(data, addr, GameData.textCentered);
        addr += 4;

        for (int j = 0; j < 29; j++)
        {
            writeInt(data, addr, GameData.keyParams[j]);
            addr += 4;
        }
        writeUtf8String(data, addr, GameData.keyTexts[0]);
        addr += 36;

        writeUtf8String(data, addr, GameData.keyTexts[1]);
        // The whole 10240-byte buffer, including the unused tail after byte 4321, becomes the
        // single record of the "qsave" store.
        saveToRecordStore(data, 10240, "qsave");
        return true;
    }

    /**
     * Left-pads the lowercase hex string with eight zeros and keeps the last length characters.
     * For example, value 255 with length 4 becomes "00000000ff" and then "00ff". length may be at
     * most 8 plus the number of hex digits; a larger value makes substring throw.
     */
    public static String toHexPadded(int value, int length)
    {
        String str = new StringBuffer("00000000").append(Integer.toHexString(value)).toString();
        int l = str.length();
        return str.substring(l - length, l);
    }

    /**
     * Masking to 0 to 255 first means byte -1 gives "ff" rather than the eight-digit "ffffffff".
     */
    public final String toHex(byte value)
    {
        return toHexPadded(value & 0xFF, 2);
    }

    /**
     * Streams data through a DataInputStream in 256-byte reads and returns a new array with the
     * same bytes; an empty input gives an empty array. A read failure is printed and returns
     * whatever was copied before it.
     */
    private static byte[] readAllBytes(byte[] data)
    {
        ByteArrayInputStream arrayInputStream = new ByteArrayInputStream(data);
        InputStream inputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try
        {
            inputStream = new DataInputStream(arrayInputStream);
            byte[] buf = new byte[256];
            int len;
            while ((len = inputStream.read(buf)) >= 0) {
                byteArrayOutputStream.write(buf, 0, len);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        try
        {
            if (inputStream != null) {
                inputStream.close();
            }
            arrayInputStream.close();
        }
        catch (Throwable e) {
            e.printStackTrace();
        }

        return byteArrayOutputStream.toByteArray();
    }

    /**
     * ORs flaglabel's bits into the mask in state[25]; bits are only added here. For example, 0x4
     * and then 0x1 leave 0x5.
     */
    public static void setFlag(int flaglabel, boolean value)
    {
        int v = GameData.state[25];
        v |= flaglabel;
        GameData.state[25] = v;
    }

    /**
     * Returns true only when at least one bit of flaglabel is set in state[25] and
     * GameData.keyEnabled is true. A hit also sets keyRepeat to 0, and the bits stay set.
     */
    public static boolean checkFlag(int flaglabel)
    {
        int v = GameData.state[25];
        if (((v & flaglabel) != 0) && (GameData.keyEnabled)) {
            GameData.keyRepeat = 0;
            return true;
        }
        return false;
    }

    /**
     * Tests state[25] against the fixed mask 0x10020. On a hit it clears the whole of state[25]
     * and counts consecutive hits in keyRepeat. It returns true on the first hit and on the tenth
     * and every later one; hits 2 to 9 return false. A miss resets keyRepeat to 0 and returns
     * false.
     */
    public static boolean consumeFlag(int flaglabel) {
        int v = GameData.state[25];
        if ((v & 0x10020) != 0)
        {
            GameData.state[25] = 0;
            GameData.keyRepeat += 1;
            if ((GameData.keyRepeat == 1) || (GameData.keyRepeat >= 10)) {
                return true;
            }
        } else {
            GameData.keyRepeat = 0;
            return false;
        }
        return false;
    }

    /**
     * Appends msg to the backlog. With style 0 and an image in slot 8, the slot that /cp T loads,
     * the entry is the speaker name, the literal backslash-n text and then msg. Once logCount
     * reaches 100, the new entry goes to index 100 and entries 1 to 100 shift down one. The oldest
     * entry is dropped, the newest ends at index 99, and logCount stays 100.
     */
    public static void addMessage(String msg, int style)
    {
        if (GameData.logCount < 101)
        {
            if ((style == 0) && (GameData.images[8] != null))
            {
                GameData.messageLog[GameData.logCount] = new StringBuffer(GameData.speakerName).append(":\\n \\n").append(msg).toString();
            }
            else {
                GameData.messageLog[GameData.logCount] = msg;
            }

            if (GameData.logCount >= 100)
            {
                for (int i = 0; i < 100; i++) {
                    GameData.messageLog[i] = GameData.messageLog[(i + 1)];
                }
            }
            else
            {
                GameData.logCount += 1;
            }
        }
    }

    /**
     * Records only the first request: while sceneRequest is 1, later calls change nothing, so the
     * first file name stands until sceneRequest is changed elsewhere. Cached scene data is dropped
     * and a collection requested.
     */
    public static void requestScene(String scriptfilename)
    {
        if (GameData.sceneRequest != 1)
        {
            GameData.sceneRequest = 1;
            GameData.sceneFile = scriptfilename;
            GameData.sceneScript = null;
            GameData.sceneCache = null;
            System.gc();
        }
    }

    /**
     * Overwrites "qsave" with 10240 zero bytes. Byte 0 becomes 0, so loadGame(true) then reports
     * no save. Always returns true.
     */
    public final boolean eraseSave()
    {
        byte[] data = new byte[10240];
        saveToRecordStore(data, 10240, "qsave");
        return true;
    }

    /**
     * The result lies between 0 and mod - 1 for a positive mod. The remainder keeps the sign of
     * nextInt and Math.abs removes it, so -17 % 5 = -2 becomes 2. A mod of 0 throws
     * ArithmeticException.
     */
    public static int randomInt(int mod)
    {
        return Math.abs(GameData.random.nextInt() % mod);
    }

    /**
     * Labels are script lines of the form "*name". Each line is trimmed before the comparison and
     * the first match wins; -1 is returned when none matches.
     */
    public static int findLabel(String labelname)
    {
        for (int i = 0; i < GameData.scriptLines.length; i++)
        {
            if (GameData.scriptLines[i].trim().equals(new StringBuffer("*").append(labelname).toString())) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Executes script lines from GameData.scriptLine onward, advancing past each finished command,
     * until one must wait. It returns 0 after text or /ps, and 1 at *ed or at an empty line with a
     * menu pending. It returns 2 for a background transition, 3 for /wt, 5 for /key, -1 after
     * /title or /ChangeChapter, 988 from one restore case, and 6 past the last line. Commands that
     * return a code leave scriptLine on their own line.
     */
    public final int runScript()
    {
        do
        {
            String[] strline = null;

            try {
                // Each line is split on ASCII spaces, so a single word cannot contain one. Text
                // uses the ideographic space U+3000, which replaceMacros turns into an ASCII
                // space.
                strline = splitString(GameData.scriptLines[GameData.scriptLine].trim(), ' ');
            }
            catch (Throwable e) {
                e.printStackTrace();
            }

            // An empty line ends the run with 1 while menuLabels[0] is set, so a menu is shown
            // after the last of its /mn lines. Without a menu the empty line is skipped.
            if (GameData.scriptLines[GameData.scriptLine].trim().length() == 0) {
                if (GameData.menuLabels[0].length() > 0) {
                    return 1;
                }
                GameData.scriptLine += 1;
            }
            else if (!strline[0].equals("*init"))
            {
                // Adds one choice: label strline[1] and target strline[2] go into the first empty
                // entry among 0 to 8, and a tenth /mn before the menu is shown is dropped. Each
                // /mn resets the cursor, the scroll and state[19].
                if (strline[0].equals("/mn"))
                {
                    for (int j = 0; j < 9; j++) {
                        if (GameData.menuLabels[j].length() == 0)
                        {
                            GameData.menuLabels[j] = strline[1];
                            GameData.menuTargets[j] = strline[2];
                            break;
                        }
                    }

                    GameData.menuCursor = 0;
                    GameData.menuScroll = 0;
                    GameData.state[19] = 0;
                    GameData.scriptLine += 1;
                }
                else if (strline[0].equals("*ed"))
                {
                    // Returns without advancing, so every later call stops on *ed again.
                    return 1;
                }
                
                else if (strline[0].equals("/jp")) {
                    if (GameData.state[24] == 0) {
                        if (GameData.resumeLine > 0) {
                            GameData.scriptLine = GameData.resumeLine;
                            GameData.resumeLine = 0;
                        }
                        else {
                            GameData.scriptLine = findLabel(strline[1]);
                        }
                    } else if (loadGame(false)) {
                        for (int j = 0; j < 16; j++) {
                            if ((j != 15) && (GameData.slotImageIds[j] > 0)) {
                                loadSlotImage(new StringBuffer().append(GameData.slotImageIds[j]).toString(), j);
                            }
                        }

                        for (int j = 0; j < 6; j++) {
                            for (int k = 0; k < 11; k++) {
                                if (GameData.charaImageIds[j][k] > 0) {
                                    loadSpriteImage(new StringBuffer().append(GameData.charaImageIds[j][k]).toString(), j, k);
                                }
                            }

                        }

                        GameData.scriptLine = (GameData.resumeLine - 1);
                        GameData.resumeLine = 0;

                        if (GameData.state[16] > 0)
                        {
                            GameData.musicStream = null;
                            // The name has no leading slash, so it is resolved relative to this
                            // class's package; ScriptRunner is in the default package, so the
                            // lookup is at the resource root.
                            GameData.musicStream = getClass().getResourceAsStream(new StringBuffer(String.valueOf(GameData.state[16])).append(".mid").toString());

                            stopMusic();
                            playMusic(1);
                        }

                        // state[9] set to 1 shows the restored message in full by moving textPos
                        // to its end. Set to 2, both flags are cleared and 988 is returned before
                        // the step below.
                        if (GameData.state[9] == 1) {
                            GameData.textPos = GameData.message.length();
                        }

                        if (GameData.state[9] == 2)
                        {
                            GameData.state[9] = 0;
                            GameData.state[24] = 0;
                            return 988;
                        }
                    }
                    // state[24] is cleared on every /jp path, so each restore request runs at most
                    // once.
                    GameData.state[24] = 0;

                    GameData.scriptLine += 1;
                }
                else if (strline[0].equals("/fc")) {
                    // Font colour components are stored as given, with no range check.
                    GameData.fontRed = Integer.parseInt(strline[1].trim());
                    GameData.fontGreen = Integer.parseInt(strline[2].trim());
                    GameData.fontBlue = Integer.parseInt(strline[3].trim());
                    GameData.scriptLine += 1;
                }
                else if (strline[0].equals("/ti")) {
                    // Only negative values fall back to the defaults here; a 0 is kept until
                    // resetGameState replaces it.
                    GameData.textBoxX = Integer.parseInt(strline[1].trim());
                    GameData.textBoxY = Integer.parseInt(strline[2].trim());
                    GameData.textBoxWidth = Integer.parseInt(strline[3].trim());
                    GameData.textBoxHeight = Integer.parseInt(strline[4].trim());

                    if (GameData.textBoxX < 0) {
                        GameData.textBoxX = 5;
                    }

                    if (GameData.textBoxY < 0) {
                        GameData.textBoxY = 152;
                    }

                    if (GameData.textBoxWidth < 0) {
                        GameData.textBoxWidth = 230;
                    }

                    if (GameData.textBoxHeight < 0) {
                        GameData.textBoxHeight = 94;
                    }

                    GameData.scriptLine += 1;
                }
                else if (strline[0].equals("/bm")) {
                    // Background change. When slot 9 holds an image, an immutable copy goes into
                    // slot 1 before slot 9 is reloaded, so slot 1 keeps the previous background
                    // while slot 9 gets the new one. Script Y coordinates get 33 added.
                    if (strline[1].equals("B")) {
                        if (GameData.images[9] != null)
                        {
                            if (GameData.images[1] != null) {
                                GameData.images[1] = null;
                            }
                            GameData.images[1] = Image.createImage(GameData.images[9]);
                        }

                        loadSlotImage(strline[2], 9);

                        GameData.bgEffect = Integer.parseInt(strline[3].trim());
                        GameData.bgX = Integer.parseInt(strline[4].trim());
                        GameData.bgY = (Integer.parseInt(strline[5].trim()) + 33);

                        // A background change clears all six portrait slots, 2 to 4 from /bm and 5
                        // to 7 from /ex.
                        clearSlotImage(2);
                        clearSlotImage(5);
                        clearSlotImage(3);
                        clearSlotImage(6);
                        clearSlotImage(4);
                        clearSlotImage(7);

                        // A positive effect returns 2 without advancing. The steps are 10, or for
                        // effect 11 ten plus a tenth of the new image's width, and for effect 12
                        // ten plus a tenth of its height. A 240-pixel-wide image under effect 11
                        // gives 34. Effect 0 just continues.
                        if (GameData.bgEffect > 0) {
                            GameData.bgEffectSteps = 10;

                            if (GameData.bgEffect == 11) {
                                GameData.bgEffectSteps = (10 + GameData.images[9].getWidth() / 10);
                            }
                            if (GameData.bgEffect == 12) {
                                GameData.bgEffectSteps = (10 + GameData.images[9].getHeight() / 10);
                            }
                            GameData.bgTransition = true;

                            return 2;
                        }

                        GameData.scriptLine += 1;
                    } else {
                        // Other forms: W loads slot 0 and WM slot 13, both skipped during a
                        // restore; WF, WMF and F clear slots, with WMF reloading 13. C1 to C3 load
                        // portraits into slots 2 to 4 with positions in entries 0 to 2. F1 to F3
                        // clear a portrait and its /ex layer, and unknown forms just advance.
                        if (strline[1].equals("W")) {
                            if (GameData.state[24] == 0)
                            {
                                GameData.bgY = 33;
                                loadSlotImage(strline[2], 0);
                            }
                        }
                        else if (strline[1].equals("WF")) {
                            clearSlotImage(0);
                        } else if (strline[1].equals("WM")) {
                            if (GameData.state[24] == 0)
                            {
                                loadSlotImage(strline[2], 13);
                            }
                        }
                        else if (strline[1].equals("WMF")) {
                            clearSlotImage(13);
                            loadSlotImage(strline[2], 13);
                        } else if (strline[1].equals("F")) {
                            clearSlotImage(9);
                        } else if (strline[1].equals("C1")) {
                            loadSlotImage(strline[2], 2);
                            GameData.portraitX[0] = Integer.parseInt(strline[3].trim());
                            GameData.portraitY[0] = (Integer.parseInt(strline[4].trim()) + 33);
                        } else if (strline[1].equals("C2")) {
                            loadSlotImage(strline[2], 3);
                            GameData.portraitX[1] = Integer.parseInt(strline[3].trim());
                            GameData.portraitY[1] = (Integer.parseInt(strline[4].trim()) + 33);
                        } else if (strline[1].equals("C3")) {
                            loadSlotImage(strline[2], 4);
                            GameData.portraitX[2] = Integer.parseInt(strline[3].trim());
                            GameData.portraitY[2] = (Integer.parseInt(strline[4].trim()) + 33);
                        } else if (strline[1].equals("F1")) {
                            clearSlotImage(2);
                            clearSlotImage(5);
                        } else if (strline[1].equals("F2")) {
                            clearSlotImage(3);
                            clearSlotImage(6);
                        } else if (strline[1].equals("F3")) {
                            clearSlotImage(4);
                            clearSlotImage(7);
                        }

                        GameData.scriptLine += 1;
                    }
                }
                else if (strline[0].equals("/ex")) {
                    // Second portrait layer: C1 to C3 use slots 5 to 7 and portrait entries 3 to 5
                    // with the same +33 offset, while F1 to F3 clear only this layer.
                    if (strline[1].equals("C1")) {
                        loadSlotImage(strline[2], 5);
                        GameData.portraitX[3] = Integer.parseInt(strline[3].trim());
                        GameData.portraitY[3] = (Integer.parseInt(strline[4].trim()) + 33);
                    } else if (strline[1].equals("C2")) {
                        loadSlotImage(strline[2], 6);
                        GameData.portraitX[4] = Integer.parseInt(strline[3].trim());
                        GameData.portraitY[4] = (Integer.parseInt(strline[4].trim()) + 33);
                    } else if (strline[1].equals("C3")) {
                        loadSlotImage(strline[2], 7);
                        GameData.portraitX[5] = Integer.parseInt(strline[3].trim());
                        GameData.portraitY[5] = (Integer.parseInt(strline[4].trim()) + 33);
                    } else if (strline[1].equals("F1")) {
                        clearSlotImage(5);
                    } else if (strline[1].equals("F2")) {
                        clearSlotImage(6);
                    } else if (strline[1].equals("F3")) {
                        clearSlotImage(7);
                    }

                    GameData.scriptLine += 1;
                }
                else if (strline[0].equals("/setcp")) {
                    // Name box position; it is stored in the quick save and comes back on restore.
                    GameData.nameBoxX = Integer.parseInt(strline[1].trim());
                    GameData.nameBoxY = Integer.parseInt(strline[2].trim());
                    GameData.scriptLine += 1;
                } else if (strline[0].equals("/cp")) {
                    // T loads the speaker image into slot 8 and sets its position and name, with
                    // @1 to @3 expanded. F clears slot 8, which also stops addMessage from putting
                    // the speaker name before messages.
                    if (strline[1].equals("F")) {
                        clearSlotImage(8);
                    } else if (strline[1].equals("T")) {
                        loadSlotImage(strline[2], 8);
                        GameData.speakerX = Integer.parseInt(strline[3].trim());
                        GameData.speakerY = Integer.parseInt(strline[4].trim());
                        GameData.speakerName = replaceMacros(strline[5]);
                    }

                    GameData.scriptLine += 1;
                } else if (strline[0].equals("/ico1")) {
                    // Icon images use slots 10 and 11, with positions kept outside the save
                    // layout.
                    loadSlotImage(strline[1], 10);
                    GameData.icon1X = Integer.parseInt(strline[2].trim());
                    GameData.icon1Y = Integer.parseInt(strline[3].trim());
                    GameData.scriptLine += 1;
                } else if (strline[0].equals("/ico2")) {
                    loadSlotImage(strline[1], 11);
                    GameData.icon2X = Integer.parseInt(strline[2].trim());
                    GameData.icon2Y = Integer.parseInt(strline[3].trim());
                    GameData.scriptLine += 1;
                } else if (strline[0].equals("/mst")) {
                    // Width and height are optional. If either is missing or malformed, the parse
                    // stops there, so a valid width can still change while the height keeps its
                    // old value.
                    GameData.menuX = Integer.parseInt(strline[1].trim());
                    GameData.menuY = Integer.parseInt(strline[2].trim());
                    try
                    {
                        GameData.menuWidth = Integer.parseInt(strline[3].trim());
                        GameData.menuHeight = Integer.parseInt(strline[4].trim());
                    }
                    catch (Throwable e) {
                    }
                    GameData.scriptLine += 1;
                } else if (strline[0].equals("/mcl")) {
                    // Expects 15 numbers as five RGB triples; triple j comes from words 3j+1 to
                    // 3j+3, so colour 2 uses words 7, 8 and 9.
                    for (int j = 0; j < 5; j++)
                    {
                        GameData.menuColorRed[j] = Integer.parseInt(strline[(j * 3 + 1)].trim());
                        GameData.menuColorGreen[j] = Integer.parseInt(strline[(j * 3 + 2)].trim());
                        GameData.menuColorBlue[j] = Integer.parseInt(strline[(j * 3 + 3)].trim());
                    }
                    GameData.scriptLine += 1;
                } else if (strline[0].equals("/mu")) {
                    // T opens track strline[2] before stopMusic and playMusic, because playMusic
                    // builds the player from musicStream. The track number goes to state[16] so a
                    // restore can restart it, and strline[3] is the loop argument, 0 for one play.
                    // Any other form stops music and stores -1, which the restore check for values
                    // above 0 treats as silence.
                    if (strline[1].equals("T"))
                    {
                        try {
                            GameData.musicStream = null;
                            GameData.musicStream = getClass().getResourceAsStream(new StringBuffer(strline[2]).append(".mid").toString());
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                        GameData.state[16] = Integer.parseInt(strline[2].trim());

                        stopMusic();
                        playMusic(Integer.parseInt(strline[3].trim()));
                    }
                    else
                    {
                        stopMusic();
                        GameData.state[16] = -1;
                    }
                    GameData.scriptLine += 1;
                } else if (strline[0].equals("/sc")) {
                    // Stops music and stores -1 as the track, so a restore will not restart it.
                    stopMusic();
                    GameData.state[16] = -1;
                    GameData.scriptLine += 1;
                } else {
                    // Sets pauseMode and returns 0 with scriptLine still on the /ps line.
                    if (strline[0].equals("/ps")) {
                        GameData.pauseMode = true;
                        GameData.textComplete = false;
                        return 0;
                    }
                    if (strline[0].equals("/fl"))
                    {
                        // /fl n op v changes flags[n-1] (flags are numbered from 1) with op =, +
                        // or -, then clamps the result to 0 to 99. Flag 3 at 95 with "/fl 3 + 10"
                        // ends at 99. An unknown op changes nothing, but the line still advances.
                        if (strline[2].equals("="))
                        {
                            GameData.flags[(Integer.parseInt(strline[1].trim()) - 1)] = Integer.parseInt(strline[3].trim());

                            if (GameData.flags[(Integer.parseInt(strline[1].trim()) - 1)] < 0) {
                                GameData.flags[(Integer.parseInt(strline[1].trim()) - 1)] = 0;
                            }

                            if (GameData.flags[(Integer.parseInt(strline[1].trim()) - 1)] > 99) {
                                GameData.flags[(Integer.parseInt(strline[1].trim()) - 1)] = 99;
                            }

                        }
                        else if (strline[2].equals("+"))
                        {
                            GameData.flags[(Integer.parseInt(strline[1].trim()) - 1)] += Integer.parseInt(strline[3].trim());

                            if (GameData.flags[(Integer.parseInt(strline[1].trim()) - 1)] < 0) {
                                GameData.flags[(Integer.parseInt(strline[1].trim()) - 1)] = 0;
                            }

                            if (GameData.flags[(Integer.parseInt(strline[1].trim()) - 1)] > 99) {
                                GameData.flags[(Integer.parseInt(strline[1].trim()) - 1)] = 99;
                            }

                        }
                        else if (strline[2].equals("-"))
                        {
                            GameData.flags[(Integer.parseInt(strline[1].trim()) - 1)] -= Integer.parseInt(strline[3].trim());

                            if (GameData.flags[(Integer.parseInt(strline[1].trim()) - 1)] < 0) {
                                GameData.flags[(Integer.parseInt(strline[1].trim()) - 1)] = 0;
                            }

                            if (GameData.flags[(Integer.parseInt(strline[1].trim()) - 1)] > 99) {
                                GameData.flags[(Integer.parseInt(strline[1].trim()) - 1)] = 99;
                            }

                        }

                        GameData.scriptLine += 1;
                    }
                    else if (strline[0].equals("/el")) {
                        // /el is reached only after a true /if branch has run, so it skips to the
                        // matching /fi. ifDepth counts nested /if lines, and the post-decrement in
                        // the loop condition lets each nested /fi close one level. The loop stops
                        // on the /fi seen at depth 0 and leaves scriptLine on it; the next pass
                        // steps past it.
                        int ifDepth = 0;
                        do {
                            GameData.scriptLine += 1;
                            // Lines are split without trimming here, unlike the main dispatch, so
                            // an indented /if or /fi is not counted.
                            strline = splitString(GameData.scriptLines[GameData.scriptLine], ' ');

                            // a nested /if ends at its own /fi
                            if (strline[0].equals("/if")) {
                                ifDepth++;
                            }
                        }while (!strline[0].equals("/fi") || ifDepth-- > 0);

                    }
                    else if (!strline[0].equals("/fi"))
                    {
                        if (strline[0].equals("/if"))
                        {
                            // Compares two operands with =, >=, <=, > or <. An operand that
                            // contains "f" is a flag reference: the number after its first
                            // character picks flags[n-1], so "f12" reads flag 12. Any other
                            // operand is parsed as an integer.
                            int ifDepth = 0;
                            String str1 = strline[1];
                            String str2 = strline[2];
                            String str3 = strline[3];

                            // an operand starting with "f" refers to a flag number
                            int leftVal = 0;
                            if (str1.indexOf("f") != -1) {
                                leftVal = GameData.flags[(Integer.parseInt(str1.substring(1, str1.length()).trim()) - 1)];
                            }
                            else {
                                leftVal = Integer.parseInt(str1.trim());
                            }

                            int rightVal = 0;
                            if (str3.indexOf("f") != -1) {
                                rightVal = GameData.flags[(Integer.parseInt(str3.substring(1, str3.length()).trim()) - 1)];
                            }
                            else {
                                rightVal = Integer.parseInt(str3.trim());
                            }

                            // This test is true when the condition fails: each clause is false
                            // only when its operator matches and holds. For 3 >= 5, the >= clause
                            // is true because 3 < 5, and every other clause is true because its
                            // operator differs, so the block is skipped. An unknown operator makes
                            // every clause true and counts as failed.
                            if ((((!str2.equals("=")) || (leftVal != rightVal)) && ((!str2.equals(">=")) || (leftVal < rightVal)) && ((!str2.equals("<=")) || (leftVal > rightVal)) && ((!str2.equals(">")) || (leftVal <= rightVal)) && ((!str2.equals("<")) || (leftVal >= rightVal))))
                            {
                                // condition failed: skip to the matching /el or /fi
                                do
                                {
                                    // Skips to the /el or /fi that belongs to this /if. ifDepth
                                    // rises on each nested /if and falls on each /fi, so an /el
                                    // inside a nested block is passed over. It stops at an /el at
                                    // depth 0 or below, or at the /fi that takes the depth below
                                    // 0. The step below then enters the else branch or leaves the
                                    // block.
                                    GameData.scriptLine += 1;
                                    strline = splitString(GameData.scriptLines[GameData.scriptLine], ' ');

                                    if (strline[0].equals("/if")) {
                                        ifDepth++;
                                    }

                                    if ((strline[0].equals("/el")) || (strline[0].equals("/fi")))
                                    {
                                        if (strline[0].equals("/fi")) {
                                            ifDepth--;
                                        }

                                        if (((strline[0].equals("/el")) && (ifDepth <= 0)) || (ifDepth < 0))
                                        {
                                            break;
                                        }
                                    }
                                }while (true);
                            }

                            // A true condition just steps into the block; its /el, if any, later
                            // skips the else part.
                            GameData.scriptLine += 1;
                        }
                        else if (strline[0].equals("/wt")) {
                            // Stores the wait and returns 3 with scriptLine still on /wt.
                            GameData.waitTime = Integer.parseInt(strline[1].trim());
                            return 3;
                        }
                        else if (strline[0].equals("/km")) {
                            // Clears the current message and its typing position.
                            GameData.textPos = 0;
                            GameData.message = "";
                            GameData.scriptLine += 1;
                        } else if (strline[0].equals("/sv")) {
                            // Writes the 128-byte settings record "renaidata" from saveData:
                            // state[30], also used as the music volume, at offset 0, state[31],
                            // which vibrate checks, at 4, and the script name as zero-terminated
                            // UTF-8 at 80. Then it writes the quick save, which saveGame skips
                            // unless state[5] is 13 or 24.
                            writeInt(GameData.saveData, 0, GameData.state[30]);
                            writeInt(GameData.saveData, 4, GameData.state[31]);
                            writeUtf8String(GameData.saveData, 80, GameData.scriptName);

                            saveToRecordStore(GameData.saveData, 128, "renaidata");

                            saveGame();

                            GameData.scriptLine += 1;
                        } else if (strline[0].equals("/vb")) {
                            vibrate(true, Integer.parseInt(strline[1].trim()));

                            GameData.scriptLine += 1;
                        } else if (strline[0].equals("/yure")) {
                            // Type 3 always sets the time to 20, but the third argument must still
                            // parse as an integer.
                            GameData.shakeType = Integer.parseInt(strline[1].trim());
                            GameData.shakePower = Integer.parseInt(strline[2].trim());
                            GameData.shakeTime = Integer.parseInt(strline[3].trim());
                            if (GameData.shakeType == 3) {
                                GameData.shakeTime = 20;
                            }
                            GameData.scriptLine += 1;
                        }
                        else {
                            // Erases the quick save, clears scene state and returns -1 with
                            // state[5] at 6. clearState drops scriptLines, so resetGameState must
                            // reload them before runScript is called again.
                            if (strline[0].equals("/title")) {
                                eraseSave();
                                GameData.state[5] = 6;
                                GameData.state[8] = 0;
                                clearState();
                                return -1;
                            }

                            // Keeps the quick save, stores the next script name and returns -1
                            // with state[5] at 29. scriptLines is dropped here as well.
                            if (strline[0].equals("/ChangeChapter")) {
                                clearState();
                                GameData.scriptName = strline[1];
                                GameData.state[5] = 29;
                                GameData.state[8] = 0;
                                return -1;
                            }

                            // /tx x y text places overlay text, and an x of "c" or "C" stores 120
                            // with textCentered 1. A bare /tx clears the overlay. With any
                            // argument, all three words are required.
                            if (strline[0].equals("/tx")) {
                                GameData.textCentered = 0;
                                if (strline.length > 1)
                                {
                                    if ((strline[1].equals("c")) || (strline[1].equals("C")))
                                    {
                                        GameData.textX = 120;
                                        GameData.textCentered = 1;
                                    }
                                    else
                                    {
                                        GameData.textX = Integer.parseInt(strline[1].trim());
                                    }
                                    GameData.textY = Integer.parseInt(strline[2].trim());
                                    GameData.overlayText = strline[3];
                                }
                                else
                                {
                                    GameData.textX = 0;
                                    GameData.textCentered = 0;
                                    GameData.textY = 0;
                                    GameData.overlayText = "";
                                }
                                GameData.scriptLine += 1;
                            } else if (!strline[0].equals("/cm")) {
                                // Sets part strline[3] of character strline[1] from image
                                // strline[2] at x, y. /initchara also resets face, walk and move
                                // state. During a restore, with state[24] non-zero, the line is
                                // skipped but still advances, because the restore has already
                                // reloaded the sprites.
                                if ((strline[0].equals("/addchara")) || (strline[0].equals("/initchara")))
                                {
                                    if (GameData.state[24] == 0) {
                                        int idx = Integer.parseInt(strline[1].trim());
                                        String filename = strline[2];

                                        int part = Integer.parseInt(strline[3].trim());

                                        // The short cast keeps the low 16 bits, so 70000 becomes
                                        // 4464, the same range the save layout can hold.
                                        short x = (short)Integer.parseInt(strline[4].trim());
                                        short y = (short)Integer.parseInt(strline[5].trim());

                                        if (GameData.charaImages[idx][part] != null) {
                                            GameData.charaImages[idx][part] = null;
                                        }
                                        GameData.charaX[idx][part] = x;
                                        GameData.charaY[idx][part] = y;

                                        if (strline[0].equals("/initchara")) {
                                            GameData.charaFace[idx] = 0;
                                            GameData.charaWalkSteps[idx] = 0;
                                            GameData.charaWalkCount[idx] = 0;
                                            GameData.charaMoveSpeed[idx] = 0;
                                        }

                                        loadSpriteImage(filename, idx, part);
                                    }

                                    GameData.scriptLine += 1;
                                }
                                else if (strline[0].equals("/showchara")) {
                                    // Only visibility changes here; loaded part images stay in
                                    // place.
                                    int idx = Integer.parseInt(strline[1].trim());
                                    GameData.charaVisible[idx] = true;
                                    GameData.scriptLine += 1;
                                } else if (strline[0].equals("/unshowchara")) {
                                    int idx = Integer.parseInt(strline[1].trim());
                                    GameData.charaVisible[idx] = false;
                                    GameData.scriptLine += 1;
                                } else if (strline[0].equals("/movechara")) {
                                    // Stores a move target and speed; nothing moves here.
                                    int idx = Integer.parseInt(strline[1].trim());
                                    GameData.charaMoveX[idx] = Integer.parseInt(strline[2].trim());
                                    GameData.charaMoveY[idx] = Integer.parseInt(strline[3].trim());
                                    GameData.charaMoveSpeed[idx] = Integer.parseInt(strline[4].trim());
                                    GameData.scriptLine += 1;
                                } else if (strline[0].equals("/smovechara")) {
                                    // Places part 0 directly and sets the speed to 0, ending any
                                    // pending /movechara.
                                    int idx = Integer.parseInt(strline[1].trim());

                                    GameData.charaMoveSpeed[idx] = 0;
                                    GameData.charaX[idx][0] = (short)Integer.parseInt(strline[2].trim());
                                    GameData.charaY[idx][0] = (short)Integer.parseInt(strline[3].trim());
                                    GameData.scriptLine += 1;
                                }
                                else if (strline[0].equals("/delchara")) {
                                    // Hides the character, resets its face, walk and move values,
                                    // and drops all 11 part images.
                                    int idx = Integer.parseInt(strline[1].trim());
                                    GameData.charaVisible[idx] = false;
                                    GameData.charaFace[idx] = 0;
                                    GameData.charaWalkSteps[idx] = 0;
                                    GameData.charaWalkCount[idx] = 0;
                                    GameData.charaMoveSpeed[idx] = 0;
                                    for (int k = 0; k < 11; k++) {
                                        if (GameData.charaImages[idx][k] != null) {
                                            GameData.charaImages[idx][k] = null;
                                        }

                                    }

                                    GameData.scriptLine += 1;
                                } else if (strline[0].equals("/changeface")) {
                                    int idx = Integer.parseInt(strline[1].trim());
                                    GameData.charaFace[idx] = (short)Integer.parseInt(strline[2].trim());
                                    GameData.scriptLine += 1;
                                } else if (strline[0].equals("/walkchara")) {
                                    // A step count of 0 or less resets steps, count and direction
                                    // to 0.
                                    int idx = Integer.parseInt(strline[1].trim());
                                    GameData.charaWalkSteps[idx] = Integer.parseInt(strline[2].trim());
                                    GameData.charaWalkDir[idx] = Integer.parseInt(strline[3].trim());
                                    if (GameData.charaWalkSteps[idx] <= 0) { GameData.charaWalkSteps[idx] = 0; GameData.charaWalkCount[idx] = 0; GameData.charaWalkDir[idx] = 0; }
                                    
                                    GameData.scriptLine += 1;
                                } else if (strline[0].equals("/msgmode")) {
                                    GameData.messageMode = Integer.parseInt(strline[1].trim());
                                    GameData.scriptLine += 1;
                                } else if (strline[0].equals("/fadeinout")) {
                                    // Modes 2 and 4 start fadeStep at 10; every other mode starts
                                    // it at 0.
                                    GameData.fadeMode = Integer.parseInt(strline[1].trim());
                                    if ((GameData.fadeMode == 2) || (GameData.fadeMode == 4)) GameData.fadeStep = 10; else GameData.fadeStep = 0;
                                    GameData.scriptLine += 1;
                                } else if (strline[0].equals("/spot")) {
                                    GameData.spotMode = Integer.parseInt(strline[1].trim());
                                    GameData.spotX = Integer.parseInt(strline[2].trim());
                                    GameData.spotY = Integer.parseInt(strline[3].trim());
                                    GameData.spotWidth = Integer.parseInt(strline[4].trim());
                                    GameData.spotHeight = Integer.parseInt(strline[5].trim());
                                    GameData.scriptLine += 1;
                                } else if (strline[0].equals("/oldstyle")) {
                                    GameData.oldStyle = true;
                                    GameData.scriptLine += 1;
                                } else if (strline[0].equals("/unoldstyle")) {
                                    GameData.oldStyle = false;
                                    GameData.scriptLine += 1;
                                } else if (!strline[0].equals("/raster")) {
                                    if (strline[0].equals("/meimetu")) {
                                        // Any non-zero first argument turns blinking on.
                                        GameData.blinkOn = (Integer.parseInt(strline[1].trim()) != 0);
                                        GameData.blinkColor = Integer.parseInt(strline[2].trim());
                                        GameData.blinkSpeed = Integer.parseInt(strline[3].trim());
                                        GameData.blinkDepth = Integer.parseInt(strline[4].trim());
                                        GameData.scriptLine += 1;
                                    } else if (strline[0].equals("/backscroll")) {
                                        GameData.backScrollX = Integer.parseInt(strline[1].trim());
                                        GameData.backScrollY = Integer.parseInt(strline[2].trim());
                                        GameData.backScrollMode = Integer.parseInt(strline[3].trim());
                                        GameData.scriptLine += 1;
                                    } else if (strline[0].equals("/key")) {
                                        // Mode 1 loads image "10010" into slot 14 and reads
                                        // keyParams 1 to 5. keyParams[5] is a count n of further
                                        // numbers stored from index 6, followed by two texts, and
                                        // entries 6 to 25 are first set to -1, room for 20 values.
                                        // With n = 2, words 7 and 8 go to entries 6 and 7 and the
                                        // texts come from words 9 and 10. Returns 5 without
                                        // advancing.
                                        GameData.keyParams[0] = Integer.parseInt(strline[1].trim());
                                        if (GameData.keyParams[0] == 1) {
                                            loadSlotImage("10010", 14);
                                            GameData.keyParams[1] = Integer.parseInt(strline[2].trim());
                                            GameData.keyParams[2] = Integer.parseInt(strline[3].trim());
                                            GameData.keyParams[3] = Integer.parseInt(strline[4].trim());
                                            GameData.keyParams[4] = Integer.parseInt(strline[5].trim());
                                            GameData.keyParams[5] = Integer.parseInt(strline[6].trim());
                                            for (int j = 6; j <= 15; j++) {
                                                GameData.keyParams[j] = -1;
                                            }
                                            for (int j = 16; j <= 25; j++) {
                                                GameData.keyParams[j] = -1;
                                            }
                                            for (int j = 0; j < GameData.keyParams[5]; j++) {
                                                GameData.keyParams[(j + 6)] = Integer.parseInt(strline[(j + 7)].trim());
                                            }
                                            GameData.keyTexts[0] = strline[(7 + GameData.keyParams[5])];
                                            GameData.keyTexts[1] = strline[(7 + GameData.keyParams[5] + 1)];

                                            GameData.keyParams[26] = 0;
                                            GameData.keyParams[27] = 0;
                                            GameData.keyParams[28] = 0;
                                            return 5;
                                        }

                                        GameData.scriptLine += 1;
                                    } else if (strline[0].equals("/drb")) {
                                        // Words 1 to 3 are the RGB values and word 4 names the
                                        // mode; an unknown name leaves blendMode unchanged.
                                        if (strline[4].equals("TEX_SUB"))
                                            GameData.blendMode = 3;
                                        else if (strline[4].equals("TEX_ADD"))
                                            GameData.blendMode = 2;
                                        else if (strline[4].equals("TEX_BLEND"))
                                            GameData.blendMode = 1;
                                        else if (strline[4].equals("TEX_NORMAL")) {
                                            GameData.blendMode = 0;
                                        }
                                        GameData.blendRed = Integer.parseInt(strline[1].trim());
                                        GameData.blendGreen = Integer.parseInt(strline[2].trim());
                                        GameData.blendBlue = Integer.parseInt(strline[3].trim());
                                        GameData.scriptLine += 1;
                                    } else if (strline[0].equals("/drr")) {
                                        // The rate is clamped to 0 to 100.
                                        GameData.drawRate = Integer.parseInt(strline[1].trim());
                                        if (GameData.drawRate < 0) {
                                            GameData.drawRate = 0;
                                        }
                                        if (GameData.drawRate >= 100) {
                                            GameData.drawRate = 100;
                                        }
                                        GameData.scriptLine += 1;
                                    } else if (strline[0].equals("/drs")) {
                                        // /drs sets drawStyle 0. /drskr and /drotb set styles 1
                                        // and 2 but fall back to style 0 when the strength is 0 or
                                        // below. All three clamp the strength to 0 to 100.
                                        GameData.drawStrength = Integer.parseInt(strline[1].trim());
                                        GameData.drawStyle = 0;
                                        if (GameData.drawStrength <= 0) {
                                            GameData.drawStrength = 0;
                                        }
                                        if (GameData.drawStrength >= 100) {
                                            GameData.drawStrength = 100;
                                        }
                                        GameData.scriptLine += 1;
                                    } else if (strline[0].equals("/drt")) {
                                        GameData.drawTime = Integer.parseInt(strline[1].trim());
                                        GameData.scriptLine += 1;
                                    } else if (strline[0].equals("/drskr")) {
                                        GameData.drawStyle = 1;
                                        GameData.drawStrength = Integer.parseInt(strline[1].trim());
                                        if (GameData.drawStrength <= 0) {
                                            GameData.drawStrength = 0;
                                            GameData.drawStyle = 0;
                                        }
                                        if (GameData.drawStrength >= 100) {
                                            GameData.drawStrength = 100;
                                        }
                                        GameData.scriptLine += 1;
                                    } else if (strline[0].equals("/drotb")) {
                                        GameData.drawStyle = 2;
                                        GameData.drawStrength = Integer.parseInt(strline[1].trim());
                                        if (GameData.drawStrength <= 0) {
                                            GameData.drawStrength = 0;
                                            GameData.drawStyle = 0;
                                        }
                                        if (GameData.drawStrength >= 100) {
                                            GameData.drawStrength = 100;
                                        }
                                        GameData.scriptLine += 1;
                                    } else if (strline[0].equals("/jumpurl")) {
                                        // Passes the word unchanged to Renai_MIDlet.openUrl and
                                        // continues with the next line.
                                        Renai_MIDlet.openUrl(strline[1]);
                                        GameData.scriptLine += 1;
                                    } else if (!strline[0].equals("/testscript")) {
                                        // Any other first word is message text. "text" alone shows
                                        // the text, sets pageBreak and returns 0. "text p" or
                                        // "text P" shows it without touching pageBreak. "cp p" is
                                        // skipped, while a bare "cp" is shown as text. A text line
                                        // returns 0 with scriptLine still on it.
                                        int line_mode = 0;
                                        int line_no = 0;
                                        try
                                        {
                                            if ((!strline[1].equals("p")) && (!strline[1].equals("P")))
                                            {
                                                line_no = 1;
                                            }
                                        } catch (Throwable e) {
                                            line_no = 1;
                                        }

                                        if (strline[0].equals("cp")) {
                                            line_mode = 1;
                                        }

                                        if (line_no != 0) {
                                            GameData.message = replaceMacros(strline[0]);
                                            // When the expanded text contains that literal marker,
                                            // skipMode is turned off before the text is logged.
                                            if (GameData.message.indexOf("??????????") >= 0)
                                            {
                                                GameData.skipMode = false;
                                            }
                                            addMessage(GameData.message, 0);
                                            GameData.textPos = 0;
                                            GameData.textComplete = false;
                                            GameData.pageBreak = true;
                                            return 0;
                                        }

                                        if (line_mode == 0) {
                                            GameData.message = replaceMacros(strline[0]);

                                            if (GameData.message.indexOf("??????????") >= 0)
                                            {
                                                GameData.skipMode = false;
                                            }
                                            addMessage(GameData.message, 0);
                                            GameData.textPos = 0;
                                            GameData.textComplete = false;
                                            return 0;
                                        }

                                        // Reached only for "cp p" or "cp P", which shows nothing
                                        // and moves on.
                                        GameData.scriptLine += 1;
                                    }
                                    else {
                                        GameData.scriptLine += 1;
                                    }
                                }
                                else
                                {
                                    GameData.scriptLine += 1;
                                }
                            }
                            else {
                                GameData.scriptLine += 1;
                            }
                        }
                    }
                    else {
                        GameData.scriptLine += 1;
                    }
                }
            } else {
                // The *init line is stepped over without effect.
                GameData.scriptLine += 1;
            }
        }
        while (GameData.scriptLine < GameData.scriptLines.length);
        // 6 means scriptLine has moved past the last script line.
        return 6;
    }

    /**
     * Loads one character part. Unlike loadSlotImage, the ID is set to -1 before createImage, so a
     * failed load leaves -1 with a null image. A non-numeric name leaves -1 with the image loaded,
     * and errors are swallowed. A name missing from the resource list still sets errorCode through
     * findResourceIndex.
     */
    private void loadSpriteImage(String filename, int idx, int part)
    {
        findResourceIndex(filename);

        if (GameData.charaImages[idx][part] != null) {
            GameData.charaImages[idx][part] = null;
        }
        System.gc();
        try
        {
            GameData.charaImageIds[idx][part] = -1;
            GameData.charaImages[idx][part] = Image.createImage("/" + filename + ".png");
            GameData.charaImageIds[idx][part] = Integer.parseInt(filename.trim());
        }
        catch (Throwable e) {
        }
    }

    /**
     * Replaces any current player with one built from GameData.musicStream and musicType, so the
     * stream must be opened first, as /mu and the restore path do. A loop of 0 plays once, and any
     * other value loops without end through setLoopCount(-1). The volume from state[30] is applied
     * to each new player after it starts.
     */
    private synchronized void playMusic(int loop)
    {
        try
        {
            if (GameData.player != null) {
                GameData.player.stop();
                GameData.player.close();
                GameData.player = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        try
        {
            GameData.player = Manager.createPlayer(GameData.musicStream, GameData.musicType);
            if (loop == 0)
            {
                GameData.player.realize();
                GameData.player.prefetch();
                GameData.player.start();
            }
            else {
                GameData.player.setLoopCount(-1);
                GameData.player.realize();
                GameData.player.prefetch();
                GameData.player.start();
            }

            setVolume(GameData.state[30]);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private static String replaceMacros(String str)
    {
        String[] strReplace = { "@1", "@2", "@3", "\u3000" };
        int j = 0;

        while (true) {
            int startPos = str.indexOf(strReplace[j]);

            if (startPos >= 0)
            {
                String str1 = str.substring(0, startPos);
                String str2 = str.substring(startPos + strReplace[j].length(), str.length());
                if (j == 0) {
                    str = new StringBuffer(str1).append(GameData.macroText1).append(str2).toString();
                } else if (j == 1) {
                    str = new StringBuffer(str1).append(GameData.macroText2).append(str2).toString();
                } else if (j == 2)
                    str = new StringBuffer(str1).append(GameData.macroText3).append(str2).toString();
                else {
                    str = new StringBuffer(str1).append(" ").append(str2).toString();
                }
            }
            else {
                if (++j > 3) {
                    break;
                }
            }
        }
        return str;
    }

    /**
     * Clears image slots 0 to 14, keeping slot 15, plus every sprite part, flags 0 to 50, the log,
     * menus and key texts. It also drops scriptLines and turns off skip, page-break and pause
     * modes. Unlike resetGameState, it always clears the flags, does not reload the script, and
     * leaves logCount and the text and effect fields unchanged.
     */
    public final void clearState()
    {
        for (int i = 0; i < 16; i++) {
            if (i != 15) {
                clearSlotImage(i);
            }
        }

        for (int i = 0; i < 6; i++)
        {
            GameData.charaVisible[i] = false;
            for (int j = 0; j < 11; j++) {
                clearSpriteImage(i, j);
            }

        }

        for (int i = 0; i < 51; i++)
        {
            GameData.flags[i] = 0;
        }
        for (int i = 0; i < 101; i++) {
            GameData.messageLog[i] = "";
        }
        for (int i = 0; i < 10; i++)
        {
            GameData.menuLabels[i] = "";
            GameData.menuTargets[i] = "";
        }
        GameData.keyTexts[0] = "";
        GameData.keyTexts[1] = "";
        if (GameData.scriptLines != null) {
            GameData.scriptLines = null;
        }
        GameData.skipMode = false;
        GameData.pageBreak = false;
        GameData.pauseMode = false;
        System.gc();
    }
}
