/*
 * Keeps a save store in app-private files. A main file's first byte is a save counter. Slot files
 * share its name plus an underscore and slot number, and each holds a slot byte, a four-byte
 * big-endian length and the data. Instances come from open. saveNext bumps the counter and writes
 * the next slot, saveValue and loadSlot work on the slot file ending in _1, and getValue rereads
 * the counter.
 */
package com.solsatra.android.GloftPOPZ;

import android.content.Context;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class SaveStorage {
    private String fileName = null;
    private int savedValue = 0;
    private int pendingCount = 0;
    private int dataLength = 0;

    /**
     * Uses the fixed file game2.sav and creates it holding 0 if it cannot be opened; a failure
     * while creating it is ignored.
     */
    private SaveStorage() {
        FileInputStream stream;
        this.fileName = "game2.sav";
        try {
            stream = ResourceLoader.getContext().openFileInput(this.fileName);
            // The byte cast makes stored values above 127 read back negative (200 becomes -56),
            // and an empty file gives -1; readValue yields 0 to 255 instead.
            this.savedValue = (byte) stream.read();
            stream.close();
        } catch (Exception e) {
            try {
                FileOutputStream os = ResourceLoader.getContext().openFileOutput(this.fileName, Context.MODE_PRIVATE);
                os.write(0);
                this.savedValue = 0;
                os.close();
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Slashes become 'S', so "a/b" uses file "aSb". When create is true a missing file is created
     * holding 0; otherwise this throws MenuScreen.
     */
    private SaveStorage(String name, boolean create) throws MenuScreen {
        this.fileName = name.replace('/', 'S');
        boolean failed = false;
        try {
            FileInputStream stream = ResourceLoader.getContext().openFileInput(this.fileName);
            this.savedValue = (byte) stream.read();
            stream.close();
        } catch (Exception e3) {
            if (create) {
                // create an empty store when asked to
                try {
                    FileOutputStream os = ResourceLoader.getContext().openFileOutput(this.fileName, Context.MODE_PRIVATE);
                    os.write(0);
                    this.savedValue = 0;
                    os.close();
                } catch (Exception e4) {
                }
            } else {
                failed = true;
            }
        }
        if (failed) {
            throw new MenuScreen();
        }
    }

    /**
     * Reads four bytes as a big-endian int, so 00 00 02 00 gives 512; bytes past the end of the
     * stream read as 0xFF.
     */
    private static int readInt(FileInputStream stream) throws IOException {
        byte[] bytes = new byte[4];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) stream.read();
        }
        return (bytes[3] & 255) | ((((bytes[0] & 255) << 24) | ((bytes[1] & 255) << 16)) | ((bytes[2] & 255) << 8));
    }

    /**
     * The constructor's MenuScreen is replaced by a new one and rethrown through sneakyThrow, so
     * callers receive it although this method declares no checked exception.
     */
    public static SaveStorage open(String name, boolean create) {
        try {
            return new SaveStorage(name, create);
        } catch (MenuScreen e) {
            throw sneakyThrow(new MenuScreen());
        }
    }

    /**
     * Always writes exactly 512 bytes from the start of item, so item must hold at least that many
     * or write throws; the header byte keeps only the low 8 bits of slot.
     */
    private void writeSlot(int slot, byte[] item, int offset) throws IOException {
        FileOutputStream stream = null;
        try {
            stream = ResourceLoader.getContext().openFileOutput(this.fileName + "_" + slot, Context.MODE_PRIVATE);
            stream.write(slot);
            // big-endian length header
            byte[] size = new byte[4];
            this.dataLength = 512;
            size[0] = (byte) (this.dataLength >> 24);
            size[1] = (byte) (this.dataLength >> 16);
            size[2] = (byte) (this.dataLength >> 8);
            size[3] = (byte) this.dataLength;
            stream.write(size);
            stream.write(item, 0, this.dataLength);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Rereads the counter from disk as 0 to 255; on an empty file read returns -1, which is
     * clamped to 0.
     */
    private void readValue() throws IOException {
        FileInputStream stream = ResourceLoader.getContext().openFileInput(this.fileName);
        this.savedValue = stream.read();
        if (this.savedValue < 0) {
            this.savedValue = 0;
        }
        stream.close();
    }

    /**
     * Any failure, including a missing main file, surfaces as DataException.
     */
    public final int getValue() throws DataException {
        try {
            readValue();
            return this.savedValue;
        } catch (Exception e) {
            throw new DataException((byte) 0);
        }
    }

    /**
     * Returns the new count, or 0 if the main file cannot be read or a write fails; the count is
     * rewritten only once the slot is written.
     */
    public final int saveNext(byte[] item, int offset) {
        FileOutputStream stream = null;
        try {
            readValue();
            try {
                // Example: a stored counter of 2 writes the slot to fileName_3, then stores 3 in
                // the main file and returns 3.
                this.pendingCount = this.savedValue + 1;
                writeSlot(this.pendingCount, item, 0);
                // Opening truncates the main file, so it comes after the slot is written.
                stream = ResourceLoader.getContext().openFileOutput(this.fileName, Context.MODE_PRIVATE);
                stream.write(this.savedValue + 1);
            } catch (Exception e) {
                return 0;
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e2) {
                    }
                }
            }
            this.savedValue = this.pendingCount;
            return this.pendingCount;
        } catch (Exception e3) {
            return 0;
        }
    }

    public final void saveValue(int idx, byte[] item) {
        FileOutputStream stream = null;
        try {
            readValue();
            // Nothing is written until at least one save exists, and read failures return
            // silently.
            if (this.savedValue <= 0) {
                return;
            }
        } catch (Exception e4) {
            return;
        }
        try {
            // Opening truncates the main file, so the counter is written back unchanged before the
            // slot; later errors are swallowed.
            stream = ResourceLoader.getContext().openFileOutput(this.fileName, Context.MODE_PRIVATE);
            stream.write(this.savedValue);
            writeSlot(1, item, 0);
        } catch (Exception e) {
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e2) {
                }
            }
        }
    }

    public final int loadSlot(int slot, byte[] item, int offset) {
        try {
            // Mirrors the writeSlot layout: the slot byte goes into pendingCount, then the length
            // is read, then that many data bytes are copied to the start of item.
            FileInputStream stream = ResourceLoader.getContext().openFileInput(this.fileName + "_1");
            this.pendingCount = (byte) stream.read();
            this.dataLength = readInt(stream);
            byte[] buf = new byte[this.dataLength];
            stream.read(buf, 0, this.dataLength);
            stream.close();
            System.arraycopy(buf, 0, item, 0, this.dataLength);
        } catch (Exception e) {
        }
        // On any failure the previous dataLength is returned: 0 on a fresh instance, 512 after a
        // writeSlot.
        return this.dataLength;
    }

    // Throws the given exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the Throwable is thrown unchanged; the RuntimeException
        // return type only lets callers write throw.
        throw (T) thrown;
    }
}
