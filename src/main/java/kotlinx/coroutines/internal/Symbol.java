/*
 * One class fills three roles, chosen by which constructor is used. As a ZipEncoding, its symbol
 * field names the charset for decoding bytes. As a logger, it prefixes each message with symbol.
 * As a marker, its toString wraps symbol in angle brackets when classId is 0. Each log helper
 * checks the PlayCore tag's level before formatting, so a disabled level skips the formatting
 * work.
 */
package kotlinx.coroutines.internal;

import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import io.sentry.android.core.ContextUtils;

import java.io.UnsupportedEncodingException;
import java.util.IllegalFormatException;
import java.util.Locale;

import org.apache.commons.compress.archivers.zip.ZipEncoding;

public final class Symbol implements ZipEncoding {
    public final int classId;
    public String symbol;

    /**
     * Formats only when args are given, so a message with a literal percent sign and no args
     * passes through unchanged. On a bad pattern the args are appended raw, e.g. ("T", "x %d",
     * "a") gives "T : x %d [a]".
     */
    public static String formatLogMessage(String tag, String str, Object... args) {
        if (args.length > 0) {
            try {
                str = String.format(Locale.US, str, args);
            } catch (IllegalFormatException e) {
                ContextUtils.e("PlayCore", "Unable to format ".concat(str), e);
                str = str + " [" + TextUtils.join(", ", args) + "]";
            }
        }
        return tag + " : " + str;
    }

    public Symbol(String string, int n) {
        this.classId = n;
        this.symbol = string;
    }

    public Symbol(String string) {
        this.classId = 2;
        // Prefixes the text with the calling process's UID and PID; with classId 2, toString falls
        // back to the default.
        this.symbol = ("UID: [" + android.os.Process.myUid() + "]  PID: [" + android.os.Process.myPid() + "] ").concat(string);
    }

    public Symbol(int n) {
        this.classId = n;
        // symbol is left null whatever n is, so decode uses the platform default charset.
        switch (n) {
            case 3:
                this.symbol = null;
                return;
            default:
                return;
        }
    }

    @Override
    public String decode(byte[] bytes) throws UnsupportedEncodingException {
        String charset = this.symbol;
        // An unknown charset name makes the String constructor throw UnsupportedEncodingException.
        if (charset == null) {
            return new String(bytes);
        }
        return new String(bytes, charset);
    }

    @Override
    public String toString() {
        switch (this.classId) {
            case 0:
                return "<" + this.symbol + ">";
            default:
                return super.toString();
        }
    }

    public void logDebug(String string, Object ... objectArray) {
        // Levels 3, 4 and 6 are Log.DEBUG, Log.INFO and Log.ERROR.
        if (Log.isLoggable("PlayCore", 3)) {
            Log.d("PlayCore", Symbol.formatLogMessage(this.symbol, string, objectArray));
        }
    }

    public void logError(RemoteException object, String string, Object ... objectArray) {
        if (Log.isLoggable("PlayCore", 6)) {
            string = Symbol.formatLogMessage(this.symbol, string, objectArray);
            ContextUtils.e("PlayCore", string, object);
        }
    }

    public void logInfo(String string, Object ... objectArray) {
        if (Log.isLoggable("PlayCore", 4)) {
            Log.i("PlayCore", Symbol.formatLogMessage(this.symbol, string, objectArray));
        }
    }
}
