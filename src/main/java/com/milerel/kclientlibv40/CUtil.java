package com.milerel.kclientlibv40;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.EmptyStackException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CUtil {

    // Writes every char as its 5-digit decimal code
    static void encodeCharsFive(char[] src, int count, char[] dst) {
        // dst must hold at least count*5 chars, and char i fills dst[i*5] to dst[i*5+4]. For
        // example 'A' (65) becomes "00065" through padNumber's zero padding. Any char value up to
        // 65535 fits in five digits, so no char is cut.
        for (int i = 0; i < count; i++) {
            String five = padNumber((int) src[i], 5);
            for (int j = 0; j < 5; j++) {
                dst[i * 5 + j] = five.charAt(j);
            }
        }
    }

    /**
     * Only direct children are scanned, and text, comment and other non-element nodes (such as
     * whitespace between tags) are skipped. Returns null when the element has no child elements.
     */
    static org.w3c.dom.Element firstChildElement(org.w3c.dom.Element parent) {
        NodeList list = parent.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            if (list.item(i).getNodeType() == Node.ELEMENT_NODE) {
                return (org.w3c.dom.Element) list.item(i);
            }
        }
        return null;
    }

    /**
     * Moves the cursor to the 0-based row pos. pending is raised first and cleared only on
     * success, so after a rejected move readCellValue returns "" until a later move succeeds.
     * Valid positions run from 0 to rowIndex-1: with rowIndex 5, pos 4 is accepted and pos 5 is
     * rejected, and count is then left unchanged.
     */
    static boolean setPosition(ScanState h, int pos) {
        if (h == null) return false;
        h.pending = true;
        if (h.rowIndex <= 0) return false;
        if (pos > h.rowIndex - 1) return false;
        if (pos < 0) return false;
        h.count = pos;
        h.pending = false;
        return true;
    }

    /**
     * Appends the value followed by the 0x01 separator. popToken takes fields back off the end of
     * the same text using that separator.
     */
    public static void appendField(StringHolder buffer, String value) {
        appendFieldSeparated(buffer, value, (char) 0x01);
    }
    /**
     * Encodes a color as nine decimal digits RRRGGGBBB, with alpha dropped. For example 0xFF1080FF
     * gives "016128255". parseColorText and parseColorOrBlack read this form back.
     */
    static String colorToText(int color) {
        // A zero int (fully transparent black) gives the same nine zeros that the general path
        // would produce.
        if (color == 0) {
            return "000000000";
        }
        return padNumber(Color.red(color), 3) + padNumber(Color.green(color), 3) + padNumber(Color.blue(color), 3);
    }
    /**
     * The attrs code selects the style: codes 1, 4, 5 and 6 add bold, and codes 3, 4, 6 and 7 add
     * italic, so 4 and 6 give bold italic. Underline (codes 2, 5, 6 and 7 in applyTextStyle)
     * cannot be expressed in a typeface, so it is not applied here.
     */
    static Typeface createTypeface(String fontName, int attrs) {
        int style = Typeface.NORMAL;
        if (attrs == 1 || attrs == 4 || attrs == 5 || attrs == 6) {
            style |= Typeface.BOLD;
        }
        if (attrs == 3 || attrs == 4 || attrs == 6 || attrs == 7) {
            style |= Typeface.ITALIC;
        }
        Typeface tf;
        // The three built-in family names are matched case-insensitively, and SANS_SERIF is also
        // accepted with a space instead of the underscore.
        if (fontName.equalsIgnoreCase("MONOSPACE")) {
            tf = Typeface.create(Typeface.MONOSPACE, style);
        } else if (fontName.equalsIgnoreCase("SERIF")) {
            tf = Typeface.create(Typeface.SERIF, style);
        } else if (fontName.equalsIgnoreCase("SANS_SERIF") || fontName.equalsIgnoreCase("SANS SERIF")) {
            tf = Typeface.create(Typeface.SANS_SERIF, style);
        } else {
            // Any other name is looked up as a font file in the data folder, trying .otf, .ttf,
            // .OTF and .TTF in that order. The separate upper-case checks matter on case-sensitive
            // file systems.
            try {
                File f1, f2, f3, f4;
                f1 = new File(CDadosCarregados.dataPath + "/" + fontName + ".otf");
                f2 = new File(CDadosCarregados.dataPath + "/" + fontName + ".ttf");
                f3 = new File(CDadosCarregados.dataPath + "/" + fontName + ".OTF");
                f4 = new File(CDadosCarregados.dataPath + "/" + fontName + ".TTF");
                // The first existing file wins. When no file exists, arial, courier new and times
                // new roman (with or without spaces) map to sans serif, monospace and serif. Any
                // other name gets the default family with the requested style.
                if (f1.exists())
                    tf=Typeface.createFromFile(f1);
                else if (f2.exists())
                    tf=Typeface.createFromFile(f2);
                else if (f3.exists())
                    tf=Typeface.createFromFile(f3);
                else if (f4.exists())
                    tf=Typeface.createFromFile(f4);
                else if (fontName.equalsIgnoreCase("arial"))
                    tf=Typeface.create(Typeface.SANS_SERIF, style);
                else if (fontName.equalsIgnoreCase("courier new") || fontName.equalsIgnoreCase("couriernew"))
                    tf=Typeface.create(Typeface.MONOSPACE, style);
                else if (fontName.equalsIgnoreCase("times new roman") || fontName.equalsIgnoreCase("timesnewroman"))
                    tf=Typeface.create(Typeface.SERIF, style);
                else
                    tf=Typeface.create(Typeface.DEFAULT, style);
            } catch (Exception ex) {
                // If a file check or font load throws, the same name-based fallback runs, so a
                // broken font file leads to a built-in family instead of an exception reaching the
                // caller.
                if (fontName.equalsIgnoreCase("arial"))
                    tf=Typeface.create(Typeface.SANS_SERIF, style);
                else if (fontName.equalsIgnoreCase("courier new") || fontName.equalsIgnoreCase("couriernew"))
                    tf=Typeface.create(Typeface.MONOSPACE, style);
                else if (fontName.equalsIgnoreCase("times new roman") || fontName.equalsIgnoreCase("timesnewroman"))
                    tf=Typeface.create(Typeface.SERIF, style);
                else
                    tf=Typeface.create(Typeface.DEFAULT, style);
            }
        }
        return tf;
    }
    /**
     * Moves the cursor to row 0 when at least one row is loaded. On an empty result it returns
     * false and leaves pending set.
     */
    static boolean rewind(ScanState s) {
        if (s == null) return false;
        s.pending = true;
        if (s.rowIndex <= 0) return false;
        s.count = 0;
        s.pending = false;
        return true;
    }
    /**
     * Appends in place to the holder's text, so repeated calls build a separator-terminated list
     * such as a, sep, b, sep.
     */
    public static void appendFieldSeparated(StringHolder buffer, String value, char separator) {
        buffer.value += value + String.valueOf(separator);
    }
    /**
     * Converts every separator to the chosen style and adds one trailing separator only when it is
     * missing. For example "c:/tmp" in backslash style gives "c:\tmp\", and "a\b\" in slash style
     * gives "a/b/".
     */
    public static String withTrailingSeparator(String path, boolean windowsStyle) {
        if (windowsStyle) {
            // Windows path
            String s = path.replace('/', '\\');
            return s.endsWith("\\")? s : s + "\\";
        } else {
            // Linux path
            String s = path.replace('\\', '/');
            return s.endsWith("/")? s : s + "/";
        }
    }
    static String newUuidText() {
        return UUID.randomUUID().toString();
    }
    /**
     * Moves the cursor to the last row, rowIndex-1. With no rows it fails and pending stays set.
     */
    static boolean moveToLast(ScanState s) {
        if (s == null) return false;
        s.pending = true;
        if (s.rowIndex <= 0) return false;
        s.count = s.rowIndex-1;
        s.pending = false;
        return true;
    }
    /**
     * Case-insensitive prefix test. An empty prefix matches any value, and a prefix longer than
     * value gives false, because regionMatches returns false on out-of-range lengths.
     */
    public static boolean startsWithIgnoreCase(String value, String prefix) {
        return value.regionMatches(true,0, prefix, 0, prefix.length());
    }
    /**
     * For any type except 2, compresses one file into a zip with a single DEFLATED entry at
     * pathTo; for type 2 it hands the paths to ZipArchive.compress. Returns "" on success and a
     * readable error text otherwise. An existing target is deleted first, and a partly written zip
     * is deleted when a later step fails.
     */
    static String zipOrCopyFile(int type, String pathFrom, String pathTo) {
        String fileFrom, fileTo;
        boolean b;
        ZipOutputStream out = null;
        byte[] buffer;
        FileInputStream in = null;
        ZipEntry entry;
        int bytes_read;

        // Both paths get forward slashes, so backslash-style paths from callers still resolve.
        fileFrom = normalizePath(pathFrom);
        fileTo = normalizePath(pathTo);

        File f = new File(fileTo);
        File file2 = new File(fileFrom);
        // The old target is removed before writing. If that fails, the method stops before opening
        // the source.
        if (fileExists(fileTo)) {
            b = f.delete();
            if (!b) {
                return "Error deleting existing target file!";
            }
        }

        if (type != 2) {
            try {
                out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(fileTo)));
            } catch (Exception ex1) {
                f.delete();
                return "Error creating zip file!\r\n" + ex1.getMessage();
            }

            try {
                buffer = new byte[1024];
                in = new FileInputStream(fileFrom);

                // The entry is named after the source's file name only, without its folder, so
                // extracting it recreates just the file.
                entry = new ZipEntry(file2.getName());
                entry.setMethod(ZipEntry.DEFLATED);
                out.putNextEntry(entry);

                // Copies in 1 KB blocks. read returns -1 at end of stream, which ends the loop.
                while ((bytes_read = in.read(buffer))>0) {
                    out.write(buffer, 0, bytes_read);
                }
                out.closeEntry();
                in.close();
            } catch (Exception ex1) {
                // On a failure while adding the entry, both streams are closed quietly and the
                // incomplete zip is deleted.
                try { if (in!=null) { in.close(); } } catch (Exception ex2) { }
                try { out.close(); } catch (Exception ex2) { }
                f.delete();
                return "Error adding file to zip!\r\n" + ex1.getMessage();
            }

            // Closing writes the zip's central directory. An error at this point also leaves an
            // unusable file, so the target is deleted.
            try {
                out.close();
            } catch (Exception ex1) {
                f.delete();
                return "Error closing zip file!\r\n" + ex1.getMessage();
            }
        } else {
            try {
                ZipArchive.compress(fileFrom, fileTo, 1);
            } catch (Exception ex1) {
                return "Error message:" + ex1.getMessage();
            }
        }
        return "";
    }
    /**
     * Returns the 1-based day of the year for a yyyymmdd date by counting days from January 1 of
     * the same year and adding one. For example "20240301" gives 60 + 1 = 61, because 2024 has
     * February 29.
     */
    static int dayCountFromBase(String yyyymmdd) {
        String aa,yearStart;
        aa = yyyymmdd;
        yearStart = leftText(aa, 4)+"0101";
        return StringToInt(daysBetweenDates(aa, yearStart))+1;
    }
    /**
     * Advances the cursor by one row, or to row 0 when it is still at -1 after loading. With
     * rowIndex 3 the moves go -1 to 0, then 1, then 2, and the next call returns false without
     * changing count, leaving pending true.
     */
    static boolean moveToNext(ScanState s) {
        if (s == null) return false;
        s.pending = true;
        if (s.rowIndex <= 0) return false;
        if (s.count < s.rowIndex-1) {
            if (s.count < 0) {
                s.count = 0;
            } else {
                s.count += 1;
            }
            s.pending = false;
            return true;
        }
        return false;
    }
    /**
     * Swaps the high and low byte of every char, so 0x4100 becomes 0x0041 ('A'). Applying it twice
     * restores the original text.
     */
    static String unscrambleText(String sPackTempTexto) {
        char[] b;
        b = new char[sPackTempTexto.length()];
        sPackTempTexto.getChars(0, sPackTempTexto.length(), b, 0);
        swapCharBytes(b);
        return String.valueOf(b);
    }
    /**
     * Formats d with at most iCasas decimals, using US symbols and no grouping. The first pass
     * allows two extra fraction digits and is kept when it already has iCasas decimals or fewer.
     * Otherwise a second pass formats roundDouble(d, iCasas), so the last digit follows
     * roundDouble's half-up rule. Example: 2.345 with iCasas 2 prints "2.345" in pass one (three
     * decimals), then roundDouble gives 2.35 and the result is "2.35".
     */
    public static String DoubleToString(double d,int tamanho,int iCasas) {
        double dValor;
        int i;
        String sResultado="";
        DecimalFormat decfmt;
        DecimalFormatSymbols decSym;

        for (i = 0; i < 2; i++) {
            if (i == 0) dValor = d;
            else dValor = roundDouble(d,iCasas);
            decfmt = (DecimalFormat)NumberFormat.getInstance(Locale.US);
            // The pattern and the US symbols keep the output as plain digits with '.' and '-',
            // whatever the device locale is.
            decfmt.applyLocalizedPattern("#.#");
            if (i == 0) decfmt.setMaximumFractionDigits(iCasas+2);
            else decfmt.setMaximumFractionDigits(iCasas);

            decfmt.setGroupingUsed(false);
            decSym = DecimalFormatSymbols.getInstance(Locale.US);
            decSym.setDecimalSeparator('.');
            decSym.setMinusSign('-');
            decfmt.setDecimalFormatSymbols(decSym);
            sResultado = decfmt.format(dValor);

            // Any trailing ".0" is removed so whole values come out without a fraction.
            if (sResultado.endsWith(".0")) {
                sResultado = leftText(sResultado,sResultado.length()-2);
            }
            // The first pass is kept if it has no decimal point or at most iCasas decimals. For
            // example 1.5 with iCasas 2 stops here as "1.5".
            if (i==0) {
                if (sResultado.indexOf('.')<0) {
                    break;
                } else if (sResultado.length()-sResultado.indexOf('.')-1<=iCasas) {
                    break;
                }
            } else {
                break;
            }
        }

        return sResultado;
    }
    /**
     * Tries three RFCOMM connection methods in turn: a secure socket to the SPP service record,
     * then createRfcommSocket(int) looked up by reflection and called with channel 1, then an
     * insecure socket to the service record. Discovery is cancelled before each connect, since a
     * running discovery interferes with connecting. Returns the first connected socket, or null
     * when all three fail.
     */
    static BluetoothSocket connectBluetoothSocket(BluetoothAdapter mBluetoothAdapter, BluetoothDevice mmDevice, UUID uuid, StringHolder erro) {
        BluetoothSocket tmp;
        erro.value="";
        try {
            tmp = mmDevice.createRfcommSocketToServiceRecord(CDadosCarregados.SPP_UUID);
            try { mBluetoothAdapter.cancelDiscovery(); } catch (Exception ex6) { }
            tmp.connect();
        } catch (Exception ex) {
            // The first attempt's message is stored. If a fallback later succeeds, erro still
            // holds that message even though a socket is returned.
            erro.value = ex.getMessage();
            try {
                Method m = mmDevice.getClass().getMethod("createRfcommSocket", int.class);
                tmp = (BluetoothSocket) m.invoke(mmDevice, 1);
                try { mBluetoothAdapter.cancelDiscovery(); } catch (Exception ex6) { }
                tmp.connect();
            } catch (Exception ex2) {
                // When all three attempts fail, erro ends up as the first attempt's message plus a
                // line break and the third attempt's message. The second attempt's message is not
                // kept.
                erro.value = ex.getMessage();
                try {
                    tmp = mmDevice.createInsecureRfcommSocketToServiceRecord(CDadosCarregados.SPP_UUID);
                    try { mBluetoothAdapter.cancelDiscovery(); } catch (Exception ex6) { }
                    tmp.connect();
                } catch (Exception ex3) {
                    erro.value += "\r\n" + ex3.getMessage();
                    return null;
                }
            }
        }
        return tmp;
    }
    /**
     * Picks one of 24 fully opaque colors by index, leaving out the entry equal to block. Entries
     * after the blocked one shift down one place and the cycle becomes 23 long. Example: with
     * block equal to blue (entry 2) and index 2, the result is the former entry 3, (FF,80,00).
     * block must match an entry exactly, alpha included, to take effect.
     */
    static int pickPaletteColor(int index, int block) {
        int k;
        boolean found;
        int[] colors = new int[24];
        colors[0] = Color.argb(0xFF, 0xFF, 0x00, 0x00); // Red
        colors[1] = Color.argb(0xFF, 0x00, 0xFF, 0x00); // Lime
        colors[2] = Color.argb(0xFF, 0x00, 0x00, 0xFF); // Blue
        colors[3] = Color.argb(0xFF, 0xFF, 0x80, 0x00);
        colors[4] = Color.argb(0xFF, 0xFF, 0x00, 0x80);
        colors[5] = Color.argb(0xFF, 0x80, 0xFF, 0x00);
        colors[6] = Color.argb(0xFF, 0x00, 0xFF, 0x80);
        colors[7] = Color.argb(0xFF, 0x80, 0x00, 0xFF);
        colors[8] = Color.argb(0xFF, 0x00, 0x80, 0xFF);
        colors[9] = Color.argb(0xFF, 0xFF, 0xFF, 0x00); // Yellow
        colors[10] = Color.argb(0xFF, 0xFF, 0x00, 0xFF); // Fuchsia
        colors[11] = Color.argb(0xFF, 0x00, 0xFF, 0xFF); // Aqua
        colors[12] = Color.argb(0xFF, 0xFF, 0x40, 0x00);
        colors[13] = Color.argb(0xFF, 0xFF, 0x00, 0x40);
        colors[14] = Color.argb(0xFF, 0x40, 0xFF, 0x00);
        colors[15] = Color.argb(0xFF, 0x00, 0xFF, 0x40);
        colors[16] = Color.argb(0xFF, 0x40, 0x00, 0xFF);
        colors[17] = Color.argb(0xFF, 0x00, 0x40, 0xFF);
        colors[18] = Color.argb(0xFF, 0xFF, 0xC0, 0x00);
        colors[19] = Color.argb(0xFF, 0xFF, 0x00, 0xC0);
        colors[20] = Color.argb(0xFF, 0xC0, 0xFF, 0x00);
        colors[21] = Color.argb(0xFF, 0x00, 0xFF, 0xC0);
        colors[22] = Color.argb(0xFF, 0xC0, 0x00, 0xFF);
        colors[23] = Color.argb(0xFF, 0x00, 0xC0, 0xFF);
        // found turns true at the blocked entry and stays true, so from there each entry is
        // overwritten by the next one. The last slot keeps its old value but lies outside the
        // 23-entry range used below.
        found=false;
        for (k=0; k<24; k++) {
            if (colors[k]==block) found=true;
            if (found) {
                if (k==23) break;
                else colors[k]=colors[k+1];
            }
        }
        return colors[index % (found? 23 : 24)];
    }
    /**
     * Steps back one row. At row 0, or at -1 before the first move, it returns false and leaves
     * pending set.
     */
    static boolean moveToPrevious(ScanState s) {
        if (s == null) return false;
        s.pending = true;
        if (s.rowIndex <= 0) return false;
        if (s.count > 0) {
            s.count -= 1;
            s.pending = false;
            return true;
        }
        return false;
    }
    /**
     * Encodes to ISO-8859-1 and then widens each byte back to a char, giving one char per byte.
     * Characters outside Latin-1 come out as '?', the replacement that String.getBytes uses for
     * unmappable chars.
     */
    static String encodeIso88591(String value) {
        byte[] arr;
        String result;
        try {
            arr = value.getBytes("ISO-8859-1");
            result = bytesToLatin1String(arr,arr.length);
            return result;
        } catch (UnsupportedEncodingException ignored) { }
        return "";
    }
    /**
     * Copies sourcePath to targetPath. Either side may be a content URI opened through the
     * context's ContentResolver when it does not work as a plain file. A targetPath ending in "/"
     * is treated as a folder and gets the source's file name appended. File-to-file copies use
     * FileChannel.transferFrom, and any URI side switches to a 128 KB stream loop. Successful
     * copies are announced to the media scanner.
     */
    public static boolean copyFileWithContext(String sourcePath, String targetPath, boolean failIfExists, StringHolder errorMessage, Context context) {
        InputStream inStream = null;
        OutputStream outStream = null;
        FileChannel source = null, destination = null;
        boolean result = false;
        File fromFile, toFile;

        if (errorMessage != null) errorMessage.value = "";
        fromFile = new File(sourcePath);
        // A source that does not exist as a file but contains "://" is opened as a URI. If that
        // fails, inStream stays null and opening the file below reports the error.
        if (!fromFile.exists() && context != null && sourcePath.contains("://")) {
            try { inStream = context.getContentResolver().openInputStream(Uri.parse(sourcePath)); } catch (Exception ignored) { }
        }
        // For a folder target, the source's own file name is reused, e.g. "/sdcard/out/" with
        // source "/data/a.txt" gives "/sdcard/out/a.txt".
        if (targetPath.endsWith("/")) {
            toFile = new File(targetPath + fromFile.getName());
        } else {
            toFile = new File(targetPath);
        }
        try {
            // The source is opened as a file channel only when no URI stream was opened. For a
            // missing file this throws, and the IOException message goes to errorMessage.
            if (inStream == null) source = new FileInputStream(fromFile).getChannel();
            if (toFile.exists()) {
                // With failIfExists, an existing target stops the copy before anything is written.
                // Without it, the existing file is overwritten.
                if (failIfExists) {
                    if (errorMessage != null) errorMessage.value = "File \"" + targetPath + "\"already exists!";
                    return false;
                }
            } else {
                try {
                    // A new plain target file is created first. If that fails and targetPath
                    // contains "://", the target is opened as a URI output stream; if no stream
                    // can be opened either, the method returns false with the creation error.
                    toFile.createNewFile();
                } catch (IOException ex) {
                    // The target may be a content URI that cannot be created as a plain file
                    if (context!=null && targetPath.contains("://")) {
                        try { outStream = context.getContentResolver().openOutputStream(Uri.parse(targetPath)); } catch (Exception ignored) { }
                    }
                    if (outStream == null) {
                        if (errorMessage != null) errorMessage.value = ex.getMessage();
                        return false;
                    }
                }
            }
            // Once either side is a stream, both sides are handled as streams. A file channel
            // already opened for the source is closed and the file is reopened as a
            // FileInputStream for the loop below.
            if (inStream != null || outStream != null) {
                if (outStream == null) outStream = new FileOutputStream(toFile);
                if (inStream == null) {
                    if (source != null) {
                        source.close();
                        source = null;
                    }
                    inStream = new FileInputStream(fromFile);
                }

                byte[] buffer = new byte[131072];
                int bytesRead;
                while ((bytesRead=inStream.read(buffer))>0) {
                    outStream.write(buffer, 0, bytesRead);
                }
            } else {
                // transferFrom writes source.size() bytes, starting at position 0 of the new
                // target file.
                destination = new FileOutputStream(toFile).getChannel();
                destination.transferFrom(source, 0, source.size());
            }
            result = true;
        } catch (IOException e) {
            if (errorMessage != null) errorMessage.value = e.getMessage();
        } finally {
            if (source != null) {
                try { source.close(); } catch (IOException e) { if (errorMessage != null && !errorMessage.value.equals("")) errorMessage.value = e.getMessage(); result = false; }
            }
            if (inStream != null) {
                try { inStream.close(); } catch (IOException e) { if (errorMessage != null && !errorMessage.value.equals("")) errorMessage.value = e.getMessage(); result = false; }
            }
            if (destination != null) {
                try {
                    destination.close();
                } catch (IOException e) {
                    if (errorMessage != null && !errorMessage.value.equals("")) errorMessage.value = e.getMessage();
                    result = false;
                }
            }
            if (outStream != null) {
                try { outStream.close(); } catch (IOException e) { if (errorMessage != null && !errorMessage.value.equals("")) errorMessage.value = e.getMessage(); result = false; }
            }
        }
        // Only successful copies are passed to the media scanner.
        if (result) scanMediaFile(context, toFile.getAbsolutePath());
        return result;
    }
    /**
     * With bRemovePrefix the namespace prefix is cut off at the first colon, so "soap:Body" gives
     * "Body". A null node gives "".
     */
    static String nodeNameText(Node e, boolean bRemovePrefix) {
        if (e == null) return "";
        if (bRemovePrefix) {
            String nodeName = e.getNodeName();
            if (nodeName.indexOf(':')>=0) {
                return textAfterColon(nodeName,":");
            } else {
                return nodeName;
            }
        } else {
            return e.getNodeName();
        }
    }
    /**
     * Adds the pass key to the text char by char (see applyCipherChars). With bSave each resulting
     * char is written as five decimal digits, so the output is five times longer and contains only
     * digits. Without it the result may hold any char value. The same key and flag are needed in
     * decryptText.
     */
    static String encryptText(String sOriginalText, String sPassKey, boolean bSave) {
        int len;
        char[] clearData;
        char[] encryptedData;
        char[] passKey;
        len = sOriginalText.length();
        clearData = sOriginalText.toCharArray();
        passKey = sPassKey.toCharArray();
        // With bSave the output needs five digits per input char, e.g. 4 chars need 20.
        if (bSave) {
            encryptedData = new char[len*5];
        } else {
            encryptedData = new char[len];
        }

        applyCipherChars(clearData, len, encryptedData, passKey, sPassKey.length(), bSave);

        return String.valueOf(encryptedData);
    }
    /**
     * Returns null only if the charset is unsupported. Unmappable chars become '?'.
     */
    static byte[] toIso88591Bytes(String value) {
        try {
            return value.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException ignored) { }
        return null;
    }
    /**
     * Copies inStream to outStream in 8 KB blocks and closes both streams in every case, so
     * callers must not reuse either stream. errorMessage receives the exception text on failure.
     */
    public static boolean copyStream(InputStream inStream, OutputStream outStream, StringHolder errorMessage) {
        boolean result;
        if (errorMessage != null) errorMessage.value = "";
        try {
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead=inStream.read(buffer))>0) {
                outStream.write(buffer, 0, bytesRead);
            }
            result = true;
        } catch (Exception e) {
            if (errorMessage!= null) errorMessage.value = e.getMessage();
            result = false;
        } finally {
            if (inStream != null) {
                try { inStream.close(); } catch (IOException e) {
                    if (errorMessage != null && !errorMessage.value.equals("")) errorMessage.value = e.getMessage();
                    result = false;
                }
            }
            if (outStream != null)  {
                try {
                    outStream.close();
                } catch (IOException e) {
                    if (errorMessage != null && !errorMessage.value.equals("")) errorMessage.value = e.getMessage();
                    result = false;
                }
            }
        }
        return result;
    }
    /**
     * Looks up settingName in Main.MFTER and returns its TERVAL, or "" when no row matches.
     * noSuchSetting is set true only when the query itself fails, not when the setting is simply
     * absent. quoteSqlText doubles single quotes, so a name like it's is sent as 'it''s'.
     */
    public static String readSetting(DbQuery q, String settingName, BooleanHolder noSuchSetting) {
        String s;
        if (!q.execute("Select TERVAL From Main.MFTER Where TERPAR='" + quoteSqlText(settingName) + "'", true)) {
            if (noSuchSetting != null) noSuchSetting.value = true;
            return "";
        }
        if (noSuchSetting != null) noSuchSetting.value = false;
        // moveFirst followed by isEof separates an empty result from a found row. Both an absent
        // setting and an empty stored value return "".
        q.moveFirst();
        if (! q.isEof()) {
            s = q.readString(0);
        } else {
            s="";
        }

        return s;
    }

    // Adds the key to each char; with bSave the result is written as 5-digit codes
    static void applyCipherChars(char[] clearData, int len, char[] encryptedData, char[] passKey, int passKeyLen, boolean bSave) {
        int i;
        int iKey;
        char[] d;

        // With bSave the sums go to a scratch array first, because encryptedData then receives
        // five digits per char through encodeCharsFive.
        if (bSave) {
            d = new char[len];
        } else {
            d = encryptedData;
        }

        // The key index wraps around, so key chars are used in order and reused: with key "ab" the
        // text chars get a, b, a, b and so on added. passKeyLen must be at least 1 for any
        // non-empty text.
        iKey = -1;
        for (i=0; i<len; i++) {
            iKey++;
            if (iKey>=passKeyLen) iKey=0;
            // Sums wrap modulo 65536 so they stay inside the char range. For example 'A' (65) plus
            // 0xFFF0 (65520) is 65585, which wraps to 49.
            d[i] = (char) ((((int) clearData[i]) + (int) passKey[iKey]) % 65536);
        }

        if (bSave) {
            encodeCharsFive(d, len, encryptedData);
        }
    }
    /**
     * Converts each char to one byte with charToByte, keeping the low 8 bits. The byte count
     * equals the text length, and an empty text gives an empty array.
     */
    static byte[] stringToBytes(String sValue) {
        byte[] b;
        int i, len;
        len = sValue.length();
        if (len == 0) return new byte[0];
        b = new byte[len];
        for (i = 0; i < len; i++) {
            b[i] = charToByte(sValue.charAt(i));
        }
        return b;
    }
    /**
     * Pads or cuts date text to the eight digits yyyymmdd, then replaces anything invalid with
     * "20000101". Single-digit months and days are zero-padded: "2024035" (7 chars) becomes
     * "20240305", "20243" becomes "20240301", and "2024" becomes "20240101". Text longer than
     * eight chars is cut to its first eight.
     */
    static String normalizeDateText(String value) {
        int len;
        String result;
        result = value;
        len = result.length();
        if (len == 8) {
            // NADA
        } else if (len > 8) {
            result = leftText(result, 8);
        } else if (len == 7) {
            result = leftText(result,6) + '0' + rightText(result,1);
        } else if (len == 6) {
            //E2: yyyymm => yyyymm01
            result += "01";
        } else if (len == 5) {
            result = leftText(result,4) + "0" + rightText(result,1) + "01";
        } else if (len == 4) {
            //E4: yyyy => yyyy0101
            result += "0101";
        } else if (len == 3) {
            result += "00101";
        } else if (len == 2) {
            result += "000101";
        } else if (len == 1) {
            result += "0000101";
        } else {
            // len deve ser 0 aqui
            result = "00000101";
        }
        // isValidDate with an empty format reads the text as yyyymmdd. An impossible date such as
        // "20240230" fails there and becomes "20000101".
        if (! isValidDate(result, "")) {
            result = "20000101";
        }
        return result;
    }
    /**
     * Same lookup as readSetting, but against dbPrefix + "MFTER", so the prefix must include any
     * schema separator, e.g. "Main.".
     */
    public static String readSettingWithPrefix(DbQuery q, String settingName, String dbPrefix, BooleanHolder noSuchSetting) {
        String s;
        if (! q.execute("Select TERVAL From " +dbPrefix+"MFTER Where TERPAR='" + quoteSqlText(settingName) + "'", true)) {
            if (noSuchSetting != null) noSuchSetting.value = true;
            return "";
        }
        if (noSuchSetting != null) noSuchSetting.value = false;
        q.moveFirst();
        if (! q.isEof()) {
            s = q.readString(0);
        } else {
            s="";
        }

        return s;
    }
    /**
     * Reverses encryptText with the same key and bSave flag. With bSave the input is read as
     * groups of five digits, and a trailing partial group is ignored: 11 input chars give 2 clear
     * chars.
     */
    public static String decryptText(String sEncryptedText, String sPassKey, boolean bSave) {
        int len;
        char[] clearData;
        char[] encryptedData;
        char[] passKey;

        len = sEncryptedText.length();
        encryptedData=sEncryptedText.toCharArray();
        passKey=sPassKey.toCharArray();

        if (bSave) {
            clearData = new char[(int) (len / 5)];
        } else {
            clearData = new char[len];
        }

        removeCipherChars(encryptedData, len, clearData, passKey, sPassKey.length(), bSave);
        return String.valueOf(clearData);
    }
    /**
     * Each char becomes two bytes, low byte first, which matches the UTF-16LE layout of its code
     * unit. For example 'A' (0x0041) gives 0x41, 0x00.
     */
    public static byte[] charsToLowHighBytes(String str) {
        char[] s;
        byte[] b;

        s = str.toCharArray();
        b = new byte[s.length * 2];

        for (int i=0; i<s.length; i++) {
            b[i * 2] = (byte) (s[i] & 0x00FF);
            b[i * 2 + 1] = (byte) ((s[i] & 0xFF00) >> 8);
        }

        return b;
    }
    /**
     * Right-pads time text with zeros to hhmmss (6 chars) or hhmmssccc (9 chars). "0930" becomes
     * "093000" and "1230451" becomes "123045100". Text longer than nine chars is cut to nine. An
     * invalid hour, minute or second gives "000000"; the milliseconds part is not checked.
     */
    static String normalizeTimeText(String tempoAtual) {
        int len;

        len=tempoAtual.length();
        if (len!=6 && len!=9) {
            if (len<6) {
                tempoAtual=leftText(tempoAtual+"000000",6);
            } else {
                tempoAtual=leftText(tempoAtual+"000000000",9);
            }
        }
        if (!isValidTime(tempoAtual, "")) {
            tempoAtual = "000000";
        }
        return tempoAtual;
    }
    /**
     * Returns a pseudo-random value from a to b inclusive by taking a random long modulo the range
     * width b-a+1 and adding a. When b <= a it returns a.
     */
    static long randomLongInRange(long a, long b) {
        if (b <= a) return a;
        Random r = new Random();
        return  Math.abs(r.nextLong()) % (b-a+1) + a;
    }

    static void removeCipherChars(char[] encryptedData, int len, char[] clearData, char[] passKey, int passKeyLen, boolean bSave) {
        int i;
        int iKey;
        char[] d;
        int lenDivFive;

        // The digit count is divided by five up front, so a trailing partial group is dropped.
        lenDivFive = (int) (len / 5);

        // Zero-length input leaves clearData untouched.
        if (len==0) return;

        // With bSave the digits are decoded five at a time first, and the loop below then runs
        // over the decoded char count.
        if (bSave) {
            d = new char[lenDivFive];
            decodeCharsFive(encryptedData, len, d);
            len=lenDivFive;
        } else {
            d = encryptedData;
        }

        // The key index restarts at 0 after each pass over the key, as in applyCipherChars, so
        // each char is paired with the same key char that was used when encrypting.
        iKey = -1;
        for (i=0; i<len; i++) {
            iKey++;
            if (iKey>=passKeyLen) iKey=0;
            int x;
            x = d[i] - (int) passKey[iKey];
            // Adding 65536 undoes the wrap from encryption: 49 minus 65520 is negative, and adding
            // 65536 gives 65 ('A').
            if (x < 0) x += 65536;
            clearData[i] = (char) x;
        }
    }
    /**
     * Text that is not a float gives 0, so a returned 0 does not tell a real zero from bad input.
     */
    public static float parseFloatOrZero(String value) {
        float v;
        try {
            v = Float.parseFloat(value);
        } catch (NumberFormatException ignored) {
            v = 0;
        }
        return v;
    }
    /**
     * Counts occurrences of c by repeated indexOf from one past each hit, e.g. 3 for 'a' in
     * "banana".
     */
    static int countChar(String sValue, char c) {
        int n, count;

        n=sValue.indexOf(c);
        if (n<0) {
            return 0;
        } else {
            count=1;
            for (;;) {
                n=sValue.indexOf(c, n+1); if (n<0) break;
                count++;
            }
        }
        return count;
    }
    /**
     * Replaces a path containing RESOURCEID<id> with the resource file's location under the data
     * folder: the project's .KIU folder when databasePrefix is empty, and otherwise the prefix
     * followed by KIU. Backslashes are turned into slashes by normalizePath.
     */
    static String resolveResourcePath(String pathToTest, String databasePrefix) {
        String resourceId;
        int i;
        i = pathToTest.indexOf("RESOURCEID<");
        if (i >= 0) {
            // extractBetween only returns the id when the text from the marker to the end is
            // exactly RESOURCEID<id>. "RESOURCEID<logo.png>" yields "logo.png", while any text
            // after the closing '>' yields an empty id and the path of the folder itself.
            resourceId = extractBetween("RESOURCEID<", rightFrom(pathToTest, i),">");
            if (databasePrefix.length() == 0) {
                pathToTest = normalizePath(CDadosCarregados.dataPath + "\\" + CDadosCarregados.projectName + ".KIU\\" + resourceId);
            } else {
                pathToTest = normalizePath(CDadosCarregados.dataPath + "\\" + databasePrefix + "KIU\\" + resourceId);
            }
        }
        return pathToTest;
    }
    /**
     * Reads a whole file into a new array sized from File.length, after turning backslashes into
     * slashes. Returns null if the file cannot be opened or fully read. fileSize2 receives the
     * length only on success.
     */
    static byte[] readFileBytes(String nonStandardFilePath, IntHolder fileSize2) {
        byte[] b;
        int len;
        long filesize;
        RandomAccessFile f;

        nonStandardFilePath = normalizePath(nonStandardFilePath);
        filesize = fileLength(nonStandardFilePath);
        try {
            f = new RandomAccessFile(nonStandardFilePath, "r");
        } catch (Exception e) {
            return null;
        }
        // The size is cast to int, so only files under 2 GB fit in one array.
        len = (int) filesize;

        b = new byte[len];

        try {
            f.readFully(b, 0, len);
        } catch (Exception e) {
            try { f.close(); } catch (Exception ignored) { } return null;
        }

        try { f.close(); } catch (Exception ignored) { }

        if (fileSize2 != null) fileSize2.value = len;

        return b;
    }
    /**
     * Writes each char's code as two upper-case hex digits and keeps only the last two, so a char
     * above 0xFF loses its high byte. For example "AZ" gives "415A".
     */
    static String toHexChars(String str) {
        String s;
        int i, len;

        len = str.length();
        s = "";
        for (i = 0; i < len; i++) {
            s += rightText("00" + Integer.toHexString(str.charAt(i)),2);
        }

        return s.toUpperCase();
    }
    /**
     * Counts only the first char of separator. A null or empty separator counts 0.
     */
    static int countFirstChar(String str, String separator) {
        if (separator == null) return 0;
        if (separator.length() <= 0) return 0;
        return countChar(str, separator.charAt(0));
    }
    /**
     * Builds an upper-case id from the fixed "03" prefix and the device's ANDROID_ID, then appends
     * the CRC-32 text of that string, giving "03-<id>-<crc hex>". The appended CRC lets a reader
     * check that the id was not altered.
     */
    public static String deviceIdentifier(String sSaltAleatorioOuVazio) {
        String s;
        s = "03";
        s += "-" + Settings.System.getString(CDadosCarregados.appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        s = s.toUpperCase();
        s = s + "-" + crc32OfText(s);
        return s;
    }

    /**
     * Converts a UTC date (yyyymmdd) and time (hhmmss with optional ccc) to local time and writes
     * them to data and hora. The fields are set on a local-zone calendar and then shifted by the
     * default zone's offset at that instant, so the result is UTC plus offset. Example: 12:00 UTC
     * in a zone at UTC-3 becomes 09:00.
     */
    static boolean fillDateTimeFields(String dataUtc, String horaUtc, StringHolder data, StringHolder hora) {
        Calendar gmt;
        gmt = Calendar.getInstance();
        gmt.set(
                StringToInt(leftText(dataUtc, 4)),
                StringToInt(middleText(dataUtc, 4, 2)) - 1,
                StringToInt(middleText(dataUtc, 6, 2)),
                StringToInt(leftText(horaUtc, 2)),
                StringToInt(middleText(horaUtc, 2, 2)),
                StringToInt(middleText(horaUtc, 4, 2))
        );
        gmt.set(Calendar.MILLISECOND, StringToInt(middleText(horaUtc, 6, 3)));
        long timeInMillis = gmt.getTimeInMillis();
        // getOffset is negative for zones west of UTC, so adding it moves the time back.
        gmt.setTimeInMillis(timeInMillis + TimeZone.getDefault().getOffset(timeInMillis));
        data.value = formatDateCompact(gmt);
        // Milliseconds appear in hora only when the input time had them.
        hora.value = formatTimeCompact(gmt,!middleText(horaUtc, 6, 3).equals(""));
        return true;
    }
    /**
     * UTF-7 is not among the charsets Java guarantees. If it is unavailable, the method returns
     * "".
     */
    static String encodeUtf7(String value) {
        byte[] arr;
        String result;
        try {
            arr = value.getBytes("UTF-7");
            result = bytesToLatin1String(arr,arr.length);
            return result;
        } catch (UnsupportedEncodingException ignored) { }
        return "";
    }
    /**
     * Counts non-overlapping occurrences, resuming just after each match, so "aaaa" contains "aa"
     * 2 times. Empty text or an empty substring gives 0.
     */
    static int countSubstring(String sDataToCheck, String substr) {
        int n, count;

        if (sDataToCheck.equals("")) return 0;
        if (substr.equals("")) return 0;
        n=sDataToCheck.indexOf(substr);
        if (n<0) {
            return 0;
        } else {
            count=1;
            for (;;) {
                // Skipping by the substring's length is what keeps matches from overlapping.
                n=sDataToCheck.indexOf(substr, n+substr.length()); if (n<0) break;
                count++;
            }
        }
        return count;
    }

    public static String findSerialPortName(int portNumber) {
        int i;
        String[] serialPorts;
        android_serialport_api.SerialPortFinder serialPortsFinder;
        String s="";

        try {
            serialPortsFinder = new android_serialport_api.SerialPortFinder();
            serialPorts=serialPortsFinder.getAllDevicePaths();
            for (i=0; i<serialPorts.length; i++) {
                if (serialPorts[i].equalsIgnoreCase("/dev/ttyS" + intToText(portNumber))) {
                    s = serialPorts[i];
                    break;
                }
            }
            // Trailing digits are compared as text, so "/dev/ttyS01" does not match port 1. With
            // only "/dev/ttyUSB1" listed, port 1 is found by the third pass.
            if (s.equals("")) {
                for (i = 0; i < serialPorts.length; i++) {
                    if (leftText(serialPorts[i], 9).equalsIgnoreCase("/dev/ttyS")) {
                        if (trailingDigits(serialPorts[i]).equals(intToText(portNumber))) {
                            s = serialPorts[i];
                            break;
                        }
                    }
                }
            }
            if (s.equals("")) {
                for (i = 0; i < serialPorts.length; i++) {
                    if (leftText(serialPorts[i], 8).equalsIgnoreCase("/dev/tty")) {
                        if (trailingDigits(serialPorts[i]).equals(intToText(portNumber))) {
                            s = serialPorts[i];
                            break;
                        }
                    }
                }
            }
            if (s.equals("")) {
                for (i = 0; i < serialPorts.length; i++) {
                    if (leftText(serialPorts[i], 5).equalsIgnoreCase("/dev/")) {
                        if (trailingDigits(serialPorts[i]).equals(intToText(portNumber))) {
                            s = serialPorts[i];
                            break;
                        }
                    }
                }
            }
        } catch (Exception ex1) {
            // NADA
        }
        // The fallback name may not exist on the device; opening it is left to the caller.
        if (s.equals("")) s="/dev/ttyS"+intToText(portNumber);
        return s;
    }
    static byte[] toUtf7Bytes(String value) {
        try {
            return value.getBytes("UTF-7");
        } catch (UnsupportedEncodingException ignored) { }
        return null;
    }
    static String LongToString(long l) {
        return String.valueOf(l);
    }
    /**
     * Parses XML text into a DOM, first namespace-aware and, if that fails, again without
     * namespace awareness, where prefixed names need no declarations. External entity features are
     * switched off where the parser supports them, and parsers that do not support them are left
     * as they are. Returns null with a message in errorMessage when both parses fail.
     */
    static Document parseXmlDocument(String xml_contents2, StringHolder errorMessage) {
        DocumentBuilderFactory dbf;
        DocumentBuilder db;
        Document doc_rv;

        dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        } catch (Exception ignored) { }
        try {
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception ignored) { }

        try {
            db = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException e8) {
            if (errorMessage != null) errorMessage.value = "Error creating document builder!\r\n" + e8.getMessage();
            return null;
        }

        try {
            doc_rv = db.parse(new InputSource(new StringReader(xml_contents2)));
        } catch (Exception e3) {
            // The retry reuses the same factory with namespace awareness off, so a document with
            // an undeclared prefix such as "<x:a/>" can still be read.
            try {
                dbf.setNamespaceAware(false);
                db = dbf.newDocumentBuilder();
                doc_rv = db.parse(new InputSource(new StringReader(xml_contents2)));
            } catch (Exception e4) {
                if (errorMessage != null)
                    errorMessage.value = "Error parsing xml!\r\n" + exceptionMessage(e4);
                return null;
            } catch (Error e5) {
                if (errorMessage != null)
                    errorMessage.value = "Error parsing xml!\r\n" + errorMessage(e5);
                return null;
            }
        } catch (Error e5) {
            if (errorMessage != null) errorMessage.value = "Error parsing xml!\r\n" + errorMessage(e5);
            return null;
        }

        return doc_rv;
    }
    public static long uptimeMillis() {
        return SystemClock.uptimeMillis();
    }
    static String longToBinaryText(long l) {
        return Long.toBinaryString(l);
    }
    /**
     * Returns the UTF-8 bytes as one char per byte, so "é" becomes the two chars 0xC3 and 0xA9.
     */
    static String encodeUtf8(String value) {
        byte[] arr;
        String result;
        try {
            arr = value.getBytes("UTF-8");
            result = bytesToLatin1String(arr,arr.length);
            return result;
        } catch (UnsupportedEncodingException ignored) { }
        return "";
    }
    /**
     * Returns the current local date and time as yyyymmddhhmmssccc, 17 chars.
     */
    static String currentDateTimeText() {
        StringHolder hoje, hora;
        hoje = new StringHolder("");
        hora = new StringHolder("");
        fillNowDateTimeMillis(hoje, hora);
        return hoje.value + hora.value;
    }
    /**
     * Upper-case hex with a leading zero only for single-digit values: 10 gives "0A", 255 gives
     * "FF", and 4096 gives "1000".
     */
    static String longToHexByte(long l) {
        String s;
        s = Long.toHexString(l).toUpperCase();
        if (s.length() == 1) {
            return "0" + s;
        } else {
            return s;
        }
    }
    static byte[] toUtf8Bytes(String value) {
        try {
            return value.getBytes("UTF-8");
        } catch (Exception ignored) { }
        return null;
    }
    static String attributeName(Attr attr) {
        if (attr == null) return "";
        return attr.getName();
    }
    /**
     * Pads with spaces or cuts to exactly tamanho chars: ("ab", 4) gives "ab  " and ("abcdef", 4)
     * gives "abcd".
     */
    public static String padRight(String s, int tamanho) {
        if (s.length()>tamanho) {
            s=leftText(s,tamanho);
        } else {
            while (s.length()<tamanho) s=s+" ";
        }
        return s;
    }
    static byte[] toUtf16LeBytes(String value) {
        try {
            return value.getBytes("UTF-16LE");
        } catch (UnsupportedEncodingException ignored) { }
        return null;
    }
    /**
     * Returns the absolute number of whole days between two yyyymmdd dates, as text. Order does
     * not matter, e.g. 20240301 and 20240201 give "29" either way.
     */
    static String daysBetweenDates(String dataInicialIso, String dataFinalIso) {
        Calendar gmt1, gmt2;
        int year, month, day;
        long l;

        year = StringToInt(leftText(dataInicialIso, 4));
        month = StringToInt(middleText(dataInicialIso, 4, 2));
        day = StringToInt(middleText(dataInicialIso, 6, 2));
        gmt1 = Calendar.getInstance();
        // Both dates are set at noon UTC, so their difference is an exact multiple of a day and no
        // daylight-saving change can shift the division.
        gmt1.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        gmt1.set(year, month - 1, day, 12, 0, 0);
        gmt1.set(Calendar.MILLISECOND, 0);

        year = StringToInt(leftText(dataFinalIso, 4));
        month = StringToInt(middleText(dataFinalIso, 4, 2));
        day = StringToInt(middleText(dataFinalIso, 6, 2));
        gmt2 = Calendar.getInstance();
        gmt2.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        gmt2.set(year, month - 1, day, 12, 0, 0);
        gmt2.set(Calendar.MILLISECOND, 0);

        if (gmt1.after(gmt2)) {
            l = (gmt1.getTimeInMillis() -  gmt2.getTimeInMillis()) / 86400000;
        } else {
            l = (gmt2.getTimeInMillis() -  gmt1.getTimeInMillis()) / 86400000;
        }

        if (l<0) l=l*-1;
        return LongToString(l);
    }
    static String attributeValue(Attr attr) {
        if (attr == null) return "";
        return attr.getValue();
    }
    /**
     * Zero-pads i to width digits and keeps only the rightmost width chars, so longer numbers are
     * cut from the left: 42 with width 5 gives "00042", and 123456 with width 4 gives "3456".
     */
    public static String padNumber(int i, int width) {
        String s;
        // For widths above 9 the number is cut first and then padded with as many zeros as needed,
        // e.g. 7 with width 12 gives "000000000007".
        if (width>9) {
            s=rightText(intToText(i),width);
            while (s.length()<width) {
                s="0"+s;
            }
            if (s.indexOf('-')>0) {
                s="-"+s.replace("-","");
            }
        } else {
            // Up to width 9, a fixed nine-zero prefix supplies the padding before the rightmost
            // width chars are taken.
            s="000000000"+intToText(i);
            if (s.indexOf('-')>0) {
                s="-"+s.replace("-","");
            }
            s=rightText(s,width);
        }
        return s;
    }
    /**
     * Acquires a screen-dim wake lock with ON_AFTER_RELEASE and releases it almost at once. The
     * release flag pokes the user activity timer, so the screen stays on a while longer. Any
     * exception is swallowed.
     */
    static void wakeScreen(Context ctx) {
        try {
            PowerManager pm;
            PowerManager.WakeLock wl;
            pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "IdleTimerReset");
                wl.acquire();
                try {
                    Thread.sleep(0, 1);
                } catch (InterruptedException ignored) {
                }
                wl.release();
            }
        } catch (Exception ignored) { }
    }
    /**
     * Turns yyyymmdd into yyyy-mm-dd. Empty input stays empty, and short input yields shorter
     * parts rather than an error.
     */
    static String formatDateIso(String s) {
        if (s.equals(""))
            return "";
        else
            return leftText(s, 4) + "-" + middleText(s, 4, 2) + "-" + middleText(s, 6, 2);
    }
    /**
     * Returns 0 for Sunday through 6 for Saturday, from Calendar's 1-based DAY_OF_WEEK minus one.
     */
    static int dayOfWeek(String sDate) {
        Calendar gmt;
        int year, month, day;

        year = StringToInt(leftText(sDate, 4));
        month = StringToInt(middleText(sDate, 4, 2));
        day = StringToInt(middleText(sDate, 6, 2));
        gmt = Calendar.getInstance();

        // The time of day stays at the current moment, which does not change the weekday.
        gmt.set(year, month - 1, day);
        return gmt.get(Calendar.DAY_OF_WEEK)-1;
    }
    /**
     * Same padding rules as padNumber, but applied to text, so the input is padded as given
     * without parsing.
     */
    static String padNumberText(String s, int width) {
        if (width>9) {
            s=rightText(s,width);
            while (s.length()<width) {
                s="0"+s;
            }
            if (s.indexOf('-')>0) {
                s="-"+s.replace("-","");
            }
        } else {
            s="000000000"+s;
            if (s.indexOf('-')>0) {
                s="-"+s.replace("-","");
            }
            s=rightText(s,width);
        }
        return s;
    }
    /**
     * The ampersand is replaced first, so the ampersands added by the later replacements are not
     * escaped a second time.
     */
    static String escapeXml(String text) {
        String res=text;
        res = res.replace("&", "&amp;");
        res = res.replace("'", "&apos;");
        res = res.replace(">", "&gt;");
        res = res.replace("<", "&lt;");
        res = res.replace("\"", "&quot;");
        return res;
    }
    /**
     * An empty or unsupported encoding name falls back to one char per byte (Latin-1 style)
     * instead of failing.
     */
    static String decodeBytes(byte[] bytes, String encoding_name) {
        if (encoding_name.equals("")) return bytesToLatin1String(bytes, bytes.length);
        try {
            return new String(bytes,encoding_name);
        } catch (Exception e1) {
            return bytesToLatin1String(bytes, bytes.length);
        }
    }
    /**
     * Computes a week number from the day of the year: floor((days + 6) / 7), plus one when the
     * date's weekday comes earlier (Sunday = 0) than January 1's weekday, meaning a new
     * Sunday-based week has started. Example: 2024-01-07 is day 7, floor(13/7) = 1, and Sunday (0)
     * before Monday (1) adds one, so the result is week 2.
     */
    static int weekNumber(String sDate) {
        int year,month,day,days_count,week_day,jan1_week_day;
        double d0;

        year=StringToInt(leftText(sDate,4));
        month=StringToInt(middleText(sDate,4,2));
        day=StringToInt(middleText(sDate,6,2));

        days_count=dayCountFromBase(sDate);
        week_day=dayOfWeek(sDate);
        jan1_week_day=dayOfWeek(LongToString(year)+"0101");

        // Days 1 to 7 give 1, days 8 to 14 give 2, and so on.
        d0 = ((double) (days_count+6))/7.0;
        d0 = Math.floor(d0);

        if (week_day<jan1_week_day) {
            d0++;
        }

        return (int) d0;
    }
    /**
     * Returns the number of UTF-8 bytes, e.g. 2 for "é". -1 would mean UTF-8 is unsupported.
     */
    static int utf8Length(String value) {
        byte[] arr;
        try {
            arr = value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ignored) {
            arr=null;
        }
        if (arr == null) return -1;
        return arr.length;
    }
    /**
     * Returns horaInicial minus horaFinal as hhmmss. Both are parsed as times on the same fixed
     * UTC day, so no zone or DST change affects the result. Example: "103015" minus "081000" gives
     * "022015".
     */
    static String timeDifferenceText(String horaInicial, String horaFinal) {
        long ms,s,m,h;
        Calendar gmt1,gmt2;
        gmt1 = Calendar.getInstance();
        gmt1.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        gmt1.set(
                2000,
                1,
                1,
                StringToInt(leftText(horaInicial, 2)),
                StringToInt(middleText(horaInicial, 2, 2)),
                StringToInt(middleText(horaInicial, 4, 2))
        );
        gmt1.set(Calendar.MILLISECOND, 0);

        gmt2 = Calendar.getInstance();
        gmt2.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        gmt2.set(
                2000,
                1,
                1,
                StringToInt(leftText(horaFinal, 2)),
                StringToInt(middleText(horaFinal, 2, 2)),
                StringToInt(middleText(horaFinal, 4, 2))
        );
        gmt2.set(Calendar.MILLISECOND, 0);

        // The first argument is the later time when a positive difference is wanted.
        ms = gmt1.getTimeInMillis() -  gmt2.getTimeInMillis();

        // The millisecond difference is split into whole hours, then minutes and seconds from what
        // remains.
        h=((long) (ms / (1000*60*60)));
        ms=ms-(h*1000*60*60);
        m=((long) (ms / (1000*60)));
        ms=ms-(m*1000*60);
        s=((long) (ms/1000));
        return padNumber((int) h,2)+ padNumber((int) m,2)+ padNumber((int) s,2);
    }
    /**
     * Allocates an output buffer of the input length plus 50 bytes, tripled when bCrc, and calls
     * NativeDCipher.Decrypt. Only on success are the buffer and its used length (from iXp[0])
     * handed back. The array can be larger than iDataOutLen, so callers must read only that many
     * bytes.
     */
    static boolean decryptNative(String sKey, byte[] byEncryptedData, int iDataInLen, ByteArrayHolder byClearData, IntHolder iDataOutLen, boolean bCrc, boolean bTryV23) {
        byte[] output;
        if (bCrc) {
            output=new byte[(iDataInLen+50)*3];
        } else {
            output=new byte[(iDataInLen+50)];
        }

        boolean b;
        int[] iXp=new int[1];

        b = NativeDCipher.Decrypt(sKey,byEncryptedData,iDataInLen,output,iXp, bCrc, bTryV23);
        if (b) {
            byClearData.data = output;
            iDataOutLen.value = iXp[0];
        }

        return b;
    }
    /**
     * CRC-32 of the file's bytes as upper-case hex, with no padding beyond two digits. Returns ""
     * if the file cannot be read.
     */
    static String fileCrc32Hex(String sPathname) {
        try {
            CRC32 crc = new CRC32();
            FileInputStream f = new FileInputStream(sPathname);
            byte[] buffer = new byte[1024];
            int n;
            while ((n = f.read(buffer)) > 0) {
                crc.update(buffer, 0, n);
            }
            return longToHexByte(crc.getValue()).toUpperCase();
        } catch (Exception ignored) { }
        return "";
    }
    /**
     * Asks the media scanner to index the path, but only for paths under external storage, the
     * public Downloads folder, or the app's external files folder.
     */
    public static void scanMediaFile(Context context, String sPathMinusNumber) {
        if (sPathMinusNumber==null) return;
        try {
            if (sPathMinusNumber.length()==0) return;
            if (context == null) return;
            // Other paths return quietly, and so do a null or empty path and a null context. Any
            // exception, including a null external files folder, is ignored.
            if (!(sPathMinusNumber.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()) || sPathMinusNumber.startsWith(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()) || sPathMinusNumber.startsWith(context.getExternalFilesDir(null).getAbsolutePath()))) return;
            MediaScannerConnection.scanFile(context, new String[] { sPathMinusNumber }, null, null);
        } catch (Exception ignored) { }
    }
    /**
     * Turns hhmmss into hh:mm:ss. Any milliseconds after position 6 are dropped.
     */
    static String formatTimeColon(String s) {
        if (s.equals(""))
            return "";
        else
            return leftText(s, 2) + ":" + middleText(s, 2, 2) + ":" + middleText(s, 4, 2);
    }
    /**
     * Text that is not a double gives 0.
     */
    public static double StringToDouble(String s) {
        double d;
        try {
            d = Double.parseDouble(s);
        } catch (NumberFormatException ex) {
            d = 0;
        }
        return d;
    }
    /**
     * Tries an int first, then falls back to parsing a double and truncating toward zero, so
     * "12.9" gives 12 and "1e3" gives 1000. Text that neither parser accepts gives 0.
     */
    public static int StringToInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException ex) {
            // NADA
        }

        // Values beyond the int range are clamped by the double-to-int cast.
        return (int) StringToDouble(s);
    }
    /**
     * There is no decimal fallback, unlike StringToInt, so "12.5" gives 0.
     */
    public static long StringToLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException ex) {
            // NADA
        }

        return 0;
    }
    /**
     * Reverses escapeText. First <10> and <13> become line feed and carriage return, then each <n>
     * for n from 1 to 255 becomes char n, and finally each <0> becomes a NUL char. For example
     * "a<60>b" gives "a<b".
     */
    static String unescapeTags(String stringWithTags) {
        int n;
        int charAt;
        String testString, uText;

        uText = stringWithTags;
        testString = uText.replace("<10>","\n");
        testString = testString.replace("<13>","\r");
        // The 255 numeric replacements run only when the text contains both '<' and '>'.
        n=testString.indexOf('<');
        if (n>=0) {
            if (testString.indexOf('>')>=0) {
                for (charAt = 1; charAt <= 255; charAt++) {
                    testString = testString.replace("<" + intToText(charAt) + ">", String.valueOf((char) charAt));
                }

            }
        }
        // <0> is handled apart from the numeric loop, replacing the last occurrence each time
        // until none is left.
        do {
            charAt=lastIndexOfText(testString, "<0>");
            if (charAt==-1) break;
            testString=leftText(testString,charAt)+ String.valueOf((char) 0)+rightFrom(testString,charAt+3);
        } while (true);

        uText = testString;

        return uText;
    }
    /**
     * CRC-32 of the first len bytes, as upper-case hex.
     */
    static String crc32Hex(byte[] arrBytes, int len) {
        CRC32 crc = new CRC32();
        crc.update(arrBytes,0,len);
        return longToHexByte(crc.getValue()).toUpperCase();
    }
    /**
     * Shows an OK-only dialog with no title. It builds the dialog directly, so it must run on the
     * UI thread; showDialogOnUiThread covers other threads.
     */
    public static void showMessage(String sMsgText, Context context) {
        showDialog("",sMsgText,context);
    }
    /**
     * Removes spaces only, not tabs or other whitespace.
     */
    public static String trimBoth(String s) {
        return trimLeading(trimTrailing(s));
    }
    /**
     * Inverse of encodeCharsFive: each group of five digits becomes one char, so "00065" gives
     * 'A'. A trailing partial group is ignored.
     */
    static void decodeCharsFive(char[] fiveChars, int len, char[] dst) {
        int i;
        int n;
        String five;
        n = (int) (len / 5);
        for (i = 0; i < n; i++) {
            five = String.valueOf(fiveChars, i*5, 5);
            dst[i] = (char) StringToInt(five);
        }
    }
    /**
     * HMAC-SHA256 of the file's bytes, keyed with the low byte of each password char, returned as
     * upper-case hex. Returns "" on any failure.
     */
    static String hmacSha256File(String sPathName, String password) {
        try {
            Mac sha256Hmac;
            SecretKeySpec key;
            sha256Hmac = Mac.getInstance("hmacSHA256");
            // The key bytes come from stringToBytes, so password chars above 255 keep only their
            // low byte.
            key = new SecretKeySpec(stringToBytes(password), "hmacSHA256");
            sha256Hmac.init(key);

            FileInputStream f = new FileInputStream(sPathName);
            byte[] buffer = new byte[1024];
            int n;

            while ((n = f.read(buffer)) > 0) {
                sha256Hmac.update(buffer, 0, n);
            }
            return bytesToHex(sha256Hmac.doFinal(),"").toUpperCase();
        } catch (Exception ignored) { }
        return "";
    }
    /**
     * Builds a dialog with the theme from CDadosCarregados.dialogTheme. Its OK button does nothing
     * beyond dismissing it.
     */
    public static void showDialog(String title,String message, Context context) {
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(context, CDadosCarregados.dialogTheme);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // NADA
            }
        });
        // The dialog can also be dismissed with the back button.
        builder.setCancelable(true);
        builder.show();
    }
    /**
     * Removes leading spaces. An all-space text gives "".
     */
    public static String trimLeading(String value) {
        int len,i,iPos;
        len=value.length();
        if (len<=0) return value;
        iPos=-1;
        for (i=0; i<len; i++) {
            if (value.charAt(i) != ' ') {
                iPos=i;
                break;
            }
        }
        // Leaving the loop with i equal to len means no non-space char was found.
        if (i==len) return "";
        if (iPos>=0) return rightFrom(value,iPos);
        return value;
    }

    /**
     * Formats with DoubleToString and, when bForceDecPlaces is set, adds a point and zeros until
     * there are exactly decPlaces decimals. For example 2.5 with 2 places gives "2.50", and 3
     * gives "3.00".
     */
    public static String formatDouble(double d, int tamanho, int decPlaces, boolean bForceDecPlaces) {
        String s;

        s=DoubleToString(d,tamanho,decPlaces);

        // Padding never removes digits, because DoubleToString already limited the decimals to
        // decPlaces.
        if (bForceDecPlaces && decPlaces>0) {
            if (s.indexOf('.')<0) s=s+".";
            while (s.length()-1-s.indexOf('.')<decPlaces) s=s+"0";
        }

        // Without forced places, a trailing ".0" is dropped.
        if ((!bForceDecPlaces || decPlaces==0) && s.endsWith(".0")) {
            s=leftText(s,s.length()-2);
        }
        return s;
    }

    /**
     * HMAC-SHA256 of the first len bytes as upper-case hex, keyed like hmacSha256File. Returns ""
     * on failure.
     */
    static String hmacSha256Bytes(byte[] arr, int len, String password) {
        try {
            Mac sha256Hmac;
            SecretKeySpec key;
            sha256Hmac = Mac.getInstance("hmacSHA256");
            key = new SecretKeySpec(stringToBytes(password), "hmacSHA256");
            sha256Hmac.init(key);

            sha256Hmac.update(arr, 0, len);
            return bytesToHex(sha256Hmac.doFinal(),"").toUpperCase();
        } catch (Exception ignored) { }
        return "";
    }
    /**
     * Posts showDialog to the handler's thread and returns at once, without waiting for the dialog
     * to appear or close.
     */
    public static void showDialogOnUiThread(final String title, final String message, final Context context, Handler hDebug) {
        hDebug.post(new Runnable() {
            public void run()
            {
                showDialog(title, message, context);
            }
        });
    }
    /**
     * Removes trailing spaces. An all-space text gives "".
     */
    public static String trimTrailing(String value) {
        int len,i,iPos;
        len=value.length();
        if (len<=0) return value;
        iPos=-1;
        for (i=len-1; i>=0; i--) {
            if (value.charAt(i) != ' ') {
                iPos=i;
                break;
            }
        }
        if (i<0) return "";
        if (iPos>=0) {
            value=leftText(value,iPos+1);
        }
        return value;
    }
    /**
     * Serializes the element and its whole subtree to text without an XML declaration. A null
     * element or any failure gives "".
     */
    static String elementToString(org.w3c.dom.Element element3) {
        String sOutpuText;
        if (element3 == null) return "";
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            StreamResult target = new StreamResult(writer);
            transformer.transform(new DOMSource(element3), target);
            sOutpuText = writer.toString();

            return sOutpuText;
        } catch (Exception ignored) { }
        return "";
    }
    /**
     * MD5 of the file as upper-case hex. Returns "" when the file cannot be read.
     */
    static String md5File(String sPathName) {
        try {
            MessageDigest md;
            md = MessageDigest.getInstance("MD5");

            FileInputStream f = new FileInputStream(sPathName);
            byte[] buffer = new byte[1024];
            int n;

            while ((n = f.read(buffer)) > 0) {
                md.update(buffer, 0, n);
            }
            return bytesToHex(md.digest(),"").toUpperCase();
        } catch (Exception ignored) { }
        return "";
    }
    /**
     * Posts a non-cancelable Yes/No dialog and blocks, polling every 250 ms, until a button sets
     * answer to 1 for Yes or 0 for No. It must not be called on the handler's own thread, because
     * the posted dialog could then never run and the loop would not end.
     */
    public static void askYesNoOnUiThread(String title,String message, Context context, Handler hDebug, IntHolder answer) {
        // -1 marks that no button has been pressed yet; the loop below waits while the value stays
        // negative.
        answer.value=-1;
        hDebug.post(new Runnable() {
            public void run()
            {
                AlertDialog.Builder builder;

                builder = new AlertDialog.Builder(context, CDadosCarregados.dialogTheme);
                builder.setMessage(message);
                builder.setTitle(title);
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        answer.value=1;
                    }
                });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        answer.value=0;
                    }
                });
                // Making the dialog non-cancelable ensures one of the two buttons ends the wait.
                builder.setCancelable(false);
                builder.show();
            }
        });

        while (answer.value<0) {
            sleepMillis(250);
        }
    }
    /**
     * Rotates the bitmap to match the file's EXIF orientation for 90, 180 and 270 degrees. Other
     * orientations, including mirrored ones, return the bitmap unchanged.
     */
    static Bitmap rotateBitmapByExif(Bitmap bmp, String sFilePathName) {
        try {
            ExifInterface ei = new ExifInterface(sFilePathName);
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            Matrix matrix = new Matrix();

            switch(orientation) {

                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90F);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180F);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270F);
                    break;

                // A missing or undefined orientation tag also lands here.
                default:
                    return bmp;
            }

            Bitmap rc;
            // createBitmap with a filter builds a new rotated copy. On out of memory or any read
            // error, the original bitmap is returned.
            rc = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            if (rc != null) return rc;
        } catch (Exception | OutOfMemoryError ignored) { }
        return bmp;
    }
    /**
     * Serializes the element and inserts sChildrenContent as its content. With empty content, the
     * plain serialization is returned.
     */
    static String elementWithContent(org.w3c.dom.Element element, String sChildrenContent) {
        if (element == null) return "";
        if (sChildrenContent.equals("")) return elementToString(element);

        String s, sNew, sElementName;

        s=elementToString(element);
        sElementName=element.getTagName();

        // A self-closing tag such as <a x="1"/> is opened up: the "/>" becomes ">", then the
        // content and </a> follow.
        if (s.endsWith("/>")) {
            sNew=leftText(s,s.length()-2)+">"+sChildrenContent+"</"+sElementName+">";
        } else {
            // Otherwise the start tag up to its first '>' is kept, and the element's own
            // serialized children are replaced by the new content.
            sNew=leftText(s,s.indexOf('>')+1)+sChildrenContent+"</"+sElementName+">";
        }

        return sNew;
    }
    /**
     * MD5 of the first length bytes as upper-case hex.
     */
    static String md5Hex(byte[] data, int length) {
        try {
            MessageDigest md;
            md = MessageDigest.getInstance("MD5");
            md.update(data,0, length);
            return bytesToHex(md.digest(),"").toUpperCase();
        } catch (Exception ignored) { }
        return "";
    }
    /**
     * Inverse of fillDateTimeFields: reads a local date and time, subtracts the default zone's
     * offset, and writes the UTC date and time. For example 09:00 in a zone at UTC-3 gives 12:00
     * UTC.
     */
    static boolean fillUtcDateTime(String data, String hora, StringHolder dataUtc, StringHolder horaUtc) {
        Calendar gmt;
        gmt = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        gmt.set(
                StringToInt(leftText(data, 4)),
                StringToInt(middleText(data, 4, 2)) - 1,
                StringToInt(middleText(data, 6, 2)),
                StringToInt(leftText(hora, 2)),
                StringToInt(middleText(hora, 2, 2)),
                StringToInt(middleText(hora, 4, 2)));
        gmt.set(Calendar.MILLISECOND, StringToInt(middleText(hora, 6, 3)));
        long timeInMillis = gmt.getTimeInMillis();
        // Subtracting a negative offset moves the time forward, as in the example.
        gmt.setTimeInMillis(timeInMillis - TimeZone.getDefault().getOffset(timeInMillis));
        dataUtc.value = formatDateCompact(gmt);
        horaUtc.value = formatTimeCompact(gmt,!middleText(hora, 6, 3).equals(""));
        return true;
    }
    /**
     * Same buffer rule as decryptNative (input length plus 50, tripled with bCrc) around
     * NativeDCipher.Encrypt. The output array and its used length are set only on success.
     */
    static boolean encryptNative(String sKey, byte[] operando1, int iZeroTerminatedOperando1Len, ByteArrayHolder byEncryptedData, IntHolder iDataOutLen, boolean bCrc, boolean bTryV23) {
        byte[] output;
        if (bCrc) {
            output=new byte[(iZeroTerminatedOperando1Len+50)*3];
        } else {
            output=new byte[(iZeroTerminatedOperando1Len+50)];
        }
        boolean b;

        int[] iXp=new int[1];

        b = NativeDCipher.Encrypt(sKey,operando1,iZeroTerminatedOperando1Len,output,iXp, bCrc, bTryV23);
        if (b) {
            byEncryptedData.data = output;
            iDataOutLen.value = iXp[0];
        }
        return b;
    }
    /**
     * Reads the whole file and derives a 256-bit key from it with KdfGenerator over HMAC-SHA256,
     * passing the file bytes, the password bytes and iIterations to init. Returns the key as
     * upper-case hex, or "" on any failure.
     */
    static String cipherFileHash(String sPathToHash, String sPwd, int iIterations) {
        int  size;
        byte[] b;
        long filesize;
        RandomAccessFile f;
        KdfGenerator conMac;

        try {
            filesize = fileLength(sPathToHash);
            f = new RandomAccessFile(sPathToHash, "r");

            size = (int) filesize;
            b = new byte[size];
            f.readFully(b, 0, size);
            f.close();

            // The whole file is held in memory, so its size must fit in one int-sized array.
            conMac = new KdfGenerator(new org.bouncycastle.crypto.macs.HMac(new org.bouncycastle.crypto.digests.SHA256Digest()));
            conMac.init(b, stringToBytes(sPwd), iIterations);
            org.bouncycastle.crypto.params.KeyParameter params = (org.bouncycastle.crypto.params.KeyParameter) conMac.generateDerivedMacParameters(256);
            b = params.getKey();
            return bytesToHex(b, "").toUpperCase();
        } catch (Exception e1) {
            return "";
        }
    }
    /**
     * Writes the low byte of each of the first len chars into bytes from offset on. The array must
     * have room for offset + len.
     */
    static void copyCharsToBytes(String str, int len, byte[] bytes, int offset) {
        int i;
        for (i=0; i<len; i++) {
            bytes[i+offset]=(byte) str.charAt(i);
        }
    }
    /**
     * Treats each char as one byte and decodes those bytes as UTF-7.
     */
    static String decodeUtf7Text(String utf7) {
        byte[] b;
        b = stringToBytes(utf7);
        return decodeUtf7(b);
    }
    /**
     * Uses toString when there is no message, otherwise the message plus toString on a new line,
     * so the error's class name is always in the text.
     */
    static String errorMessage(Error e5) {
        if (e5.getMessage()==null) {
            return e5.toString();
        } else {
            return e5.getMessage() + "\r\n" + e5.toString();
        }
    }
    /**
     * Same derivation as cipherFileHash, but over the first argument's bytes as given; len is not
     * passed to init.
     */
    static String cipherBytesHash(byte[] bytes, int len, String sPwd, int iIterations) {
        byte[] b;
        KdfGenerator conMac;

        try {
            conMac = new KdfGenerator(new org.bouncycastle.crypto.macs.HMac(new org.bouncycastle.crypto.digests.SHA256Digest()));
            conMac.init(bytes, stringToBytes(sPwd),iIterations);
            org.bouncycastle.crypto.params.KeyParameter params = (org.bouncycastle.crypto.params.KeyParameter) conMac.generateDerivedMacParameters(256);
            b=params.getKey();
            return bytesToHex(b,"").toUpperCase();
        } catch (Exception ignored) { }
        return "";
    }
    /**
     * Turns every backslash into a forward slash.
     */
    public static String normalizePath(String path) {
        return path.replace('\\','/');
    }
    /**
     * Decodes all the bytes as UTF-7; a null array gives "".
     */
    static String decodeUtf7(byte[] bytes) {
        if (bytes==null) return "";
        return decodeUtf7Prefix(bytes,bytes.length);
    }
    /**
     * Round trip through bytes: the low byte of each char is kept, then decoded as ISO-8859-1.
     */
    static String latin1TextOf(String iso88591) {
        byte[] b;
        b = stringToBytes(iso88591);
        return bytesToLatin1(b);
    }
    /**
     * Same text rule as errorMessage, for exceptions.
     */
    static String exceptionMessage(Exception e4) {
        if (e4.getMessage()==null) {
            return e4.toString();
        } else {
            return e4.getMessage() + "\r\n" + e4.toString();
        }
    }
    /**
     * SHA-256 digest of the file as upper-case hex. Returns "" if the digest cannot be created or
     * the file cannot be read.
     */
    static String sha256File(String sPathToHash) {
        MessageDigest conMac;

        try {
            conMac = MessageDigest.getInstance("SHA256");

            FileInputStream f = new FileInputStream(sPathToHash);
            byte[] buffer = new byte[1024];
            int n;

            while ((n = f.read(buffer)) > 0) {
                conMac.update(buffer, 0, n);
            }
            return bytesToHex(conMac.digest(),"").toUpperCase();
        } catch (Exception ignored) { }
        return "";
    }
    // Newton iteration for the n-th root of x
    static double nthRoot(double x, int n) {
        // The loop halves eps until 1 + eps/2 rounds to 1, which leaves the machine epsilon, about
        // 2.2e-16. Ten times that value is the relative stop tolerance.
        final double EPSILON;
        {
            double eps;
            eps = 1.0;
            do {
                eps = (eps / 2.0);
            } while ((1.0 + (eps / 2.0)) != 1.0);
            EPSILON = (eps * 10);
        }

        double i, xPrev;
        // Zero, n below 1 and even roots of negative numbers are settled before iterating. Odd
        // roots of negative numbers converge to a negative value.
        if (x == 0) return 0;
        if (n < 1) {
            // N'ao existe raiz para n&lt;1
            return Double.NaN;
        }
        if (x<0) {
            if ((n & 1) == 0) return Double.NaN; // Raiz par de número negativo
        }
        i = 1;  // Chute inicial (pode ser qualquer outro valor diferente de 0)
        // Newton step for f(i) = i^n - x: i becomes ((n-1)i + x / i^(n-1)) / n. For x = 27 and n =
        // 3 the estimates go 1, 9.67, 6.54 and so on toward 3. The loop stops when a step changes
        // the estimate by less than the tolerance relative to its size.
        do {
            xPrev = i;
            i = ((n-1)*i + x/Math.pow(i, n-1) )/n;
        } while (Math.abs( xPrev - i ) >= EPSILON * Math.abs( i ) );
        return i;
    }

    /**
     * Decodes the first prefixLen bytes as UTF-7. A null array or a missing charset gives "".
     */
    static String decodeUtf7Prefix(byte[] bytes, int prefixLen) {
        String asciiS;
        if (bytes==null) return "";
        try {
            asciiS = new String(bytes,0,prefixLen,"UTF-7");
            return asciiS;
        } catch (UnsupportedEncodingException ignored) { }
        return "";
    }
    /**
     * Decodes all the bytes as ISO-8859-1; a null array gives "".
     */
    static String bytesToLatin1(byte[] bytes) {
        if (bytes==null) return "";
        return latin1Prefix(bytes, bytes.length);
    }
    /**
     * Returns the text between startText and endText only when argument starts and ends with them,
     * ignoring case. For example ("<", "<abc>", ">") gives "abc", and anything else gives "".
     */
    static String extractBetween(String startText, String argument, String endText) {
        return stripWrapper(startText, argument, endText, true);
    }
    /**
     * SHA-256 of the first len bytes as upper-case hex.
     */
    static String sha256Hex(byte[] input, int len) {
        MessageDigest conMac;

        try {
            conMac = MessageDigest.getInstance("SHA256");
            conMac.update(input,0, len);
            return bytesToHex(conMac.digest(),"").toUpperCase();
        } catch (Exception ignored) { }
        return "";
    }
    /**
     * Normalizes numeric text through a double with up to 10 decimals, so "007.50" gives "7.5".
     * null, empty or unparsable text gives "0".
     */
    static String formatNumberText(String sNumberString) {
        if (sNumberString == null) return "0";
        if (sNumberString.equals("")) return "0";
        try {
            String temp = DoubleToString(StringToDouble(sNumberString), 30, 10);
            if (temp.length() == 0) return "0";
            // A trailing ".0" is removed so whole numbers print without a fraction.
            if (temp.endsWith(".0")) temp = leftText(temp, temp.length() - 2);
            return temp;
        } catch (Exception ignored) { }
        return "0";
    }
    /**
     * Keeps the low byte of each char, then decodes the bytes as UTF-8, skipping a BOM.
     */
    static String utf8TextOf(String utf8) {
        byte[] b;
        b = stringToBytes(utf8);
        return utf8Text(b);
    }

    /**
     * Decodes the first prefixLen bytes as ISO-8859-1, so every byte maps to the char with the
     * same value.
     */
    static String latin1Prefix(byte[] bytes, int prefixLen) {
        String asciiS;
        if (bytes==null) return "";
        try {
            asciiS = new String(bytes,0,prefixLen,"ISO-8859-1");
            return asciiS;
        } catch (UnsupportedEncodingException ignored) { }
        return "";
    }
    // With bBothEnds the text must start with startText and end with endText; otherwise it is cut at the first endText
    static String stripWrapper(String startText, String wrapped, String endText, boolean bBothEnds) {
        int startText_len, endText_len;
        String content_between;
        String s;

        startText_len=startText.length();
        endText_len=endText.length();
        // Both ends are compared case-insensitively. With "<" and ">", "<abc>" gives "abc", while
        // "<abc" gives "".
        if (bBothEnds) {
            if (leftText(wrapped, startText_len).compareToIgnoreCase(startText) == 0 && rightText(wrapped, endText_len).compareToIgnoreCase(endText) == 0) {
                s = rightFrom(wrapped, startText_len);
                s = leftText(s, s.length() - endText_len);
                return s;
            }
        } else {
            // Without bBothEnds only the length of startText is skipped, and the text up to the
            // first endText after it is returned: ("ab", "xxHELLO;rest", ";") gives "HELLO". When
            // endText is absent the result is "".
            s=rightFrom(wrapped, startText_len);
            if (s.indexOf(endText)>=0) {
                content_between = s;
                content_between = leftText(content_between, s.indexOf(endText));
                return content_between;
            }
        }
        return "";
    }
    /**
     * Converts hex text to binary digits. Input under 8 hex digits goes through one long and has
     * no leading zeros. Longer input is converted two hex digits at a time from the right, each
     * padded to 8 bits, so "0A0B0C0D" gives "00001010000010110000110000001101".
     */
    static String hexToBinaryText(String argument) {
        String sBinaryBigN;
        String sRight;
        String result;

        // For example "1F" takes this path and gives "11111".
        if (argument.length()<8) {
            return longToBinaryText(parseHexLong(argument));
        }

        result="";
        for (;;) {
            sRight=rightText(argument,2);
            argument=leftText(argument,argument.length()-2);
            sBinaryBigN = longToBinaryText(parseHexLong(sRight));
            // Padding each byte to 8 bits keeps the bit positions of every byte intact.
            sBinaryBigN = rightText("00000000"+sBinaryBigN,8);
            result=sBinaryBigN+result;
            if (argument.length()<=0) {
                break;
            }
        }

        return result;
    }
    // PCX run-length encoding
    static void runLengthEncode(byte[] bytes, int len, ByteBuffer bbuf2) {
        int i;
        byte byLast, runCount;
        byte by;

        // len must be at least 1, because the first byte starts the first run.
        byLast=bytes[0];
        runCount=1;

        // i is advanced inside the loop body as each byte is read.
        for (i=1;i<len;) {
            by=bytes[i++];
            // A run grows while the byte repeats, up to 63, the largest count that fits in the low
            // six bits of a count byte.
            if (by==byLast && runCount<63) {
                runCount++;
            } else {
                // A count byte (0xC0 | count) is written for runs longer than one and for single
                // bytes whose top two bits are set, so such a data byte is never read as a count.
                // Three 0x00 bytes give C3 00, and one 0xC5 byte gives C1 C5.
                if (runCount>1 || (byLast & 0xC0)==0xC0) {
                    bbuf2.put((byte) (runCount | 0xC0));
                }
                bbuf2.put(byLast);
                byLast=by;
                runCount=1;
            }
        }

        // The last run is flushed after the loop using the same rule.
        if (runCount>1 || (byLast & 0xC0)==0xC0) {
            bbuf2.put((byte) (runCount | 0xC0));
        }
        bbuf2.put(byLast);
    }
    /**
     * Decodes all the bytes as UTF-8, dropping a leading BOM; a null array gives "".
     */
    static String utf8Text(byte[] bytes) {
        if (bytes==null) return "";
        return utf8TextWithBom(bytes,bytes.length);
    }
    /**
     * Adds days (or subtracts them, with a negative count) on a local calendar and returns
     * yyyymmdd, rolling over months and years. For example "20240228" plus 2 gives "20240301".
     */
    static String addDaysToDate(String sDate, int iDaysToAdd) {
        int year, month, day;
        Calendar gmt;
        year=StringToInt(leftText(sDate,4));
        month=StringToInt(middleText(sDate,4,2));
        day=StringToInt(middleText(sDate,6,2));
        gmt=Calendar.getInstance();
        gmt.set(year,month-1,day);
        gmt.add(Calendar.DATE,iDaysToAdd);
        return formatDateCompact(gmt);
    }
    /**
     * Returns the text before the first separator, or the whole text when the separator is absent.
     */
    static String textBefore(String text, String separator) {
        int n;
        n=text.indexOf(separator);
        if (n<0) return text;
        return leftText(text,n);
    }
    /**
     * Parses hex pairs into bytes.
     */
    static byte[] hexToBytes(String sHex) {
        byte[] b;
        String sTwoHexChars;
        int offset;

        // Odd-length input gets a leading zero, so "ABC" is read as 0A BC.
        if (sHex.length() % 2==1) {
            sHex = "0" + sHex;
        }

        b = new byte[sHex.length()/2];
        offset=0;
        sTwoHexChars = middleText(sHex, offset, 2);
        int n=-1;
        // Parsing stops at the first pair that is not hex, and the remaining bytes stay 0.
        while (!sTwoHexChars.equals("")) {
            n++;
            try {
                b[n] = (byte) Short.parseShort(sTwoHexChars, 16);
            } catch (Exception e) {
                break;
            }
            offset+=2;
            sTwoHexChars = middleText(sHex, offset, 2);
        }

        return b;
    }
    /**
     * Packs one bit per input byte, most significant bit first, testing bit nUsedBits of each
     * byte. With nUsedBits 0, the bytes 1, 0, 1 give 0xA0. packedBytes needs (len + 7) / 8 bytes,
     * and a partial last byte keeps its unused low bits 0.
     */
    static void packBits(byte[] bytes, int len, byte[] packedBytes, int nUsedBits) {
        int i;
        int bitsMask;
        int n, iByte;

        n=-1;

        bitsMask=1 << nUsedBits;
        iByte = -1;

        for (i=0; i<len; i++) {
            // A new output byte is started and cleared every eight input bytes.
            if (iByte<0) {
                iByte = 7;
                n++;
                packedBytes[n] = 0;
            }
            if ((bytes[i] & bitsMask) != 0) {
                packedBytes[n] |= 1 << iByte;
            }
            iByte--;
        }
    }
    /**
     * Decodes len bytes as UTF-8.
     */
    static String utf8TextWithBom(byte[] bytes, int len) {
        byte b1u,b2u,b3u;
        int bomlen;

        if (bytes==null) return "";
        bomlen=3;
        try {
            if (len < bomlen) {
                bomlen=0;
            } else {
                b1u = (byte) 0xEF;
                b2u = (byte) 0xBB;
                b3u = (byte) 0xBF;
                // The BOM bytes EF BB BF are skipped when they open the data. With fewer than
                // three bytes nothing is skipped.
                if (bytes[0] != b1u || bytes[1] != b2u || bytes[2] != b3u) {
                    bomlen=0;
                }
            }
            return new String(bytes,bomlen,len-bomlen,"UTF-8");
        } catch (UnsupportedEncodingException ignored) { }
        return "";
    }
    /**
     * Deletes a folder. Files directly inside it are deleted; subfolders are handled recursively
     * only with bDeleteContent, and without it a remaining subfolder makes the final delete fail.
     * Returns false at the first failed step, leaving what was not yet deleted in place.
     */
    static boolean deleteDirectory(String sPathName, boolean bDeleteContent) {
        File f2;
        File[] fArr;
        boolean b;
        int i;
        f2 = new File(sPathName);
        // A path that is not a folder, including one that does not exist, gives false.
        if (!f2.isDirectory()) return false;
        if (!f2.exists()) return false;
        fArr = f2.listFiles();
        if (fArr!=null) {
            for (i = 0; i < fArr.length; i++) {
                // The "." and ".." names are skipped so the recursion cannot climb to the parent
                // or loop on itself.
                if (fArr[i].getName().equals(".") || fArr[i].getName().equals("..")) continue;
                if (fArr[i].isDirectory()) {
                    if (bDeleteContent) {
                        b = deleteDirectory(fArr[i].getAbsolutePath(), true);
                        if (!b) return false;
                        b = fArr[i].delete();
                        if (!b) return false;
                    }
                } else {
                    b = fArr[i].delete();
                    if (!b) return false;
                }
            }
        }
        b = f2.delete();
        if (!b) return false;
        return true;
    }
    /**
     * Returns the text after the first occurrence of headerName, skipping exactly one char, so it
     * suits one-char separators such as ":". Without a match the whole text is returned.
     */
    static String textAfterColon(String str, String headerName) {
        int n;
        n=str.indexOf(headerName);
        if (n<0) {
            return str;
        } else {
            n=n+1;
            return rightFrom(str,n);
        }
    }
    /**
     * Empty or invalid hex gives 0, and so do values above 7FFFFFFFFFFFFFFF, which Long.parseLong
     * rejects.
     */
    static long parseHexLong(String hex) {
        if (hex.equals("")) return 0;
        try {
            return Long.parseLong(hex, 16);
        } catch (Exception ignored) { }
        return 0;
    }
    static void inspectPowerManager(Context ctx) {
        PowerManager pm;
        pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
    }

    /**
     * Reads a date laid out as sFormat from s and returns yyyymmdd. Each part is read at the
     * position where its token appears in sFormat, trying the longest token first. With
     * "DD/MM/YYYY", "25/12/2024" gives "20241225". Empty s or format returns s unchanged.
     */
    static String formatDateWithPattern(String s, String sFormat) {
        int n;
        String year, month, days;

        if (s == null) return "";
        if (sFormat == null) return s;
        if (s.equals("") || sFormat.equals("")) {
            return s;
        } else {
            // Short year tokens are completed with "2", "20" or "200", so YY with "24" gives 2024.
            // With no Y token at all the year is 2000.
            n = sFormat.indexOf("YYYY");
            if (n >= 0) {
                year = padNumber(StringToInt(middleText(s, n, 4)), 4);
            } else {
                n = sFormat.indexOf("YYY");
                if (n >= 0) {
                    year = "2" + padNumber(StringToInt(middleText(s, n, 3)), 3);
                } else {
                    n = sFormat.indexOf("YY");
                    if (n >= 0) {
                        year = "20" + padNumber(StringToInt(middleText(s, n, 2)), 2);
                    } else {
                        n = sFormat.indexOf("Y");
                        if (n >= 0) {
                            year = "200" + intToText(StringToInt(middleText(s, n, 1)));
                        } else {
                            year = "2000";
                        }
                    }
                }
            }
            // A one-letter M or D gets a leading zero. A missing month or day token gives 01.
            n = sFormat.indexOf("MM");
            if (n >= 0) {
                month = padNumber(StringToInt(middleText(s, n, 2)), 2);
            } else {
                n = sFormat.indexOf("M");
                if (n >= 0) {
                    month = "0" + intToText(StringToInt(middleText(s, n, 1)));
                } else {
                    month = "01";
                }
            }
            n = sFormat.indexOf("DD");
            if (n >= 0) {
                days = padNumber(StringToInt(middleText(s, n, 2)), 2);
            } else {
                n = sFormat.indexOf("D");
                if (n >= 0) {
                    days = "0" + intToText(StringToInt(middleText(s, n, 1)));
                } else {
                    days = "01";
                }
            }

        }
        s = year + month + days;
        return s;
    }
    /**
     * Takes a yyyymmdd date and writes its parts into sFormat, replacing YYYY, YYY, YY, MM and DD.
     * For example "20241225" with "DD/MM/YYYY" gives "25/12/2024".
     */
    static String formatDatePattern(String s, String sFormat) {
        int n;
        String year, month, days;

        if (s == null) return "";
        if (sFormat == null) return s;
        if (sFormat.equals("")) return s;
        // An empty date returns "" unless the format contains both '(' and ')'. In that case the
        // tokens are replaced by nothing, so "(DD/MM/YYYY)" gives "(//)".
        if (s.equals("")) {
            n=sFormat.indexOf('(');
            if (n>=0) {
                n=sFormat.indexOf(')');
            }
            if (n<0) return s;
        }
        year = leftText(s,4);
        month = middleText(s,4,2);
        days = middleText(s,6,2);
        // A date shorter than yyyymmdd gets month or day 01 when that part is missing, and a zero
        // in front of a one-digit part.
        if (month.equals("") && !s.equals("")) {
            month="01";
        } else {
            if (month.length()==1) {
                month = "0"+month;
            }
        }
        if (days.equals("") && !s.equals("")) {
            days="01";
        } else {
            if (days.length()==1) {
                days = "0"+days;
            }
        }
        // Longer year tokens are replaced first, so YYYY is not taken as two YY tokens.
        s=sFormat.replace("YYYY",year);
        s=s.replace("YYY",rightText(year,3));
        s=s.replace("YY",rightText(year,2));
        s=s.replace("MM",month);
        s=s.replace("DD",days);
        return s;
    }
    /**
     * Returns field iFieldL (0-based) of sText split by cSeparator. ("a;b;c", 1, ';') gives "b",
     * index 2 gives "c", and index 3 gives "". Adjacent separators produce empty fields, and text
     * without a separator is field 0.
     */
    public static String splitCharField(String sText, int iFieldL, char cSeparator) {

        int n, nNext, i;
        n = sText.indexOf(cSeparator);
        if (n < 0) {
            if (iFieldL == 0) {
                return sText;
            } else {
                return "";
            }
        }
        if (iFieldL == 0) {
            return leftText(sText, n);
        }
        // n points at the separator before the current field, and i counts the fields passed so
        // far.
        i = 1;
        for (;;) {
            nNext = sText.indexOf(cSeparator, n + 1);
            if (nNext < 0) {
                if (i == iFieldL) {
                    return rightFrom(sText, n + 1);
                }
                return "";
            }
            i++;
            if (i > iFieldL) {
                if (nNext < 0) {
                    return rightFrom(sText, n + 1);
                } else {
                    return middleText(sText, n + 1, nNext - n - 1);
                }
            }
            n = nNext;
        }
    }
    /**
     * Turns each hex pair into one char. With bEscapeTags each char is written in escapeText form,
     * with control chars, '<' and '"' as <n>, so "41000A" gives "A<0><10>". Conversion stops at
     * the first pair that is not hex.
     */
    static String hexToText(String hexDataNotOnlyPrintable, boolean bEscapeTags) {
        String sTwoHexChars;
        int offset;
        int base10_value;
        String sResult;

        sResult="";

        sTwoHexChars=middleText(hexDataNotOnlyPrintable,0,2);
        if (hexDataNotOnlyPrintable.length()%2==1) hexDataNotOnlyPrintable="0"+hexDataNotOnlyPrintable;

        offset=0;
        while (!sTwoHexChars.equals("")) {
            try {
                base10_value = Integer.parseInt(sTwoHexChars, 16);
            } catch (Exception e9) {
                break;
            }
            // Zero is written as "<0>" explicitly, matching the form unescapeTags restores last.
            if (bEscapeTags) {
                if (base10_value==0) {
                    sResult += "<0>";
                } else {
                    sResult += escapeText(String.valueOf((char) base10_value), false);
                }
            } else {
                sResult += String.valueOf((char) base10_value);
            }
            offset+=2;
            sTwoHexChars=middleText(hexDataNotOnlyPrintable,offset,2);
        }
        return sResult;
    }
    static void scanPowerManager(Context ctx) {
        PowerManager pm;
        pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
    }
    /**
     * Like formatDateWithPattern, but also reads the time tokens HH/H, MI, SS/S and CCC/CC/C,
     * returning yyyymmddhhmmssccc (17 chars). Minutes use MI because MM is the month. Example:
     * "DD/MM/YYYY HH:MI AM/PM" with "25/12/2024 03:15 PM" gives "20241225151500000".
     */
    static String formatFullDateTime(String s, String sFormat) {
        int n;
        String hours, hours2, minutes, seconds, milliseconds;
        String year, month, days;

        if (s == null) return "";
        if (sFormat == null) return s;
        if (s.equals("") || sFormat.equals("")) {
            return s;
        } else {
            n = sFormat.indexOf("HH");
            if (n >= 0) {
                hours = padNumber(StringToInt(middleText(s, n, 2)), 2);
            } else {
                n = sFormat.indexOf("H");
                if (n >= 0) {
                    hours = "0" + intToText(StringToInt(middleText(s, n, 1)));
                } else {
                    hours = "00";
                }
            }
            // There is no one-letter minute token, since M belongs to the month.
            n = sFormat.indexOf("MI");
            if (n >= 0) {
                minutes = padNumber(StringToInt(middleText(s, n, 2)), 2);
            } else {
                minutes = "00";
            }
            n = sFormat.indexOf("SS");
            if (n >= 0) {
                seconds = padNumber(StringToInt(middleText(s, n, 2)), 2);
            } else {
                n = sFormat.indexOf("S");
                if (n >= 0) {
                    seconds = "0" + intToText(StringToInt(middleText(s, n, 1)));
                } else {
                    seconds = "00";
                }
            }
            n = sFormat.indexOf("CCC");
            if (n >= 0) {
                milliseconds = padNumber(StringToInt(middleText(s, n, 3)), 3);
            } else {
                n = sFormat.indexOf("CC");
                if (n >= 0) {
                    milliseconds = "0" + padNumber(StringToInt(middleText(s, n, 2)), 2);
                } else {
                    n = sFormat.indexOf("C");
                    if (n >= 0) {
                        milliseconds = "00" + intToText(StringToInt(middleText(s, n, 1)));
                    } else {
                        milliseconds = "000";
                    }
                }
            }

            // hours keeps the 12-hour value read from s, and hours2 holds the 24-hour value placed
            // in the result.
            hours2 = hours;
            // With AM/PM in the format, PM adds 12 to any hour except 12, and 12 AM becomes 00.
            // When neither marker is found, 12 is also read as 00.
            if (sFormat.indexOf("AM/PM") > 0) {
                if (s.indexOf("PM") > 0) {
                    if (hours.equals("12")) {
                    } else {
                        hours2 = padNumber(StringToInt(hours) + 12, 2);
                    }
                } else if (s.indexOf("AM") > 0) {
                    if (hours.equals("12")) {
                        hours2 = "00";
                    } else {
                    }
                } else {
                    // Não tem
                    if (hours.equals("12")) {
                        hours2 = "00";
                    }
                }
            }

            // The date part is read exactly as in formatDateWithPattern.
            n = sFormat.indexOf("YYYY");
            if (n >= 0) {
                year = padNumber(StringToInt(middleText(s, n, 4)), 4);
            } else {
                n = sFormat.indexOf("YYY");
                if (n >= 0) {
                    year = "2" + padNumber(StringToInt(middleText(s, n, 3)), 3);
                } else {
                    n = sFormat.indexOf("YY");
                    if (n >= 0) {
                        year = "20" + padNumber(StringToInt(middleText(s, n, 2)), 2);
                    } else {
                        n = sFormat.indexOf("Y");
                        if (n >= 0) {
                            year = "200" + intToText(StringToInt(middleText(s, n, 1)));
                        } else {
                            year = "2000";
                        }
                    }
                }
            }
            n = sFormat.indexOf("MM");
            if (n >= 0) {
                month = padNumber(StringToInt(middleText(s, n, 2)), 2);
            } else {
                n = sFormat.indexOf("M");
                if (n >= 0) {
                    month = "0" + intToText(StringToInt(middleText(s, n, 1)));
                } else {
                    month = "01";
                }
            }
            n = sFormat.indexOf("DD");
            if (n >= 0) {
                days = padNumber(StringToInt(middleText(s, n, 2)), 2);
            } else {
                n = sFormat.indexOf("D");
                if (n >= 0) {
                    days = "0" + intToText(StringToInt(middleText(s, n, 1)));
                } else {
                    days = "01";
                }
            }

        }
        s = year + month + days + hours2 + minutes + seconds + milliseconds;
        return s;
    }
    /**
     * Writes a yyyymmddhhmmssccc value into sFormat. Time tokens are replaced first and date
     * tokens after. With AM/PM in the format the hour becomes 12-hour: 00 gives 12 AM, 13 gives 01
     * PM, 12 gives 12 PM. Example: "20241225153005123" with "DD/MM/YYYY HH:MI AM/PM" gives
     * "25/12/2024 03:30 PM".
     */
    static String formatTimestampPattern(String s, String sFormat) {
        String sNew, hours, minutes, seconds, milliseconds;
        String year, month, days;

        if (s == null) return "";
        if (sFormat == null) return s;
        if (sFormat.equals("")) return s;
        if (s.equals("")) {
            if (sFormat.indexOf('(')>=0) {
                if (sFormat.indexOf(')')>=0) {
                    // NADA
                } else {
                    return s;
                }
            } else {
                return s;
            }
        }
        // Missing parts of a short value come out empty and are padded below.
        year = leftText(s,4);
        month = middleText(s,4,2);
        days = middleText(s,6,2);
        hours = middleText(s,8,2);
        minutes = middleText(s,10,2);
        seconds = middleText(s,12,2);
        milliseconds = middleText(s,14,3);

        if (month.equals("") && !s.equals("")) {
            month="01";
        } else {
            if (month.length()==1) {
                month = "0"+month;
            }
        }
        if (days.equals("") && !s.equals("")) {
            days="01";
        } else {
            if (days.length()==1) {
                days = "0"+days;
            }
        }

        if (s.equals("")) {
        } else {
            hours=rightText("00"+hours,2);
            minutes=rightText("00"+minutes,2);
            seconds=rightText("00"+seconds,2);
            milliseconds=rightText("000"+milliseconds,3);
        }
        sNew=sFormat;
        // The marker is replaced before the numeric tokens, and the hour is changed to its 12-hour
        // value.
        if (sFormat.indexOf("AM/PM")>0) {
            // A HM normal é de 00:00 a 23:59
            // A HM respresentacao 12 AM/PM representa de 00:00 a 12:00 AM e de 12:00 PM até 11:59 PM
            if (StringToInt(hours)==0) {
                sNew=sFormat.replace("AM/PM","AM");
                hours="12";
            } else if (StringToInt(hours) < 12) {
                sNew=sFormat.replace("AM/PM","AM");
            } else {
                if (StringToInt(hours) == 12) {
                    sNew=sFormat.replace("AM/PM","PM");
                } else {
                    sNew=sFormat.replace("AM/PM","PM");
                    hours=padNumber(StringToInt(hours)-12,2);
                }
            }
        }
        // HH is replaced before the single H so a two-letter token keeps its padding. A lone H
        // gives the hour without a leading zero, such as "9".
        sNew=sNew.replace("HH",hours);
        if (!s.equals("")) {
            sNew=sNew.replace("H",intToText(StringToInt(hours)));
        } else {
            sNew=sNew.replace("H",hours);
        }
        sNew=sNew.replace("MI",minutes);
        sNew=sNew.replace("SS",seconds);
        // CCC is replaced before CC so three-digit milliseconds are not split.
        sNew=sNew.replace("CCC",leftText(milliseconds,3));
        sNew=sNew.replace("CC",leftText(milliseconds,2));
        sNew=sNew.replace("YYYY",year);
        sNew=sNew.replace("YYY",rightText(year,3));
        sNew=sNew.replace("YY",rightText(year,2));
        sNew=sNew.replace("MM",month);
        sNew=sNew.replace("DD",days);

        return sNew;
    }
    /**
     * Same as splitCharField, but with a separator of any length. Searches resume after the whole
     * previous separator, so "a::b::c" with "::" and index 1 gives "b".
     */
    static String splitStringField(String sText, int iBlockL, String sBlockSeparator) {

        int n, nNext, i, iSeparatorLen;
        iSeparatorLen = sBlockSeparator.length();
        n = sText.indexOf(sBlockSeparator);
        if (n < 0) {
            if (iBlockL == 0) {
                return sText;
            } else {
                return "";
            }
        }
        if (iBlockL == 0) {
            return leftText(sText, n);
        }
        i = 1;
        for (;;) {
            nNext = sText.indexOf(sBlockSeparator, n + iSeparatorLen);
            if (nNext < 0) {
                if (i == iBlockL) {
                    return rightFrom(sText, n + iSeparatorLen);
                }
                return "";
            }
            i++;
            if (i > iBlockL) {
                if (nNext < 0) {
                    return rightFrom(sText, n + iSeparatorLen);
                } else {
                    return middleText(sText, n + iSeparatorLen, nNext - n - iSeparatorLen);
                }
            }
            n = nNext;
        }
    }
    /**
     * Lower-case hex with a leading zero for single digits, e.g. 10 gives "0a", unlike the
     * upper-case longToHexByte.
     */
    static String intToHexByte(int i) {
        String s;
        s = Integer.toHexString(i);
        if (s.length() == 1) {
            return "0" + s;
        } else {
            return s;
        }
    }
    static void peekPowerManager(Context ctx) {
        PowerManager pm;
        pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
    }
    /**
     * Reads a time laid out as sFormat and returns hhmmss, with the same AM/PM rule as
     * formatFullDateTime. Here MM and M mean minutes, not months. For example "HH:MM:SS" with
     * "09:05:07" gives "090507".
     */
    static String formatTimePattern(String s, String sFormat) {
        int n;
        String hours, hours2, minutes, seconds;

        if (s == null) return "";
        if (sFormat == null) return s;
        if (s.equals("") || sFormat.equals("")) {
            return s;
        } else {
            n = sFormat.indexOf("HH");
            if (n >= 0) {
                hours = padNumber(StringToInt(middleText(s, n, 2)), 2);
            } else {
                n = sFormat.indexOf("H");
                if (n >= 0) {
                    hours = "0" + intToText(StringToInt(middleText(s, n, 1)));
                } else {
                    hours = "00";
                }
            }
            // A missing token gives 00 for that part.
            n = sFormat.indexOf("MM");
            if (n >= 0) {
                minutes = padNumber(StringToInt(middleText(s, n, 2)), 2);
            } else {
                n = sFormat.indexOf("M");
                if (n >= 0) {
                    minutes = "0" + intToText(StringToInt(middleText(s, n, 1)));
                } else {
                    minutes = "00";
                }
            }
            n = sFormat.indexOf("SS");
            if (n >= 0) {
                seconds = padNumber(StringToInt(middleText(s, n, 2)), 2);
            } else {
                n = sFormat.indexOf("S");
                if (n >= 0) {
                    seconds = "0" + intToText(StringToInt(middleText(s, n, 1)));
                } else {
                    seconds = "00";
                }
            }
            // hours2 carries the 24-hour value into the result.
            hours2 = hours;
            if (sFormat.indexOf("AM/PM") > 0) {
                if (s.indexOf("PM") > 0) {
                    if (hours.equals("12")) {
                    } else {
                        hours2 = padNumber(StringToInt(hours) + 12, 2);
                    }
                } else if (s.indexOf("AM") > 0) {
                    if (hours.equals("12")) {
                        hours2 = "00";
                    } else {
                    }
                } else {
                    // Não tem
                    if (hours.equals("12")) {
                        hours2 = "00";
                    }
                }
            }
        }
        s = hours2 + minutes + seconds;
        return s;
    }
    /**
     * Writes a time into sFormat. Both MM and MI become minutes, and C, CC and CCC take the first
     * one, two or three millisecond digits. Example: "143005" with "HH:MM AM/PM" gives "02:30 PM".
     */
    static String formatTimeWithPattern(String s, String sFormat) {
        String hours, minutes, seconds, milliseconds;

        if (s == null) return "";
        if (sFormat == null) return s;
        if (sFormat.equals("")) return s;
        if (s.equals("")) {
            if (sFormat.indexOf('(')>=0) {
                if (sFormat.indexOf(')')>=0) {
                    // NADA
                } else {
                    return s;
                }
            } else {
                return s;
            }
        }

        // Input shorter than 14 chars is read as hhmmss with optional ccc. Longer input is read as
        // a full yyyymmddhhmmss value whose time starts at position 8.
        if (s.length() < 14) {
            hours=leftText(s,2);
            minutes=middleText(s,2,2);
            seconds=middleText(s,4,2);
            milliseconds=middleText(s,6,3);
        } else {
            hours=middleText(s,8,2);
            minutes=middleText(s,10,2);
            seconds=middleText(s,12,2);
            milliseconds=middleText(s,14,3);
        }
        if (s.equals("")) {
        } else {
            hours=rightText("00"+hours,2);
            minutes=rightText("00"+minutes,2);
            seconds=rightText("00"+seconds,2);
            milliseconds=rightText("000"+milliseconds,3);
        }
        // Same 12-hour rule as formatTimestampPattern: 00 becomes 12 AM, 13 to 23 become 01 to 11
        // PM, and 12 stays 12 PM.
        if (sFormat.indexOf("AM/PM")>0) {
            // A HM normal é de 00:00 a 23:59
            // A HM respresentacao 12 AM/PM representa de 00:00 a 12:00 AM e de 12:00 PM até 11:59 PM
            if (StringToInt(hours)==0) {
                sFormat=sFormat.replace("AM/PM","AM");
                hours="12";
            } else if (StringToInt(hours) < 12) {
                sFormat=sFormat.replace("AM/PM","AM");
            } else {
                if (StringToInt(hours) == 12) {
                    sFormat=sFormat.replace("AM/PM","PM");
                } else {
                    sFormat=sFormat.replace("AM/PM","PM");
                    hours=padNumber(StringToInt(hours)-12,2);
                }
            }
        }
        // HH is replaced before H so the padded form wins, and CCC before CC before C so longer
        // millisecond tokens are not split.
        sFormat=sFormat.replace("HH",hours);
        if (!s.equals("")) {
            sFormat=sFormat.replace("H",intToText(StringToInt(hours)));
        } else {
            sFormat=sFormat.replace("H",hours);
        }
        sFormat=sFormat.replace("MM",minutes);
        sFormat=sFormat.replace("MI",minutes);
        sFormat=sFormat.replace("SS",seconds);
        sFormat=sFormat.replace("CCC",milliseconds);
        sFormat=sFormat.replace("CC",leftText(milliseconds,2));
        sFormat=sFormat.replace("C",leftText(milliseconds,1));
        return sFormat;
    }

    /**
     * Returns the digits at the end of s, e.g. "/dev/ttyUSB12" gives "12". Returns "" when the
     * last char is not a digit.
     */
    public static String trailingDigits(String s) {
        char c;
        int i;
        String rc;
        rc="";
        for (i=s.length()-1; i>=0; i--) {
            c=s.charAt(i);
            if (!Character.isDigit(c)) break;
            rc=c+rc;
        }
        return rc;
    }
    public static String intToText(int i) {
        return String.valueOf(i);
    }

    /**
     * Asks PowerManager to reboot. Any exception is ignored, so the caller cannot tell whether the
     * request was refused.
     */
    static void rebootDevice(Context ctx) {
        try {
            PowerManager pm;
            pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                pm.reboot(null);
            }
        } catch (Exception ignored) { }
    }
    /**
     * For any type except 2, extracts the first entry of the zip at pathFrom into the single file
     * pathTo; for type 2 it hands the paths to ZipArchive.decompress. The entry's own name is not
     * used. Returns "" on success or an error text. An existing target is deleted first, and
     * partial output is deleted on failure.
     */
    static String unzipOrCopyFile(int type, String pathFrom, String pathTo) {
        String fileFrom, fileTo;
        boolean b;
        byte[] buffer;
        int bytes_read;
        ZipInputStream in = null;
        BufferedOutputStream out = null;
        ZipEntry entry;

        fileFrom = normalizePath(pathFrom);
        fileTo = normalizePath(pathTo);
        File f = new File(fileTo);
        if (fileExists(fileTo)) {
            b = f.delete();
            if (!b) {
                return "Error deleting existing target file!";
            }
        }
        // Opening a source that is missing or not readable returns an error before the target is
        // created.
        if (type != 2) {
            try {
                in = new ZipInputStream(new FileInputStream(fileFrom));
            } catch (Exception ex1) {
                return "Error opening zip file!\r\n" + ex1.getMessage();
            }

            try {
                // A zip with no entries is reported as an error without creating the target.
                entry = in.getNextEntry();
                if (entry == null) {
                    try {
                        in.close();
                    } catch (Exception ex1) {
                    }
                    return "Error unzipping file! File has no file compressed!";
                }

                out = new BufferedOutputStream(new FileOutputStream(fileTo));

                buffer = new byte[1024];
                // ZipInputStream.read stops at the end of the current entry, so only the first
                // entry's data is copied.
                while ((bytes_read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, bytes_read);
                }
                out.flush();
                out.close();
                in.close();
            } catch (Exception ex1) {
                try {
                    if (out != null) out.close();
                } catch (Exception ex2) {
                }
                try {
                    in.close();
                } catch (Exception ex2) {
                }
                // A target left incomplete by a read or write error is removed.
                f.delete();
                return "Error unzipping file!\r\n" + ex1.getMessage();
            }
        } else {
            try {
                ZipArchive.decompress(fileFrom, fileTo);
            } catch (Exception ex1) {
                return "Error message:" + ex1.getMessage();
            }
        }
        return "";
    }
    /**
     * Converts binary digits to hex. Under 32 digits the value goes through one long and gets
     * longToHexByte formatting, so "0000000111111111" gives "1FF".
     */
    static String binaryToHex(String longBinary) {
        String sRight;
        String sResult;

        if (longBinary.length()<32) {
            return longToHexByte(parseBinaryLong(longBinary));
        }
        sResult="";

        // Longer input is converted eight bits at a time from the right, each group giving exactly
        // two hex digits. Thirty-two digits made of four groups of 00000001 give "01010101".
        for (;;) {
            sRight=rightText(longBinary,8);
            longBinary=leftText(longBinary,longBinary.length()-8);

            sResult= longToHexByte(parseBinaryLong(sRight))+sResult;

            if (longBinary.length()<=0) {
                break;
            }
        }

        return sResult;
    }
    /**
     * The start tag must be exactly <name> with no attributes. The text between the first start
     * tag and the first end tag is returned unparsed, so "<a><b>1</b></a>" with "a" gives
     * "<b>1</b>". Either tag missing gives "".
     */
    static String xmlElementText(String sXml, String sElementName) {
        String sStartTag, sEndTag;
        int iStartPos, iEndPos;
        sStartTag="<"+sElementName+">";
        iStartPos= sXml.indexOf(sStartTag);
        if (iStartPos<0) {
            return "";
        }
        sEndTag="</"+sElementName+">";
        iEndPos= sXml.indexOf(sEndTag);
        if (iEndPos<0) {
            return "";
        }
        return middleText(sXml,iStartPos+sStartTag.length(),iEndPos-iStartPos-sStartTag.length());
    }
    /**
     * A color counts as dark when red + green + blue is at most 550 out of 765. (200, 200, 150)
     * sums to 550 and is dark, while (200, 200, 151) is light. The monochrome BMP and PCX writers
     * use this threshold.
     */
    static boolean isDarkColor(int color) {
        return Color.red(color)+Color.green(color)+Color.blue(color)<=550;
    }
    // Reads len chars without splitting a multi-byte UTF-8 sequence at the end of a block
    static boolean readUtf8Chars(RandomAccessFile f, StringHolder buffer, int len) {
        byte[] b;
        int qtBytesToRead, qtBytesRead, qtExtraRead;
        boolean bError;
        byte octeto2, octeto;
        int i;
        int qtBytesMissing;

        // A zero or negative len reads nothing and succeeds with an empty text.
        if (len<=0) {
            buffer.value="";
            return true;
        }

        // Four spare bytes leave room to complete a multi-byte sequence cut at the end of a block.
        b = new byte[len+4];
        qtBytesToRead = len;

        buffer.value = "";

        // len counts chars, not bytes. Each pass asks for as many bytes as chars are still
        // missing, which never overshoots since every char needs at least one byte.
        for (;;) {
            if (qtBytesToRead<=0) break;
            bError=false;
            try {
                qtBytesRead = f.read(b,0,qtBytesToRead);
            } catch (Exception ex) {
                bError=true;
                qtBytesRead=0;
            }
            if (bError) return false;
            // A short read, including -1 at end of file, decodes whatever arrived and succeeds
            // with fewer chars.
            if (qtBytesRead < qtBytesToRead) {
                if (qtBytesRead > 0) {
                    try {
                        buffer.value += new String(b, 0, qtBytesRead, "UTF-8");
                    } catch (Exception ex) {
                        return false;
                    }
                }
                return true;
            }
            // If the last byte has its top bit set, the code walks back to the lead byte of that
            // sequence, the first byte with bit pattern 11xxxxxx.
            octeto2 = b[qtBytesRead - 1];
            i = qtBytesRead - 1;
            if ((octeto2 & 0x80) != 0) {
                octeto = octeto2;
                do {
                    if ((octeto & 0x40) != 0) break;
                    i--;
                    octeto = b[i];

                } while (true);

                // The lead byte gives the sequence length: 11110xxx means four bytes, 1110xxxx
                // three, 110xxxxx two. A three-byte lead found two bytes from the end leaves 3 - 2
                // = 1 byte to read.
                if ((octeto & 0xF0) == 0xF0) {
                    qtBytesMissing = 4;
                } else if ((octeto & 0xE0) == 0xE0) {
                    qtBytesMissing = 3;
                } else if ((octeto & 0xC0) == 0xC0) {
                    qtBytesMissing = 2;
                } else {
                    return false;
                }
                // Extra bytes are read only when the sequence is actually cut. Failing to get them
                // fails the whole call.
                qtBytesMissing = qtBytesMissing - (qtBytesRead - i);
                if (qtBytesMissing > 0) {
                    try {
                        qtExtraRead=f.read(b,qtBytesRead,qtBytesMissing);
                    } catch (Exception ex) {
                        qtExtraRead=0;
                    }
                    if (qtExtraRead<qtBytesMissing) {
                        return false;
                    }
                    qtBytesRead=qtBytesRead+qtExtraRead;
                }
            }
            try {
                buffer.value += new String(b, 0, qtBytesRead, "UTF-8");
            } catch (Exception ex) {
                return false;
            }
            // The next pass asks for as many bytes as chars are still missing.
            qtBytesToRead = len - buffer.value.length();
        }
        return true;
    }
    /**
     * Grows the buffer when endOfDataPos reaches the capacity. The new array has endOfDataPos*2 +
     * 1 slots while capacity records endOfDataPos*2, leaving one spare slot. Capacity 100 and
     * position 100 give a 201-slot array and capacity 200. Callers must keep the returned array,
     * since the old one is no longer updated.
     */
    static char[] ensureCharCapacity(char[] buffer, IntHolder capacity, int endOfDataPos) {
        if (endOfDataPos >= capacity.value) {
            int newSize;
            char[] newData;
            newSize=endOfDataPos*2;
            newData=new char[newSize+1];
            System.arraycopy(buffer,0,newData,0, capacity.value);
            capacity.value=newSize;
            buffer=newData;
        }
        return buffer;
    }
    /**
     * Text that is not binary throws NumberFormatException, unlike parseHexLong, which returns 0.
     */
    static long parseBinaryLong(String binary) {
        return Long.parseLong(binary,2);
    }

    public static boolean fileExists(String pathName) {
        File f;
        f = new File(pathName);
        return f.exists();
    }
    /**
     * Only checks that the first len chars are digits, '.', '-' or '+', not that they form a
     * number, so "1-2" passes. len must not exceed the text length.
     */
    static boolean isNumericPrefix(String text, int len) {
        int i;
        char c;
        for (i=0; i<len; i++) {
            c=text.charAt(i);
            if (!Character.isDigit(c) && c!='.' && c!='-' && c!='+') {
                return false;
            }
        }
        return true;
    }
    /**
     * Reverses the low k bits of v: reverseBits(1, 8) gives 128, and reverseBits(6, 3), binary
     * 110, gives 3, binary 011.
     */
    static long reverseBits(long v, byte k) {
        long rv;
        int i;
        rv=0;
        for (i=1; i< k+1; i++) {
            if ((1 & v)!=0) {
                rv|=1 << (k-i);
            }
            v >>=1;
        }
        return rv;
    }
    /**
     * Decodes count bytes from offset as UTF-16LE; a null array gives "".
     */
    static String utf16LeText(byte[] bytes, int offset, int count) {
        String uni;
        if (bytes==null) return "";
        try {
            uni = new String(bytes,offset,count,"UTF-16LE");
        } catch (UnsupportedEncodingException e8) {
            return "";
        }
        return uni;
    }
    /**
     * Finds the match with 0-based index iPositionOfOccurrence0basedIndex among the direct child
     * elements whose name matches case-insensitively, without its prefix when bIgnoreNamespace is
     * set.
     */
    static org.w3c.dom.Element findChildElement(org.w3c.dom.Element element3, int iPositionOfOccurrence0basedIndex, String sElementNameWithoutNamespaceUri, boolean bIgnoreNamespace, boolean bSearchAllLines) {
        int i, len, n;
        org.w3c.dom.Element e1;

        if (element3 == null) return null;
        len=element3.getChildNodes().getLength();
        if (len==0) return null;
        NodeList nl = element3.getChildNodes();
        n=0;
        for (i=0; i<len; i++) {
            if (nl.item(i).getNodeType()==Node.ELEMENT_NODE) {
                // n counts matches, so index 0 returns the first match and index 1 the second.
                if (nodeNameText(nl.item(i),bIgnoreNamespace).equalsIgnoreCase(sElementNameWithoutNamespaceUri)) {
                    n++;
                    if (n>iPositionOfOccurrence0basedIndex) {
                        return (org.w3c.dom.Element) nl.item(i);
                    }
                }
            }
        }

        // iPositionOfOccurrence0basedIndex >= 0 && n <= iPositionOfOccurrence0basedIndex
        if (bSearchAllLines) {
            // When there are too few direct matches, bSearchAllLines searches each child element's
            // subtree depth-first with the same index, and each subtree starts counting again from
            // zero.
            for (i = 0; i < len; i++) {
                if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    e1 = findChildElement((org.w3c.dom.Element) nl.item(i), iPositionOfOccurrence0basedIndex, sElementNameWithoutNamespaceUri, bIgnoreNamespace, bSearchAllLines);
                    if (e1 != null) {
                        return e1;
                    }
                }
            }
        }
        return null;
    }
    /**
     * True only when the file's first three bytes are EF BB BF. Shorter files and read errors give
     * false.
     */
    static boolean hasUtf8Bom(String sPathname) {
        boolean rc;
        int numRead;
        byte[] arr;
        RandomAccessFile f;
        try {
            rc=false;
            arr=new byte[3];
            f = new RandomAccessFile(sPathname, "r");
            numRead=f.read(arr); if (numRead==3 && arr[0]==((byte) 0xef) && arr[1]==((byte) 0xbb) && arr[2]==((byte) 0xbf)) {
                rc = true;
            }
            f.close();
            return rc;
        } catch (Exception ignored) { }
        return false;
    }
    /**
     * Rounds half away from zero to qtCasasDecimais decimals. A negative count returns d
     * unchanged.
     */
    public static double roundDouble(double d, int qtCasasDecimais)
    {
        boolean bNegative;
        double temp;
        int i;

        // Negative values are rounded as their absolute value and then negated, so -2.345 gives
        // -2.35.
        bNegative=(d<0);
        if (qtCasasDecimais<0) return d;
        // Computes 10 to the power qtCasasDecimais by repeated multiplication.
        for(i=0,temp=1;i<qtCasasDecimais;i++,temp*=10);
        if (bNegative) d*=-1;
        // The extra 1e-9 pushes values stored just below a half across it: 2.345*100 is
        // 234.49999999999997, and the sum reaches 235.000000001, which floors to 235.
        temp=Math.floor(d*temp+0.5+1E-9)/temp;
        if (bNegative) temp*=-1;
        return temp;
    }

    // Wraps the document (after any leading processing instructions) in a kalipso_root element
    static String wrapXmlRoot(String sXmlContents) {
        String s;
        int n1,n2,n3,iEnd;
        // Walks over processing instructions at the very start, where each "<?" must also be the
        // first '<' found, and records where the last one ends.
        iEnd=-1;
        n1=sXmlContents.indexOf("<?");
        n2=sXmlContents.indexOf("<");
        for (;;) {
            if (n1<0) break;
            if (n1!=n2) break;
            n1=n1+2;
            n3 = sXmlContents.indexOf("?>", n1);
            if (n3<=0) break;
            n1=sXmlContents.indexOf("<?", n3);
            n2=sXmlContents.indexOf("<", n3);
            iEnd=n3;
        }
        // The prolog stays in front of the new root, e.g. "<?xml version="1.0"?><a/>" keeps the
        // declaration first and wraps only "<a/>".
        if (iEnd>=0) {
            iEnd=iEnd+2;
            s=leftText(sXmlContents,iEnd)+"<kalipso_root>"+rightFrom(sXmlContents,iEnd)+"</kalipso_root>";
        } else {
            s="<kalipso_root>"+sXmlContents+"</kalipso_root>";
        }
        return s;
    }
    /**
     * Two upper-case hex digits per byte, with sSeparator between bytes: {0x0A, 0xFF} with ":"
     * gives "0A:FF".
     */
    static String bytesToHex(byte[] bytes, String sSeparator) {
        int i;
        String sOut = "";
        String s1;
        if (bytes==null) return "";
        for (i = 0; i < bytes.length; i++) {
            s1=Integer.toHexString(bytes[i] & 0xFF);

            if (i>0) sOut+= sSeparator;
            sOut+=rightText("00"+s1,2);
        }
        return sOut.toUpperCase();
    }
    /**
     * Resumable form of findChildElement. The scan starts at child startIndex and continues the
     * count from matchCount, and on a hit both holders are updated so the next call resumes just
     * after it.
     */
    static org.w3c.dom.Element findChildElementCounted(org.w3c.dom.Element element3, int encontrarIndiceBaseZero, String sElementNameWithoutNamespaceUri, boolean bIgnoreNamespace, boolean bSearchAllLines, IntHolder startIndex, IntHolder matchCount) {
        int i, len, n;
        org.w3c.dom.Element e1;

        if (element3 == null) return null;
        len=element3.getChildNodes().getLength();
        if (len==0) return null;

        // The same holders are passed into the subtree search, so the start index also applies to
        // the children of each nested element.
        n=matchCount.value;
        NodeList nl = element3.getChildNodes();

        for (i=startIndex.value; i<len; i++) {
            if (nl.item(i).getNodeType()==Node.ELEMENT_NODE) {
                if (nodeNameText(nl.item(i),bIgnoreNamespace).equalsIgnoreCase(sElementNameWithoutNamespaceUri)) {
                    n++;
                    if (n>encontrarIndiceBaseZero) {
                        startIndex.value = i+1;
                        matchCount.value = n;
                        return (org.w3c.dom.Element) nl.item(i);
                    }
                }
            }
        }

        // encontrarIndiceBaseZero >= 0 && n <= encontrarIndiceBaseZero
        if (bSearchAllLines) {
            // The subtree search runs only when this level has run out of matches.
            for (i = 0; i < len; i++) {
                if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    e1 = findChildElementCounted((org.w3c.dom.Element) nl.item(i), encontrarIndiceBaseZero, sElementNameWithoutNamespaceUri, bIgnoreNamespace, bSearchAllLines, startIndex, matchCount);
                    if (e1 != null) {
                        return e1;
                    }
                }
            }
        }
        return null;
    }
    /**
     * Reads the first two bytes as a big-endian char and swaps its bytes. A file starting FF FE
     * then yields 0xFEFF and returns true, while one starting FE FF returns false. Files shorter
     * than two bytes return false.
     */
    static boolean hasUtf16Bom(String sPathname) {
        boolean rc;
        char ch;
        RandomAccessFile f;
        try {
            rc=false;
            f = new RandomAccessFile(sPathname, "r");
            try {
                ch = (char) swapShortBytes(f.readChar());
                if (ch==65279) {
                    rc=true;
                }
            } catch (Exception ignored) { }
            f.close();
            return rc;
        } catch (Exception ignored1) { }
        return false;
    }
    /**
     * Runs ui directly when the calling thread is the UI thread recorded in
     * CDadosCarregados.uiThreadId. Otherwise it posts ui to h. With bWaitForUiThreadBeforeReturn,
     * the caller blocks until the action has run.
     */
    public static void runOnUiThread(boolean bWaitForUiThreadBeforeReturn, Handler h, final UiAction ui) {
        if (CDadosCarregados.uiThreadId == android.os.Process.myTid()) {
            ui.run();
            return;
        }
        final Object lock = new Object();
        // The flag is checked in addition to notify because the notify may happen before the
        // caller starts waiting; the 500 ms timed wait then bounds the delay.
        final AtomicBoolean waiting = new AtomicBoolean(false);

        if (bWaitForUiThreadBeforeReturn) waiting.set(false);
        // post returns false when the handler's looper is quitting. That case is reported by
        // throwing EmptyStackException.
        if (!h.post(new Runnable() {
            public void run()
            {
                ui.run();
                if (bWaitForUiThreadBeforeReturn) {
                    waiting.set(true);
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            }
        })) throw new EmptyStackException();

        // Without waiting, the method returns as soon as the action is queued.
        if (bWaitForUiThreadBeforeReturn) {

            while (!waiting.get()) {
                synchronized (lock) {
                    try {
                        lock.wait(500);
                    } catch (Exception ignored) { }
                }
            }
        }
    }
    /**
     * Replaces hex (&#x41;) and decimal (&#65;) character references with the chars they name, hex
     * forms first, repeating until none is left. Each replace covers every copy of the same
     * reference.
     */
    static String decodeNumericEntities(String xml128) {
        String hex, dec;
        int iHexBigInt, iDecBigInt;
        int i,j;
        do {
            // The cast to char keeps only the low 16 bits, so values above 0xFFFF do not become a
            // single supplementary character.
            i=xml128.indexOf("&#x");
            if (i>=0) {
                j=xml128.indexOf(";",i);
                if (j>=0) {
                    hex=middleText(xml128,i+3,j-i-3);
                    iHexBigInt = (int) parseHexLong(hex);
                    xml128=xml128.replace("&#x"+hex+";", String.valueOf((char) iHexBigInt));
                    continue;
                }
            }
            // This branch runs only when no complete hex reference is left.
            i=xml128.indexOf("&#");
            if (i>=0) {
                j=xml128.indexOf(';',i);
                if (j>=0) {
                    dec=middleText(xml128,i+2,j-i-2);
                    iDecBigInt = (int) StringToLong(dec);
                    xml128=xml128.replace("&#"+dec+";", String.valueOf((char) iDecBigInt));
                    continue;
                }
            }
            break;
        } while (true);

        return xml128;
    }
    /**
     * One char per byte (0 to 255); a null array gives "".
     */
    public static String bytesToCharString(byte[] bytes) {
        if (bytes==null) return "";
        return bytesToLatin1String(bytes,bytes.length);
    }
    /**
     * Linear search in the half-open range from posStart to posEndExclusive. -1 when the byte is
     * absent.
     */
    public static int indexOfByte(byte[] arr, int posStart, int posEndExclusive, byte b) {
        int i;
        for (i=posStart; i<posEndExclusive; i++) {
            if (arr[i] == b) {
                return i;
            }
        }
        return -1;
    }
    /**
     * True when the first len chars are all digits. len must not exceed the text length, and len 0
     * gives true.
     */
    static boolean isAllDigits(String text, int len) {
        int i;
        char ch;
        for (i=0; i<len; i++) {
            ch=text.charAt(i);
            if (!Character.isDigit(ch)) {
                return false;
            }
        }
        return true;
    }
    /**
     * Saves the bitmap as JPEG, PNG, PCX or BMP according to fileType. imageTypeUnsaved writes
     * nothing, and any other value falls through to BMP.
     */
    static void saveBitmapFile(Bitmap bitmap, int fileType, boolean bSaveAsMonochrome, String sPathNameToSave, boolean bTopDown) throws IOException {
        // With bSaveAsMonochrome, the image is first drawn with zero saturation into a new
        // ARGB_8888 bitmap, so JPEG and PNG get a grey image. The BMP writer also switches to its
        // one-bit form.
        if (bSaveAsMonochrome) {
            Bitmap colorbmp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(colorbmp);

            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0);
            Paint p = new Paint();
            p.setColorFilter(new ColorMatrixColorFilter(cm));
            c.drawBitmap(bitmap, 0, 0, p);

            bitmap = colorbmp;
        }
        // JPEG and PNG are written at quality 100, overwriting any existing file.
        if (fileType== CDadosCarregados.imageTypeJpeg) {
            FileOutputStream fos;
            fos = new FileOutputStream(sPathNameToSave, false);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
        } else if (fileType == CDadosCarregados.imageTypeUnsaved) {
        } else if (fileType == CDadosCarregados.imageTypePcx) {
            savePcxFile(bitmap, sPathNameToSave);
        } else if (fileType == CDadosCarregados.imageTypePng) {
            FileOutputStream fos;
            fos = new FileOutputStream(sPathNameToSave, false);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } else {
            saveBmpFile(bitmap, sPathNameToSave, bSaveAsMonochrome, bTopDown);
        }
    }
    /**
     * True when at least one activity answers an intent with this action under MATCH_DEFAULT_ONLY.
     */
    static boolean canHandleIntent(Context ctx, String intentType) {
        PackageManager packageManager = ctx.getPackageManager();
        Intent check = new Intent(intentType);
        List list = packageManager.queryIntentActivities(check, PackageManager.MATCH_DEFAULT_ONLY);
        if (list.size() > 0) {
            return true;
        }
        return false;
    }
    /**
     * Maps each byte to the char with the same unsigned value (0xE9 becomes 'é'), which is the
     * inverse of stringToBytes.
     */
    public static String bytesToLatin1String(byte[] bytes, int len) {
        char[] charArrayStr;
        char c;
        int i;
        if (bytes==null) return "";
        if (len==0) return "";
        charArrayStr = new char[len];
        for (i = 0; i < len; i++) {
            c = byteToChar(bytes[i]);
            charArrayStr[i] = c;
        }
        return String.valueOf(charArrayStr);
    }
    /**
     * Finds the first position of the needle within the first sizeHaystack bytes, jumping between
     * candidate positions with indexOfByte. An empty haystack or needle gives -1. The needle {2,
     * 3} in {1, 2, 2, 3} is found at 2 after the candidate at 1 fails.
     */
    public static int indexOfBytes(byte[] arrHaystack, int sizeHaystack, byte[] arrNeedle, int sizeNeedle) {
        int i;
        boolean bDiferente;
        if (sizeHaystack == 0) return -1;
        if (sizeNeedle == 0) return -1;
        i = indexOfByte(arrHaystack, 0, sizeHaystack, arrNeedle[0]);
        if (i < 0) return -1;
        for (; ; ) {
            // The search stops once the needle would run past the end of the haystack.
            if (i < 0 || i + sizeNeedle > sizeHaystack) break;
            bDiferente = false;
            for (int j = 1; j < sizeNeedle; j++) {
                if (arrHaystack[i + j] != arrNeedle[j]) {
                    bDiferente = true;
                    break;
                }
            }
            if (!bDiferente) {
                return i;
            }
            i++;
            i = indexOfByte(arrHaystack, i, sizeHaystack, arrNeedle[0]);
        }
        return -1;
    }
    /**
     * Normalizes the date through formatDateWithPattern and requires exactly eight chars.
     */
    static boolean isValidDate(String sDate, String sDateFormat) {
        String sNormalizedDate;
        int year, month, day;
        Calendar gmt;
        if (sDate==null) return false;
        if (sDate.equals("")) return false;
        // With an empty format, the text is taken as yyyymmdd as it stands.
        sNormalizedDate=formatDateWithPattern(sDate,sDateFormat);
        if (sNormalizedDate.length()!=8) return false;
        year=StringToInt(leftText(sNormalizedDate,4));
        month=StringToInt(middleText(sNormalizedDate,4,2));
        day=StringToInt(middleText(sNormalizedDate,6,2));
        gmt=Calendar.getInstance();
        // The parts are set on a lenient Calendar and read back. An impossible day such as
        // 20230229 rolls over into March and fails the month check.
        gmt.set(year,month-1,day);
        if (gmt.get(Calendar.YEAR)!=year) return false;
        if (gmt.get(Calendar.MONTH)+1!=month) return false;
        if (gmt.get(Calendar.DAY_OF_MONTH)!=day) return false;
        return true;
    }
    /**
     * Writes an uncompressed 32-bit BMP: a 14-byte file header, a 40-byte info header, then four
     * bytes per pixel from the little-endian int that getPixels gives (bytes B, G, R, A).
     */
    static void saveBmpFile(Bitmap bitmap, String sPathNameToSave, boolean bSaveAsMonochrome, boolean bTopDown) throws IOException {
        int width, height;
        int i, i2, m;
        int[] rawpixels;
        int pixelValue;
        ByteBuffer bbuf2;
        byte[] arrOut;
        FileOutputStream fos;

        if (bSaveAsMonochrome) {
            saveMonoBmpFile(bitmap, sPathNameToSave, bTopDown);
            return;
        }

        width = bitmap.getWidth();
        height = bitmap.getHeight();

        // No row padding is needed, because four bytes per pixel keep every row on a 4-byte
        // boundary. A 3x2 image gives 24 pixel bytes and a 78-byte file.
        m=((width*32/8)*height);
        arrOut=new byte[m+14+40];

        bbuf2 = ByteBuffer.allocate(arrOut.length);
        bbuf2.order(ByteOrder.LITTLE_ENDIAN);

        // ByteBuffer writes the header fields little-endian, as BMP requires.
        bbuf2.put((byte) 'B');
        bbuf2.put((byte) 'M');
        bbuf2.putInt(m + 14 + 40); // File size
        bbuf2.putInt(0); // Reserved
        bbuf2.putInt(14 + 40); // Pixel data offset
        bbuf2.putInt(40); // info header size
        bbuf2.putInt(width);
        bbuf2.putInt(height); //negative height = top-bottom positive = bottom-up
        bbuf2.putShort((short) 1); // Planes
        bbuf2.putShort((short) 32); // Bits per pixel
        bbuf2.putInt(0); // Sem compressao
        bbuf2.putInt(m);
        bbuf2.putInt(0); // Horizontal resolution
        bbuf2.putInt(0); // Vertical resolution
        bbuf2.putInt(0);
        bbuf2.putInt(0);

        // getPixels returns rows top to bottom, each row left to right.
        int[] arrInt=rawpixels=new int[width*height];
        bitmap.getPixels(arrInt, 0, width, 0, 0, width, height);

        // By default the rows are written bottom-up. With bTopDown the top row is written first.
        if (bTopDown) {
            pixelValue = 0;
            for (i = 0; i < height; i++) {
                for (i2 = 0; i2 < width; i2++) {
                    pixelValue = rawpixels[i * width + i2];
                    bbuf2.putInt(pixelValue);
                }
            }
        } else {
            pixelValue = 0;
            for (i = height - 1; i >= 0; i--) {
                for (i2 = 0; i2 < width; i2++) {
                    pixelValue = rawpixels[i * width + i2];
                    bbuf2.putInt(pixelValue);
                }
            }
        }

        fos = new FileOutputStream(sPathNameToSave, false);
        fos.write(bbuf2.array(), 0, bbuf2.array().length);
        fos.close();
    }
    /**
     * Last index of the text, or -1.
     */
    static int lastIndexOfText(String text, String stringToFind) {
        return text.lastIndexOf(stringToFind);
    }
    /**
     * Normalizes with formatFullDateTime to 17 chars, then checks the first 8 as a date and the
     * rest as a time. Only hours, minutes and seconds are range-checked.
     */
    static boolean isValidDateTime(String sDateTime, String sDateFormat) {
        String sNormalizedDateTime;
        String sBuf1, sBuf2;
        if (sDateTime==null) return false;
        if (sDateTime.equals("")) return false;
        sNormalizedDateTime=formatFullDateTime(sDateTime,sDateFormat);
        sBuf1= leftText(sNormalizedDateTime,8);
        sBuf2= rightFrom(sNormalizedDateTime,8);
        if (!isValidDate(sBuf1,"YYYYMMDD")) return false;
        sBuf1= sBuf2;
        if (!isValidTime(sBuf1,"HHMMSSCCC")) return false;
        return true;
    }

    /**
     * Writes a 1-bit BMP whose two-entry palette has index 0 black and index 1 white. Light pixels
     * set their bit, most significant bit first, and each row is padded with zero bytes to a
     * multiple of four bytes.
     */
    static void saveMonoBmpFile(Bitmap bitmap, String sPathNameToSave, boolean bTopDown) throws IOException {
        int width, height;
        int i, i2, k;
        int[] rawpixels;
        ByteBuffer bbuf2;
        byte[] arrOut;
        int bits;
        int shift;
        int bytesPerLine;
        int iTotalLen;
        FileOutputStream fos;
        int[] masks;

        width = bitmap.getWidth();
        height = bitmap.getHeight();
        // Rows are rounded up to whole 32-bit words: width 10 gives ((10 + 31) & ~31) / 8 = 4
        // bytes per row.
        bytesPerLine=((width * 1 + 31) & ~31) / 8;
        iTotalLen=bytesPerLine*height;
        // 14 + 48 covers the file header, the 40-byte info header and the 8-byte palette.
        arrOut=new byte[iTotalLen+14+48];

        bbuf2 = ByteBuffer.allocate(arrOut.length);
        bbuf2.order(ByteOrder.LITTLE_ENDIAN);

        bbuf2.put((byte) 'B');
        bbuf2.put((byte) 'M');
        bbuf2.putInt(iTotalLen + 14 + 48); // File size
        bbuf2.putInt(0); // Reserved
        bbuf2.putInt(14 + 48); // Pixel data offset
        bbuf2.putInt(40); // info header size
        bbuf2.putInt(width);
        bbuf2.putInt(height); //negative height = top-bottom positive = bottom-up
        bbuf2.putShort((short) 1); // Planes
        bbuf2.putShort((short) 1); // monocromatico
        bbuf2.putInt(0); // Sem compressao
        bbuf2.putInt(iTotalLen);
        bbuf2.putInt(0); // Horizontal resolution
        bbuf2.putInt(0); // Vertical resolution
        bbuf2.putInt(0);
        bbuf2.putInt(0);
        // Palette entries are stored as B, G, R, reserved, so 0xFF000000 is black and 0xFFFFFFFF
        // is white.
        bbuf2.putInt(0xFF000000);
        bbuf2.putInt(0xFFFFFFFF);

        int[] arrInt=rawpixels=new int[width*height];
        bitmap.getPixels(arrInt, 0, width, 0, 0, width, height);

        // The masks place the first pixel of each group of eight in the top bit.
        masks=new int[]{0x80,0x40,0x20,0x10,8,4,2,1};

        if (bTopDown) {
            for (i = 0; i < height; i++) {
                shift = 0;
                bits = 0;
                k = 0;
                for (i2 = 0; i2 < width; i2++) {
                    // isDarkColor decides the bit: dark pixels stay 0 (black), others become 1
                    // (white).
                    if (!isDarkColor(rawpixels[i * width + i2])) {
                        bits |= masks[shift];
                    }
                    shift++;
                    if (shift >= 8) {
                        bbuf2.put((byte) bits);
                        k++;
                        shift = 0;
                        bits = 0;
                    }
                }
                // A partial last byte is flushed, then zeros fill the row up to bytesPerLine.
                if (shift != 0) {
                    k++;
                    bbuf2.put((byte) bits);
                }
                while (k < bytesPerLine) {
                    k++;
                    bbuf2.put((byte) 0);
                }
            }
        } else {
            for (i = height - 1; i >= 0; i--) {
                shift = 0;
                bits = 0;
                k = 0;
                for (i2 = 0; i2 < width; i2++) {
                    if (!isDarkColor(rawpixels[i * width + i2])) {
                        bits |= masks[shift];
                    }
                    shift++;
                    if (shift >= 8) {
                        bbuf2.put((byte) bits);
                        k++;
                        shift = 0;
                        bits = 0;
                    }
                }
                if (shift!=0) {
                    k++;
                    bbuf2.put((byte) bits);
                }
                while (k < bytesPerLine) {
                    k++;
                    bbuf2.put((byte) 0);
                }
            }
        }

        fos = new FileOutputStream(sPathNameToSave, false);
        fos.write(bbuf2.array(), 0, bbuf2.array().length);
        fos.close();
    }
    // CRC-32 of the text, computed with a bit-reflected table
    static String crc32OfText(String text) {
        int len;
        byte[] bytes;
        int i;
        long[] crcTable= new long[256];
        int n,k;
        long crc,long0;
        len=text.length();

        // Each table entry is built most-significant-bit first with the generator polynomial and
        // then bit-reversed, which yields the reflected table.
        for (n = 0; n <= 255; n++) {
            crcTable[n] = reverseBits(n, (byte) 8)<<24;
            for (k = 0; k < 8; k++)
                crcTable[n] = (crcTable[n] << 1) ^ ((crcTable[n] & 0x80000000) != 0 ? 0x04C11DB7 : 0);
            crcTable[n] = reverseBits(crcTable[n], (byte) 32);
        }
        i=0;
        // The register starts at all ones and the result is inverted at the end.
        crc=0xFFFFFFFF;
        long0=0xFF;
        bytes=stringToBytes(text);
        while (len!=0) {
            // Each input byte indexes the table after being combined with the low byte of the
            // running value.
            crc=crcTable[bytes[i]^(int) (crc & long0)] ^ (crc >> 8);
            i++;
            len--;
        }
        return longToHexByte(~(int) crc).toUpperCase();
    }
    /**
     * 0-based: occurrence 0 finds the first c, occurrence 1 the second. -1 when there are fewer.
     */
    static int indexOfNthChar(String str, char c, int ocurrence) { // 0-based
        int i, len;
        int found;
        found=-1;
        len=str.length();
        for (i=0; i<len; i++) {
            if (str.charAt(i)==c) {
                found++;
                if (found==ocurrence) {
                    return i;
                }
            }
        }
        return -1;
    }
    /**
     * Normalizes with formatTimePattern and then checks only that the hour is 0 to 23, the minute
     * 0 to 59 and the second 0 to 59.
     */
    static boolean isValidTime(String sTime, String sTimeFormat) {
        String sNormalizedTime;
        int hour,minute,second;
        if (sTime==null) return false;
        if (sTime.equals("")) return false;
        sNormalizedTime=formatTimePattern(sTime,sTimeFormat);
        hour=StringToInt(leftText(sNormalizedTime,2));
        minute=StringToInt(middleText(sNormalizedTime,2,2));
        second=StringToInt(middleText(sNormalizedTime,4,2));
        if (hour<0 || hour>23) return false;
        if (minute<0 || minute>59) return false;
        if (second<0 || second>59) return false;
        return true;
    }
    /**
     * Writes a 1-bit, single-plane PCX with a 128-byte header and rows compressed by
     * runLengthEncode. Light pixels are bit 1 and dark pixels bit 0, matching the black-then-white
     * palette. Each row is packed most significant bit first and encoded on its own.
     */
    static void savePcxFile(Bitmap bitmap, String sPathNameToSave) throws IOException {
        int width, height;
        int i;
        ByteBuffer bbuf2;
        byte[] lineBuf1, lineBufBits;
        int i2;
        int[] arrInt;
        int iLeftTopCorner;
        int bytesPerLine;
        int rawImageLen;
        int pcxFileSize;
        FileOutputStream fos;

        width = bitmap.getWidth();
        height = bitmap.getHeight();

        // The buffer reserves one byte per pixel plus the header.
        rawImageLen=width*height;
        pcxFileSize=rawImageLen+4+128;
        bbuf2 = ByteBuffer.allocate(pcxFileSize);
        bbuf2.order(ByteOrder.LITTLE_ENDIAN);

        // Fields follow the fixed PCX header layout, each at its set offset.
        bbuf2.put((byte) 0x0A); // Header: Manufacturer
        bbuf2.put((byte) 5);    // Version: Version Info
        bbuf2.put((byte) 1);    // Header: Encoding 1=RLE compression
        bbuf2.put((byte) 1);    // Header: bitsPerPixel.. 1bpp

        iLeftTopCorner=0;

        bbuf2.putShort((short) iLeftTopCorner); // "Window" Origin x
        bbuf2.putShort((short) iLeftTopCorner); // "Window" origin y

        bbuf2.putShort((short) (width-1)); // "Window" Xmax
        bbuf2.putShort((short) (height-1)); // "Window" Ymax

        bbuf2.putShort((short) 96); // word HRes
        bbuf2.putShort((short) 96); // word VRes

        // Palette: black followed by white
        {
            for (i=0; i<3; i++) {
                bbuf2.put((byte) 0);
            }
        }
        {
            for (i=0; i<3; i++) {
                bbuf2.put((byte) 0xFF);
            }
        }
        // Skips the rest of the 48-byte, 16-color palette area after the two entries just written
        // (6 + 42 = 48 bytes).
        bbuf2.position(bbuf2.position()+42);
        bbuf2.put((byte) 0); // byte Reserved always 0
        bbuf2.put((byte) 1); // number of planes

        // Bytes per line is the packed row size rounded up to an even number, as PCX requires.
        // Width 10 gives 2 bytes, and width 20 gives ((27 >> 3) + 1) & ~1 = 4.
        bytesPerLine=((((width*1)+7) >> 3)+1) & ~1;
        bbuf2.putShort((short) bytesPerLine); // word number of bytes per scan line
        bbuf2.putShort((short) 0);  // Palette info
        // 58 filler bytes bring the header to 128 bytes before the image data.
        bbuf2.position(bbuf2.position()+58);  // Reserved (used to fill up to 128 bytes)

        {
            lineBuf1=new byte[bytesPerLine];
            lineBufBits=new byte[width];
            arrInt = new int[width * height];
            bitmap.getPixels(arrInt, 0, width, 0, 0, width, height);

            // Rows are written top to bottom, the order PCX uses.
            for (i = 0; i < height; i++) {
                for (i2 = 0; i2 < width; i2++) {
                    if (isDarkColor(arrInt[i * width + i2])) {
                        lineBufBits[i2] = 0;
                    } else {
                        lineBufBits[i2] = 1;
                    }
                }
                // packBits writes only the bytes that hold pixels. The even-padding byte is never
                // written and so stays 0 in every row.
                packBits(lineBufBits,width,lineBuf1,0);
                // The whole row, padding included, goes through run-length encoding.
                runLengthEncode(lineBuf1,bytesPerLine,bbuf2);
            }
        }

        fos = new FileOutputStream(sPathNameToSave, false);
        // Only the bytes actually encoded, up to the buffer's position, are written.
        fos.write(bbuf2.array(), 0, bbuf2.position());
        fos.close();
    }
    /**
     * Zero-padded yyyymmdd read in the calendar's own time zone.
     */
    static String formatDateCompact(Calendar gmt1) {
        String year, month, day;
        year=intToText(gmt1.get(Calendar.YEAR));
        while (year.length() < 4) year = "0"+year;
        month=intToText(gmt1.get(Calendar.MONTH)+1);
        while (month.length() < 2) month = "0" + month;
        day=intToText(gmt1.get(Calendar.DAY_OF_MONTH));
        while (day.length() < 2) day = "0" + day;
        return year + month + day;
    }
    /**
     * Matches the full attribute name, prefix included, ignoring case. A null element or an
     * element without attributes gives null.
     */
    static Attr findAttributeIgnoreCase(org.w3c.dom.Element element, String sAttributeName) {
        int i, len;
        if (element == null) return null;
        len=element.getAttributes().getLength();
        if (len==0) return null;
        NamedNodeMap nl = element.getAttributes();
        for (i=0; i<len; i++) {
            if (nl.item(i).getNodeName().equalsIgnoreCase(sAttributeName)) {
                return (Attr) nl.item(i);
            }
        }
        return null;
    }
    /**
     * Decodes JSON string escapes by wrapping the text in quotes and letting JSONTokener parse it,
     * so a backslash followed by n becomes a line break. If parsing throws, the text is returned
     * unchanged.
     */
    public static String unquoteJsonString(String sStringData) {
        try {
            String rc;
            Object o;
            JSONTokener tk = new JSONTokener("\""+sStringData+"\"");
            o = tk.nextValue();
            rc = (String) o;
            return rc;
        } catch (JSONException ignored) {
            return sStringData;
        }
    }

    /**
     * Sets the font, size and underline from the attribute code. Bold and italic follow
     * createTypeface, and underline is set for codes 2, 5, 6 and 7. The size is
     * dlg.scaleValue(iDescriptionType) in CDadosCarregados.textSizeUnit units.
     */
    static void applyTextStyle(CMyFormDlg dlg, TextView tx, String sName, int iDescriptionType, int iAttributes) {
        int style;
        style = Typeface.NORMAL;
        if (iAttributes == 1 || iAttributes == 4 || iAttributes == 5 || iAttributes == 6) {
            style |= Typeface.BOLD;
        }
        if (iAttributes == 3 || iAttributes == 4 || iAttributes == 6 || iAttributes == 7) {
            style |= Typeface.ITALIC;
        }

        tx.setTypeface(createTypeface(sName, iAttributes), style);
        tx.setTextSize(CDadosCarregados.textSizeUnit, dlg.scaleValue(iDescriptionType));
        // Passing style to setTypeface makes the paint fake any bold or italic that the typeface
        // lacks. The underline flag is cleared for other codes, so a reused TextView does not keep
        // an old underline.
        if (iAttributes == 2 || iAttributes == 5 || iAttributes == 6 || iAttributes == 7) {  // Em vez de criação de fontes, apenas UNDERLINE
            tx.setPaintFlags(tx.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
        } else {
            tx.setPaintFlags(tx.getPaintFlags() & ~android.graphics.Paint.UNDERLINE_TEXT_FLAG);
        }
    }

    /**
     * yyyymmddhhmmss, plus three millisecond digits when bSegundos is true (17 chars).
     */
    static String formatDateTimeCompact(Calendar cal, boolean bSegundos) {
        String year, month, day, hour, min, sec, cc;
        year=intToText(cal.get(Calendar.YEAR));
        while (year.length() < 4) year = "0"+year;
        month=intToText(cal.get(Calendar.MONTH)+1);
        while (month.length() < 2) month = "0" + month;
        day=intToText(cal.get(Calendar.DAY_OF_MONTH));
        while (day.length() < 2) day = "0" + day;
        hour=intToText(cal.get(Calendar.HOUR_OF_DAY));
        while (hour.length() < 2) hour = "0" + hour;
        min=intToText(cal.get(Calendar.MINUTE));
        while (min.length() < 2) min = "0" + min;
        sec=intToText(cal.get(Calendar.SECOND));
        while (sec.length() < 2) sec = "0" + sec;
        if (!bSegundos) {
            return year + month + day + hour + min + sec;
        } else {
            cc=intToText(cal.get(Calendar.MILLISECOND));
            while (cc.length() < 3) cc = "0" + cc;
            return year + month + day + hour + min + sec + cc;
        }
    }
    /**
     * Converts points to pixels as points * dpi / 72, rounded to the nearest pixel. A dpi of 0
     * means 96, so 12 pt gives 16 px.
     */
    public static int pointsToPixels(int points, int dpi) {
        if (dpi == 0) dpi = 96;
        double rc;
        rc = multiplyThenDivide(points, dpi, 72);
        return (int) Math.round(rc);
    }
    /**
     * JSONObject.quote escapes the text and adds quotes. The outer quotes are removed so the
     * result can go inside an existing JSON string: a"b gives a\"b.
     */
    public static String jsonEscapeText(String s) {
        String s1;
        s1=JSONObject.quote(s);
        if (!s1.startsWith("\"") || !s1.endsWith("\"")) return s1;
        return middleText(s1,1,s1.length()-2);
    }

    /**
     * Writes a setting to Main.MFTER: it selects first, then inserts when no row exists and
     * updates otherwise. Both name and value have their single quotes doubled.
     */
    static boolean saveSetting(DbQuery q, String sSettingName, String sSettingValue, boolean bCommit) {
        String sName = quoteSqlText(sSettingName);
        String sValue = quoteSqlText(sSettingValue);
        // A failed select stops the save without writing.
        if (!q.execute("Select TERVAL From Main.MFTER Where TERPAR='"+sName+"'")) return false;
        q.moveFirst();
        if (q.isEof()) {
            if (!q.execute("Insert Into Main.MFTER(TERPAR, TERVAL) Values('"+sName+"', '"+sValue+"')")) return false;
        } else {
            if (!q.execute("Update Main.MFTER Set TERVAL='"+sValue+"' Where TERPAR='"+sName+"'")) return false;
        }
        // With bCommit, the change is committed and then flushed, and both must succeed for true.
        if (bCommit) {
            if (!q.commit()) return false;
            if (!q.flush()) return false;
        }
        return true;
    }

    // Doubles single quotes so the text can be placed inside an SQL string literal
    private static String quoteSqlText(String value) {
        if (value == null) return null;
        return value.replace("'", "''");
    }

    /**
     * hhmmss, plus three millisecond digits when bSegundos is true.
     */
    static String formatTimeCompact(Calendar cal,boolean bSegundos) {
        String hour, min, sec;
        String cc;
        hour=intToText(cal.get(Calendar.HOUR_OF_DAY));
        while (hour.length() < 2) hour = "0" + hour;
        min=intToText(cal.get(Calendar.MINUTE));
        while (min.length() < 2) min = "0" + min;
        sec=intToText(cal.get(Calendar.SECOND));
        while (sec.length() < 2) sec = "0" + sec;
        if (!bSegundos) {
            return hour + min + sec;
        } else {
            cc=intToText(cal.get(Calendar.MILLISECOND));
            while (cc.length() < 3) cc = "0" + cc;
            return hour + min + sec + cc;
        }
    }

    /**
     * Reads the nine-digit RRRGGGBBB form written by colorToText. A negative number gives 0, and
     * any other length gives -1, which as a color int is opaque white.
     */
    static int parseColorText(String sDecimalOrRGB) {
        int rc;
        if (StringToInt(sDecimalOrRGB)<0) {
            return 0;
        }
        if (sDecimalOrRGB.length()!=9) {
            rc=-1;
        } else {
            rc=Color.rgb(
                    StringToInt(leftText(sDecimalOrRGB, 3)),
                    StringToInt(middleText(sDecimalOrRGB, 3, 3)),
                    StringToInt(middleText(sDecimalOrRGB, 6, 3))
            );
        }
        return rc;
    }
    /**
     * For a JSONObject only position 0 is accepted, and sKey is then looked up in it. For a
     * JSONArray the element at iOrdPos1Based is read and must itself be an object. JSON null,
     * other node types, bad positions and non-object elements give null.
     */
    public static Object jsonValueAt(Object jsonNode, int iOrdPos1Based, String sKey, boolean bReturnFromFirstOrdPosFound) {
        if (jsonNode == JSONObject.NULL) return null;
        if (jsonNode instanceof JSONObject) {
            if (iOrdPos1Based>0) return null;
            return findJsonValue((JSONObject) jsonNode,sKey,bReturnFromFirstOrdPosFound);
        } else if (jsonNode instanceof JSONArray) {
            try {
                return findJsonValue((JSONObject) ((JSONArray) jsonNode).get(iOrdPos1Based), sKey, bReturnFromFirstOrdPosFound);
            } catch (Exception ignored) { }
        } else {
            return null;
        }
        return null;
    }
    /**
     * Sets field iFieldZeroBaseIndex of a separated list to sPaddingString.
     */
    static String padDelimitedField(String s, int iFieldZeroBaseIndex, String sSeparator, String sPaddingString) {
        int iFields;
        String sNewString;
        iFields = countSubstring(s, sSeparator);
        // If the list has too few fields, separators are added until the field exists: ("a;b", 3,
        // ";", "x") gives "a;b;;x".
        if (iFields < iFieldZeroBaseIndex) {
            sNewString = s;
            for (; iFields < iFieldZeroBaseIndex; iFields++) {
                sNewString += sSeparator;
            }
            sNewString += sPaddingString;
        } else {
            // Otherwise the list is rebuilt with that field replaced: ("a;b;c", 1, ";", "x") gives
            // "a;x;c".
            sNewString = "";
            for (int i = 0; i <= iFields; i++) {
                if (i > 0) {
                    sNewString += sSeparator;
                }
                if (i == iFieldZeroBaseIndex) {
                    sNewString += sPaddingString;
                } else {
                    sNewString += splitStringField(s,i,sSeparator);
                }
            }
        }

        return sNewString;
    }
    /**
     * Compares len chars of the array range with text from textStartIncl on. False when either
     * side is too short.
     */
    static boolean regionMatchesChars(char[] chars, int charsStartIncl, int charsEndExcl, String text, int textStartIncl, int len) {
        int i;
        if ((charsStartIncl+len)>charsEndExcl) return false;
        if ((textStartIncl +len)>text.length()) return false;
        for (i=0; i<len; i++) {
            if (chars[i+charsStartIncl] != text.charAt(i+ textStartIncl)) {
                return false;
            }
        }
        return true;
    }
    /**
     * Counts direct child elements only, skipping text and other nodes.
     */
    static int childElementCount(org.w3c.dom.Element element3) {
        NodeList nl;
        int n=0;
        nl=element3.getChildNodes();
        for (int i=0; i<nl.getLength(); i++) {
            if (nl.item(i).getNodeType()==Node.ELEMENT_NODE)
                n++;
        }
        return n;
    }
    /**
     * Only JSONObject nodes are searched; JSON null and arrays give null.
     */
    public static Object jsonFieldOf(Object jsonNode, String sKey, boolean bReturnFromFirstOrdPosFound) {
        if (jsonNode == JSONObject.NULL) return null;
        if (jsonNode instanceof JSONObject) {
            return findJsonValue((JSONObject) jsonNode,sKey,bReturnFromFirstOrdPosFound);
        } else {
            return null;
        }
    }

    /**
     * An interrupt ends the sleep early and is swallowed, which leaves the thread's interrupt flag
     * cleared.
     */
    static void sleepMillis(int sleepMilliseconds) {
        try {
            Thread.sleep(sleepMilliseconds);
        } catch(InterruptedException ignored) { }
    }

    /**
     * Searches the char range as a string, skipping the first searchStartIncl chars of searchText
     * when that is positive. Returns the match position within the full array, or -1. Out-of-range
     * bounds are caught and give -1.
     */
    static int indexOfInChars(char[] source, int sourceStartIncl, int sourceEndExcl, String searchText, int searchStartIncl) {
        int i,len;
        String sSource;
        len=sourceEndExcl-sourceStartIncl;
        try {
            sSource = String.valueOf(source, sourceStartIncl, len);
            if (searchStartIncl>0) searchText=rightFrom(searchText,searchStartIncl);
            i = sSource.indexOf(searchText);
            if (i<0) return i;
            return i+sourceStartIncl;
        } catch (Exception ignored) { }
        return -1;
    }
    /**
     * Like parseColorText, but text that is not nine chars long gives opaque black.
     */
    public static int parseColorOrBlack(String sDecimalOrRGB) {
        int rc;
        if (StringToInt(sDecimalOrRGB)<0) {
            return 0;
        }
        if (sDecimalOrRGB.length()!=9) {
            rc=Color.BLACK;
        } else {
            rc=Color.rgb(
                    StringToInt(leftText(sDecimalOrRGB, 3)),
                    StringToInt(middleText(sDecimalOrRGB, 3, 3)),
                    StringToInt(middleText(sDecimalOrRGB, 6, 3))
            );
        }
        return rc;
    }
    /**
     * Returns the value for sKey at this level. A JSON null value comes back as JSONObject.NULL,
     * not null.
     */
    public static Object findJsonValue(JSONObject o2, String sKey, boolean bRecursive) {
        try {
            return o2.get(sKey);
        } catch (Exception ignored) { }
        // With bRecursive, nested objects are searched depth-first in the order keys() yields, and
        // the first hit is returned. Arrays are not searched.
        if (!bRecursive) return null;
        Iterator<String> iKeys;
        iKeys = o2.keys();
        String sChildObjKey;
        JSONObject o3;
        Object found;
        while (iKeys.hasNext()) {
            sChildObjKey = iKeys.next();
            o3=null;
            try {
                o3=o2.getJSONObject(sChildObjKey);
            } catch (Exception ignored) { }
            if (o3!=null) {
                found = findJsonValue(o3, sKey, true);
                if (found!=null) {
                    return found;
                }
            }
        }
        return null;
    }
    /**
     * First iLen chars, clamped: a zero or negative count or an empty text gives "", and a count
     * past the end gives the whole text.
     */
    public static String leftText(String s, int iLen) {
        int len;
        if (iLen <= 0) return "";
        len = s.length();
        if (len == 0) return "";
        if (len < iLen) return s;
        return s.substring(0, iLen);
    }
    /**
     * Swaps the two bytes of every char in place.
     */
    static void swapCharBytes(char[] chars) {
        char c;
        int i, len;
        len = chars.length;
        for (i = 0; i < len; i++) {
            c = chars[i];
            c = (char) swapShortBytes(c);
            chars[i] = c;
        }
    }

    /**
     * Current local date as yyyymmdd and time as hhmmss. Either holder may be null.
     */
    static void fillNowDateTime(StringHolder sDate, StringHolder sTime) {
        Calendar gmt = Calendar.getInstance();
        if (sDate!=null) sDate.value = formatDateCompact(gmt);
        if (sTime!=null) sTime.value = formatTimeCompact(gmt,false);
    }
    /**
     * Converts a JSON value to text and reports its kind in valorTipo: 1 for a string, 2 for a
     * number, 3 for an object, 4 for an array, 5 for a boolean ("1" or "0"), 6 for null (""), and
     * 0 for anything else. Doubles and floats are formatted with up to 10 decimals.
     */
    public static String jsonValueText(Object jsonValue, IntHolder valorTipo) {
        if (jsonValue instanceof JSONArray) {
            valorTipo.value=4;
            return ((JSONArray) jsonValue).toString();
        } else if (jsonValue instanceof JSONObject) {
            valorTipo.value=3;
            return ((JSONObject) jsonValue).toString();
        } else if (jsonValue instanceof Boolean) {
            valorTipo.value=5;
            return ((Boolean) jsonValue)?"1":"0";
        } else if (jsonValue == JSONObject.NULL) {
            valorTipo.value=6;
            return "";
        } else if (jsonValue instanceof Integer) {
            valorTipo.value=2;
            return intToText(((Integer) jsonValue).intValue());
        } else if (jsonValue instanceof Long) {
            valorTipo.value=2;
            return LongToString(((Long) jsonValue).longValue());
        } else if (jsonValue instanceof Double) {
            valorTipo.value=2;
            return DoubleToString(((Double) jsonValue).doubleValue(),30,10);
        } else if (jsonValue instanceof Float) {
            valorTipo.value=2;
            return DoubleToString(((Float) jsonValue).floatValue(),30,10);
        } else if (jsonValue instanceof String) {
            valorTipo.value=1;
            return (String) jsonValue;
        } else {
            valorTipo.value=0;
            return "";
        }
    }
    /**
     * Text from startPos to the end. A negative start counts as 0, and a start at or past the end
     * gives "".
     */
    public static String rightFrom(String s, int startPos) {
        int iStrLen;
        iStrLen = s.length();
        if (iStrLen == 0) return "";
        if (startPos < 0) startPos = 0;
        if (iStrLen <= startPos) return "";
        return s.substring(startPos);
    }
    /**
     * Like fillNowDateTime, but the time also carries three millisecond digits.
     */
    static void fillNowDateTimeMillis(StringHolder sDate, StringHolder sTime) {
        Calendar gmt = Calendar.getInstance();
        if (sDate!=null) sDate.value = formatDateCompact(gmt);
        if (sTime!=null) sTime.value = formatTimeCompact(gmt,true);
    }

    /**
     * Loads the result of sTableName through a new DatabaseConnection into h and puts the cursor
     * at -1. Returns "" on success or the connection's error text.
     */
    static String loadTableResults(ScanState h, int i_col, String sTableName, String sDatasetId) {
        DatabaseConnection conn;
        // Any earlier payload is released first. A DbQuery is closed only when active is false,
        // because an active state holds a String[] of rows instead.
        if (h.payload != null) {
            if (!h.active) ((DbQuery) h.payload).close();
            h.payload=null;
        }
        conn = new DatabaseConnection();
        if (!conn.loadConfig(sDatasetId, intToText(i_col), "", true)) {
            return conn.errorMessage;
        }
        if (!conn.executeSql(sTableName)) {
            conn.disconnect();
            return conn.errorMessage;
        }
        // active is true for a non-local connection. readCellValue then reads rows as joined
        // strings; otherwise it moves the DbQuery.
        h.active = ! conn.useLocal;
        // The payload stays null for an empty result, and rowIndex 0 then makes every cursor move
        // fail.
        if (conn.getRowCount()>0) {
            h.payload = conn.getRecordSet();
        }
        // rowIndex holds the row count and columnIndex the column count, the bounds checked by the
        // cursor methods and readCellValue.
        h.rowIndex = conn.getRowCount();
        h.columnIndex = conn.getColumnCount();
        h.count = -1;

        conn.localQuery = null;
        conn.disconnect();

        return "";
    }
    /**
     * copyLen chars from startPos, clamped like leftText. A negative start counts as 0, and a
     * range past the end is cut at the end.
     */
    public static String middleText(String s, int startPos, int copyLen) {
        int len;
        if (copyLen <= 0) return "";
        len = s.length();
        if (len == 0) return "";
        if (startPos < 0) startPos = 0;
        if (len <= startPos) return "";
        int endPos = startPos + copyLen;
        if (len < endPos) {
            return s.substring(startPos);
        }
        return s.substring(startPos, endPos);
    }

    /**
     * An element with a single text or CDATA child returns that text directly.
     */
    static String elementInnerText(org.w3c.dom.Element element3) {
        if (element3 == null) return "";
        NodeList subnodes = element3.getChildNodes();
        if (subnodes != null) {
            if (subnodes.getLength() == 1) {
                short st = subnodes.item(0).getNodeType();
                if (st == Node.TEXT_NODE || st == Node.CDATA_SECTION_NODE) {
                    return subnodes.item(0).getTextContent();
                }
            }
        }
        // Otherwise the element is serialized, and what lies between the end of its start tag and
        // the last '<' is returned, i.e. the children's markup. A self-closing element gives "".
        String sElement = elementToString(element3);
        int i = sElement.indexOf('>');
        if (i < 0) return "";
        int j = sElement.indexOf("/>");
        // The "/>" found right before the first '>' marks a self-closing start tag such as <a/>.
        if (j >= 0 && j == i - 1) {
            return "";
        }
        String sRight = rightFrom(sElement, i + 1);
        i = sRight.lastIndexOf('<');
        if (i >= 0) {
            sRight = leftText(sRight, i);
        }
        return sRight;
    }

    /**
     * Reads column i_col of the current cursor row.
     */
    static String readResultValue(ScanState h, int i_col) {
        return readCellValue(h, i_col, -1);
    }

    /**
     * Last len chars, clamped: zero or negative len or an empty text gives "", and a len past the
     * start gives the whole text.
     */
    public static String rightText(String s, int len) {
        int len2;
        if (len <= 0) return "";
        len2 = s.length();
        if (len2 == 0) return "";
        if (len2 < len) return s;
        return s.substring(len2 - len, len2);
    }
    /**
     * Control bytes below 32, '<' and '"' become <n> with the decimal code, and other bytes stay
     * as their Latin-1 char. The bytes 'a', 10 and '<' give "a<10><60>".
     */
    static String escapeBytesText(byte[] bytes, int len) {
        String sResult;
        int i;
        char c;

        sResult = "";
        for (i = 0; i < len; i++) {
            c = (char) byteToChar(bytes[i]);
            if (c < 32 || c == '<' || c == '"') {
                sResult += "<" + intToText((int) c) + ">";
            } else {
                sResult += String.valueOf(c);
            }
        }
        return sResult;
    }

    /**
     * Tag name, with its prefix removed when bIgnoreNamespace is set.
     */
    static String localTagName(org.w3c.dom.Element element3, boolean bIgnoreNamespace) {
        String sName;
        if (element3 == null) return "";
        sName=element3.getTagName();
        if (bIgnoreNamespace) {
            if (sName.indexOf(':')>=0) sName=textAfterColon(sName,":");
        }
        return sName;
    }

    /**
     * Reads column i_col of row i_row, or of the cursor row when i_row is negative.
     */
    static String readCellValue(ScanState h, int i_col, int i_row) {
        String sValue;
        String[] arr;
        boolean bError;
        DbQuery p;

        sValue="";
        if (h==null) return "";
        if (h.rowIndex <= 0) return "";
        if (h.pending) return "";
        if (i_col>=h.columnIndex) return "";
        // While the cursor is still -1 after loading, row 0 is read.
        if (i_row<0) i_row=h.count;
        if (i_row<0) i_row=0;

        // Active states hold rows as text whose columns are separated by char 5.
        if (h.active) {
            arr = (String[]) h.payload;
            sValue=splitCharField(arr[i_row],i_col,(char) 5);
        } else {
            // Otherwise the DbQuery is moved to the row. A failed move or a null payload gives "".
            p=(DbQuery) h.payload;
            bError=false;
            if (p!=null) {
                bError=false;
                if (!p.moveTo(i_row)) {
                    bError=true;
                } else {
                    sValue = p.readString(i_col);
                }
            }
            if (bError) {
                sValue="";
            }
        }

        return sValue;
    }

    /**
     * Takes the last 0x01-terminated field off the end, matching appendField.
     */
    public static boolean popToken(StringHolder sStringAndToken, StringHolder sTakenToken) {
        return popTokenBy(sStringAndToken, sTakenToken, (char) 0x01);
    }
    /**
     * Writes every char up to iMaxPrintableAscii, plus '<' and '"', as <n> with the decimal code.
     * With bAcceptExtendedAscii every char up to 255 is escaped; without it only control chars
     * below 32 are. For example "a", tab, "b" gives "a<9>b". unescapeTags reverses this.
     */
    static String escapeText(String s, boolean bAcceptExtendedAscii) {
        int i;
        char c;
        String sResult;
        int iMaxPrintableAscii;
        iMaxPrintableAscii=255;
        if (!bAcceptExtendedAscii) iMaxPrintableAscii=31;
        sResult="";
        for (i=0; i<s.length(); i++) {
            c=s.charAt(i);
            if (c<=iMaxPrintableAscii || c=='<' || c=='"') {
                sResult+="<"+intToText(c)+">";
            } else {
                sResult+=String.valueOf(s.charAt(i));
            }
        }
        return sResult;
    }
    /**
     * A missing file gives 0, because File.length returns 0 for it.
     */
    static long fileLength(String fileName) {
        File f;
        f = new File(fileName);
        return f.length();
    }
    /**
     * Row count of the loaded result, or 0 for a null state.
     */
    static int rowCount(ScanState h) {
        if (h == null) return 0;
        return h.rowIndex;
    }

    /**
     * Acts only when the text ends with the separator. It removes that separator, moves the text
     * after the previous separator into sTakenToken and keeps the rest with its trailing
     * separator, so "a|b|" gives token "b" and leaves "a|". Otherwise it returns false and changes
     * nothing.
     */
    public static boolean popTokenBy(StringHolder sStringAndToken, StringHolder sTakenToken, char cSeparator) {
        int i;
        if (sStringAndToken.value.endsWith(String.valueOf(cSeparator))) {
            sStringAndToken.value = leftText(sStringAndToken.value, sStringAndToken.value.length() - 1);
            i = sStringAndToken.value.lastIndexOf(cSeparator);
            if (i < 0) {
                sTakenToken.value = sStringAndToken.value;
                sStringAndToken.value = "";
            } else {
                sTakenToken.value = rightFrom(sStringAndToken.value, i + 1);
                sStringAndToken.value = leftText(sStringAndToken.value, i + 1);
            }
            return true;
        }
        return false;
    }
    static void initContext(final Context ctx) {
    }

    public static double mmToInches(double mm) {
        return ((double) mm)/25.4;
    }
    public static double inchesToMm(double inches) {
        return ((double) inches)*25.4;
    }

    public static double multiplyThenDivide(double a, double b, double c) {
        return a*b/c;
    }

    public static String boolToText(boolean b) {
        if (b) {
            return "1";
        }
        return "0";
    }

    /**
     * Treats the byte as unsigned: -1 becomes char 255.
     */
    static char byteToChar(byte by) {
        char c;
        if (by<0) {
            c=(char) (((int) by)+256);
        } else {
            c=(char) by;
        }
        return c;
    }
    /**
     * Swaps the two low bytes and drops any higher bits: 0x1234 gives 0x3412.
     */
    static int swapShortBytes(int sAnyShort) {
        return ((0x0000FF00&sAnyShort)>>8) + ((0x000000FF & sAnyShort)<<8);
    }
    /**
     * Keeps the low 8 bits, so chars 128 to 255 map to negative bytes, e.g. 233 to -23.
     */
    static byte charToByte(char ch) {
        byte by;
        if (ch>127) {
            by=(byte) (((int) ch)-256);
        } else {
            by=(byte) ch;
        }
        return by;
    }
}
