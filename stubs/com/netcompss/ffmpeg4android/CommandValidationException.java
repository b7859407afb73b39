// Stand-in for ffmpeg4android's CommandValidationException: LoadJNI.run refuses a command it
// cannot run with it. Unchecked here, so callers may catch it or not.
package com.netcompss.ffmpeg4android;

public class CommandValidationException extends RuntimeException {

    public CommandValidationException(String message) {
        super(message);
    }
}
