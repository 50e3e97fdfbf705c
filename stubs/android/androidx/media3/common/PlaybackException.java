/* Stand-in for media3's PlaybackException, which no registry here serves. */
package androidx.media3.common;

public class PlaybackException extends Exception {
    public static final int ERROR_CODE_IO_FILE_NOT_FOUND = 2005;
    public static final int ERROR_CODE_PARSING_CONTAINER_MALFORMED = 3001;

    public final int errorCode;

    public PlaybackException(String message, Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }
}
