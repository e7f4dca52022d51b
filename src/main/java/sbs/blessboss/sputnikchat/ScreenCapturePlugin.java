package sbs.blessboss.sputnikchat;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Registered by MainActivity under the name ScreenCapture. Nothing in the app calls any member of
 * it or says what it should do, so it offers no methods.
 */
@CapacitorPlugin(name = "ScreenCapture")
public class ScreenCapturePlugin extends Plugin {
}
