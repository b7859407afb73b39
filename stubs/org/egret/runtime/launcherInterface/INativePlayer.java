// Stand-in for the Egret runtime's INativePlayer: only the callback type the shell registers
// with EgretNativeAndroid.setExternalInterface.
package org.egret.runtime.launcherInterface;

public interface INativePlayer {

    /** Called with the message the game side sends to a registered interface name. */
    interface INativeInterface {
        void callback(String message);
    }
}
